// Stand-in for the POS backend (stubs/): pairing, context, cash shift, route, visit and merchandise-cut endpoints; not part of the app.
package stubs.backend;

import static stubs.backend.PosBackend.amount;
import static stubs.backend.PosBackend.err;
import static stubs.backend.PosBackend.now;
import static stubs.backend.PosBackend.ok;
import static stubs.backend.PosBackend.qty;
import static stubs.backend.PosBackend.str;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceHandlers {
    private static final SecureRandom RANDOM = new SecureRandom();

    private DeviceHandlers() {
    }

    static void register(Map<String, PosBackend.Handler> routes) {
        routes.put("context", DeviceHandlers::context);
        routes.put("cash/current", DeviceHandlers::cashCurrent);
        routes.put("cash/open", DeviceHandlers::cashOpen);
        routes.put("cash/close", DeviceHandlers::cashClose);
        routes.put("my-route", DeviceHandlers::myRoute);
        routes.put("visit/current", DeviceHandlers::visitCurrent);
        routes.put("visit/start", DeviceHandlers::visitStart);
        routes.put("visit/finish", DeviceHandlers::visitFinish);
        routes.put("merchandise/current", DeviceHandlers::merchandiseCurrent);
        routes.put("merchandise/return", DeviceHandlers::merchandiseReturn);
    }

    static JSONObject pair(Store s, JSONObject body) throws Exception {
        String code = str(body, "code");
        String device = str(body, "device_uuid");
        if (!code.matches("^[0-9]{6}$")) throw err(422, "PAIR_CODE_INVALID_FORMAT");
        try {
            UUID.fromString(device);
        } catch (IllegalArgumentException e) {
            throw err(422, "PAIR_DEVICE_UUID_INVALID");
        }
        if (!s.pairCodes.remove(code)) throw err(422, "PAIR_CODE_INVALID_OR_EXPIRED");
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String credential = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        s.credentials.values().removeIf(device::equalsIgnoreCase);
        s.credentials.put(credential, device);
        return new JSONObject()
                .put("ok", true).put("credential", credential).put("device_uuid", device)
                .put("tenant_slug", s.slug)
                .put("base_url", "https://" + PosBackend.API_HOST + "/pos/" + s.slug + "/mobile-device/v1")
                .put("business_name", s.businessName)
                .put("mobile_unit_id", s.unit.getInt("id")).put("mobile_unit_uuid", s.unit.getString("uuid"));
    }

    private static JSONObject context(Store s, JSONObject body) throws Exception {
        Store.Shift open = s.openShift();
        JSONObject cash = new JSONObject()
                .put("require_open_shift", true).put("shift_open", open != null)
                .put("shift_matches_unit", open != null).put("register_available", true)
                .put("occupied_by_other_user", false);
        if (open != null) cash.put("shift_id", open.id);
        return ok().put("mobile_unit", s.unitJson())
                .put("branch", PosBackend.copy(s.branch, "id", "code", "name"))
                .put("register", PosBackend.copy(s.register, "id", "code", "name"))
                .put("cashier", PosBackend.copy(s.cashier, "id", "username", "full_name"))
                .put("cash", cash)
                .put("capabilities", new JSONObject().put("sales", true).put("checkout", open != null));
    }

    // ---- cash shift ----

    /** The error code that would refuse a close now, or null when the close may proceed. */
    private static String closeBlocker(Store s) {
        Store.Shift open = s.openShift();
        if (open == null) return "MOBILE_CASH_SHIFT_REQUIRED";
        if (s.openVisit() != null) return "MOBILE_CASH_CLOSE_VISIT_OPEN";
        if (!s.openSales().isEmpty()) return "MOBILE_CASH_CLOSE_OPEN_SALES";
        if (open.cut == null) return "MOBILE_CASH_CLOSE_MERCHANDISE_PENDING";
        return null;
    }

    private static JSONObject cashCurrent(Store s, JSONObject body) throws Exception {
        Store.Shift shift = s.currentOrLastShift();
        String blocker = closeBlocker(s);
        // A pending cut leaves the close offered: CashCloseScreen learns of it only from /cash/close's refusal.
        boolean canClose = blocker == null || blocker.equals("MOBILE_CASH_CLOSE_MERCHANDISE_PENDING");
        JSONObject r = ok().put("open", s.openShift() != null).put("can_close", canClose)
                .put("visit_open", s.openVisit() != null).put("open_sales_count", s.openSales().size());
        if (shift != null) r.put("shift", Store.shiftJson(shift));
        return r;
    }

    private static JSONObject cashOpen(Store s, JSONObject body) throws Exception {
        BigDecimal opening = amount(str(body, "opening_amount"), "MOBILE_CASH_OPENING_AMOUNT_INVALID");
        String notes = str(body, "notes");
        if (notes.length() > 500) throw err(422, "MOBILE_CASH_OPEN_NOTES_INVALID");
        if (s.openShift() != null) throw err(409, "MOBILE_CASH_SHIFT_ALREADY_OPEN");
        if (s.openVisit() != null) throw err(409, "MOBILE_CASH_OPEN_VISIT_OPEN");
        Store.Shift sh = new Store.Shift();
        sh.id = s.shifts.size() + 1;
        sh.number = String.format("T-%04d", sh.id);
        sh.opening = opening;
        sh.openNotes = notes;
        sh.openedAt = now();
        s.shifts.add(sh);
        return ok().put("status", "OPEN").put("shift", Store.shiftJson(sh));
    }

    private static JSONObject cashClose(Store s, JSONObject body) throws Exception {
        BigDecimal counted = amount(str(body, "counted_cash"), "COUNTED_CASH_INVALID");
        String notes = str(body, "notes");
        if (notes.length() > 500) throw err(422, "MOBILE_CASH_CLOSE_NOTES_INVALID");
        String blocker = closeBlocker(s);
        if (blocker != null) throw err(409, blocker);
        Store.Shift sh = s.openShift();
        sh.status = "CLOSED";
        sh.counted = counted;
        sh.closeNotes = notes;
        sh.closedAt = now();
        return ok().put("status", "CLOSED").put("shift", Store.shiftJson(sh));
    }

    // ---- route and visits ----

    private static JSONObject myRoute(Store s, JSONObject body) throws Exception {
        JSONArray customers = new JSONArray();
        for (JSONObject c : s.customers) {
            customers.put(PosBackend.copy(c, "id", "route_customer_id", "stop_order", "customer_number", "name",
                    "address", "phone"));
        }
        JSONObject route = PosBackend.copy(s.route, "id", "uuid", "code", "name", "notes", "assignment_id", "assigned_at")
                .put("branch_id", s.branch.getInt("id"));
        return ok().put("assigned", true).put("status", "ASSIGNED").put("mobile_unit", s.unitJson())
                .put("route", route).put("customers", customers).put("customer_count", customers.length());
    }

    private static JSONObject visitCurrent(Store s, JSONObject body) throws Exception {
        Store.Visit v = s.openVisit();
        JSONObject r = ok().put("active", v != null);
        if (v != null) r.put("visit", Store.visitJson(v));
        return r;
    }

    private static JSONObject visitStart(Store s, JSONObject body) throws Exception {
        JSONObject customer = s.routeCustomer(body.optInt("route_customer_id", 0));
        if (customer == null) throw err(404, "MOBILE_VISIT_ROUTE_CUSTOMER_NOT_FOUND");
        if (s.openVisit() != null) throw err(409, "MOBILE_VISIT_ALREADY_OPEN");
        Store.Visit v = new Store.Visit();
        v.id = ++s.visitSeq;
        v.uuid = UUID.randomUUID().toString();
        v.customer = customer;
        v.startedAt = now();
        s.visits.add(v);
        return ok().put("status", "STARTED").put("visit", Store.visitJson(v));
    }

    private static JSONObject visitFinish(Store s, JSONObject body) throws Exception {
        String notes = str(body, "notes");
        if (notes.length() > 500) throw err(422, "MOBILE_VISIT_NOTES_INVALID");
        Store.Visit v = s.openVisit();
        if (v == null) throw err(409, "MOBILE_VISIT_NOT_OPEN");
        v.status = "CLOSED";
        v.notes = notes;
        v.endedAt = now();
        return ok().put("status", "FINISHED").put("visit", Store.visitJson(v));
    }

    // ---- merchandise cut ----

    private static String cutStatus(Store s, Store.Shift shift) {
        if (shift == null) return "NO_CLOSED_SHIFT";
        if (shift.cut != null) return s.unitUnits().signum() > 0 ? "CONFIRMED_WITH_STOCK" : "CONFIRMED";
        if (s.openVisit() != null) return "VISIT_OPEN";
        if (!s.openSales().isEmpty()) return "OPEN_SALES";
        return "READY";
    }

    /** Products still held by the unit, as {product_id, sku, name, quantity}. */
    private static JSONArray unitItems(Store s) throws JSONException {
        JSONArray items = new JSONArray();
        for (Store.Product p : s.products.values()) {
            if (p.unitStock.signum() > 0) {
                items.put(new JSONObject().put("product_id", p.id).put("sku", p.sku).put("name", p.name)
                        .put("quantity", qty(p.unitStock)));
            }
        }
        return items;
    }

    private static JSONObject cutBase(Store s, Store.Shift shift, String status) throws JSONException {
        JSONArray remaining = unitItems(s);
        JSONObject r = ok().put("status", status)
                .put("remaining_product_count", remaining.length()).put("remaining_units_total", qty(s.unitUnits()))
                .put("remaining_items", remaining)
                .put("source", Store.location(s.unitLocation)).put("destination", Store.location(s.branchLocation));
        if (shift != null) r.put("cash_shift", Store.shiftRef(shift));
        if (shift != null && shift.cut != null) {
            r.put("confirmation_status", shift.cut.status).put("confirmation_at", shift.cut.at)
                    .put("confirmation_audit_id", shift.cut.auditId);
        }
        return r;
    }

    private static JSONObject merchandiseCurrent(Store s, JSONObject body) throws Exception {
        Store.Shift shift = s.currentOrLastShift();
        String status = cutStatus(s, shift);
        JSONObject sold = new JSONObject();
        for (Store.Sale sale : s.sales.values()) {
            if (shift == null || sale.shiftId != shift.id || !"COMPLETED".equals(sale.status)) continue;
            for (Store.Line l : sale.lines) {
                String key = String.valueOf(l.product.id);
                BigDecimal before = sold.has(key) ? new BigDecimal(sold.getJSONObject(key).getString("quantity")) : BigDecimal.ZERO;
                sold.put(key, new JSONObject().put("product_id", l.product.id).put("sku", l.sku).put("name", l.name)
                        .put("quantity", qty(before.add(l.qty))));
            }
        }
        JSONArray soldItems = new JSONArray();
        for (Store.Product p : s.products.values()) {
            if (sold.has(String.valueOf(p.id))) soldItems.put(sold.getJSONObject(String.valueOf(p.id)));
        }
        return cutBase(s, shift, status)
                .put("can_confirm", "READY".equals(status)).put("return_required", s.unitUnits().signum() > 0)
                .put("confirmed", shift != null && shift.cut != null)
                .put("open_shift", s.openShift() != null).put("visit_open", s.openVisit() != null)
                .put("open_sales_count", s.openSales().size()).put("sold_items", soldItems);
    }

    private static JSONObject merchandiseReturn(Store s, JSONObject body) throws Exception {
        String notes = str(body, "notes");
        if (notes.length() > 300) throw err(422, "MOBILE_MERCHANDISE_NOTES_INVALID");
        Store.Shift shift = s.currentOrLastShift();
        switch (cutStatus(s, shift)) {
            case "NO_CLOSED_SHIFT": throw err(409, "MOBILE_MERCHANDISE_CLOSED_SHIFT_REQUIRED");
            case "VISIT_OPEN": throw err(409, "MOBILE_MERCHANDISE_VISIT_OPEN");
            case "OPEN_SALES": throw err(409, "MOBILE_MERCHANDISE_OPEN_SALES");
            case "CONFIRMED_WITH_STOCK": throw err(409, "MOBILE_MERCHANDISE_POST_CONFIRMATION_STOCK");
            case "CONFIRMED":
                return cutBase(s, shift, "ALREADY_CONFIRMED").put("returned_product_count", shift.cut.returned.length())
                        .put("returned_items", shift.cut.returned);
            default:
                break;
        }
        JSONArray returned = unitItems(s);
        for (Store.Product p : s.products.values()) {
            p.branchStock = p.branchStock.add(p.unitStock);
            p.unitStock = BigDecimal.ZERO.setScale(3);
        }
        Store.Cut cut = new Store.Cut();
        cut.status = returned.length() > 0 ? "RETURNED" : "NOT_REQUIRED";
        cut.at = now();
        cut.auditId = ++s.auditSeq;
        cut.notes = notes;
        cut.returned = returned;
        shift.cut = cut;
        return cutBase(s, shift, cut.status).put("returned_product_count", returned.length())
                .put("returned_items", returned);
    }
}
