// Stand-in for the POS backend (stubs/): the in-memory state loaded from stubs/backend-data.json, with its model and JSON views; not part of the app.
package stubs.backend;

import static stubs.backend.PosBackend.money;
import static stubs.backend.PosBackend.qty;
import static stubs.backend.PosBackend.str;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** All server state. Every access happens under the PosBackend class lock. */
final class Store {
    String slug;
    String businessName;
    JSONObject branch;
    JSONObject branchLocation;
    JSONObject register;
    JSONObject cashier;
    JSONObject unit;
    JSONObject unitLocation;
    JSONObject route;
    JSONObject manifest;
    final JSONArray categories = new JSONArray();
    final List<JSONObject> customers = new ArrayList<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final Set<String> pairCodes = new HashSet<>();
    final Map<String, String> credentials = new HashMap<>();
    final Map<String, Stored> requests = new HashMap<>();
    final List<Shift> shifts = new ArrayList<>();
    final Map<Integer, Sale> sales = new LinkedHashMap<>();
    final List<Visit> visits = new ArrayList<>();
    int saleSeq;
    int itemSeq;
    int visitSeq;
    int returnSeq;
    int refundNoSeq;
    int exchangeNoSeq;
    int auditSeq;
    long eventSeq;

    static final class Stored {
        final String fingerprint;
        final String body;

        Stored(String fingerprint, String body) {
            this.fingerprint = fingerprint;
            this.body = body;
        }
    }

    static final class Product {
        int id;
        int categoryId;
        String name;
        String sku;
        String barcode;
        String unitCode;
        BigDecimal price;
        boolean track;
        BigDecimal unitStock;
        BigDecimal branchStock;
    }

    static final class Shift {
        int id;
        String number;
        String status = "OPEN";
        String openedAt;
        String closedAt = "";
        String openNotes = "";
        String closeNotes = "";
        BigDecimal opening;
        BigDecimal counted;
        int salesCount;
        BigDecimal salesTotal = BigDecimal.ZERO;
        BigDecimal cash = BigDecimal.ZERO;
        BigDecimal card = BigDecimal.ZERO;
        BigDecimal transfer = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        BigDecimal income = BigDecimal.ZERO;
        BigDecimal expense = BigDecimal.ZERO;
        Cut cut;

        BigDecimal expected() {
            return opening.add(cash).add(income).subtract(expense);
        }

        /** Records money received for a sale or an exchange charge in the bucket of its method. */
        void receive(String method, BigDecimal amount) {
            switch (method) {
                case "CASH": cash = cash.add(amount); break;
                case "CARD": card = card.add(amount); break;
                case "TRANSFER": transfer = transfer.add(amount); break;
                default: credit = credit.add(amount); break;
            }
        }
    }

    /** The confirmed merchandise cut of a shift. */
    static final class Cut {
        String status;
        String at;
        int auditId;
        String notes;
        JSONArray returned;
    }

    static final class Sale {
        int id;
        String number;
        String status = "OPEN";
        String openedAt;
        String completedAt = "";
        String cancelledAt = "";
        String cancelReason = "";
        String method = "";
        BigDecimal received;
        BigDecimal change;
        String customerName = "";
        int customerId;
        int shiftId;
        long closedSeq;
        final List<Line> lines = new ArrayList<>();

        BigDecimal total() {
            BigDecimal t = BigDecimal.ZERO;
            for (Line l : lines) t = t.add(l.total());
            return t.setScale(2, RoundingMode.HALF_UP);
        }

        BigDecimal returnedTotal() {
            BigDecimal t = BigDecimal.ZERO;
            for (Line l : lines) t = t.add(l.returnedAmount);
            return t;
        }

        boolean returnable() {
            for (Line l : lines) if (l.remaining().signum() > 0) return true;
            return false;
        }
    }

    static final class Line {
        int id;
        Product product;
        String name;
        String sku;
        String unitCode;
        BigDecimal qty;
        BigDecimal price;
        BigDecimal returnedQty = BigDecimal.ZERO.setScale(3);
        BigDecimal returnedAmount = BigDecimal.ZERO.setScale(2);

        BigDecimal total() {
            return qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
        }

        BigDecimal remaining() {
            return qty.subtract(returnedQty);
        }

        /** Value of returning q units: the exact leftover amount when all that remains comes back. */
        BigDecimal valueOf(BigDecimal q) {
            if (q.compareTo(remaining()) == 0) return total().subtract(returnedAmount);
            return q.multiply(price).setScale(2, RoundingMode.HALF_UP);
        }
    }

    static final class Visit {
        int id;
        String uuid;
        String status = "OPEN";
        JSONObject customer;
        String startedAt;
        String endedAt = "";
        String notes = "";
    }

    static Store load(Path path) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        Store s = new Store();
        JSONObject tenant = seed.getJSONObject("tenant");
        s.slug = tenant.getString("slug");
        s.businessName = tenant.getString("business_name");
        s.branch = seed.getJSONObject("branch");
        s.branchLocation = s.branch.getJSONObject("location");
        s.register = seed.getJSONObject("register");
        s.cashier = seed.getJSONObject("cashier");
        s.unit = seed.getJSONObject("mobile_unit");
        s.unitLocation = s.unit.getJSONObject("location");
        s.route = seed.getJSONObject("route");
        s.manifest = seed.getJSONObject("update_manifest");
        JSONArray codes = seed.getJSONArray("pairing_codes");
        for (int i = 0; i < codes.length(); i++) s.pairCodes.add(codes.getString(i));
        JSONArray cats = seed.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) s.categories.put(PosBackend.copy(cats.getJSONObject(i), "id", "name"));
        JSONArray list = seed.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Product p = new Product();
            p.id = o.getInt("id");
            p.categoryId = o.optInt("category_id", 0);
            p.name = o.getString("name");
            p.sku = str(o, "sku");
            p.barcode = str(o, "primary_barcode");
            p.unitCode = str(o, "unit_code");
            p.price = new BigDecimal(o.getString("sale_price")).setScale(2, RoundingMode.HALF_UP);
            p.track = o.optBoolean("track_inventory", true);
            p.unitStock = new BigDecimal(o.optString("unit_stock", "0")).setScale(3, RoundingMode.HALF_UP);
            p.branchStock = new BigDecimal(o.optString("branch_stock", "0")).setScale(3, RoundingMode.HALF_UP);
            s.products.put(p.id, p);
        }
        JSONArray custs = s.route.getJSONArray("customers");
        for (int i = 0; i < custs.length(); i++) s.customers.add(custs.getJSONObject(i));
        s.customers.sort((a, b) -> Integer.compare(a.optInt("stop_order"), b.optInt("stop_order")));
        return s;
    }

    // ---- queries ----

    Shift openShift() {
        for (Shift sh : shifts) if ("OPEN".equals(sh.status)) return sh;
        return null;
    }

    /** The open shift, else the most recently closed one, else null. */
    Shift currentOrLastShift() {
        Shift open = openShift();
        return open != null || shifts.isEmpty() ? open : shifts.get(shifts.size() - 1);
    }

    Visit openVisit() {
        for (Visit v : visits) if ("OPEN".equals(v.status)) return v;
        return null;
    }

    List<Sale> openSales() {
        List<Sale> r = new ArrayList<>();
        for (Sale sale : sales.values()) if ("OPEN".equals(sale.status)) r.add(sale);
        return r;
    }

    BigDecimal unitUnits() {
        BigDecimal t = BigDecimal.ZERO;
        for (Product p : products.values()) t = t.add(p.unitStock);
        return t;
    }

    JSONObject routeCustomer(int routeCustomerId) {
        for (JSONObject c : customers) if (c.optInt("route_customer_id") == routeCustomerId) return c;
        return null;
    }

    // ---- JSON views ----

    JSONObject unitJson() throws JSONException {
        return PosBackend.copy(unit, "id", "uuid", "code", "name");
    }

    static JSONObject location(JSONObject loc) throws JSONException {
        return new JSONObject().put("location_id", loc.getInt("id")).put("code", str(loc, "code")).put("name", str(loc, "name"));
    }

    static JSONObject shiftJson(Shift sh) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", sh.id).put("shift_number", sh.number).put("status", sh.status)
                .put("opening_amount", money(sh.opening)).put("sales_count", sh.salesCount)
                .put("sales_total", money(sh.salesTotal)).put("cash_sales_total", money(sh.cash))
                .put("card_sales_total", money(sh.card)).put("transfer_sales_total", money(sh.transfer))
                .put("credit_sales_total", money(sh.credit)).put("income_total", money(sh.income))
                .put("expense_total", money(sh.expense)).put("expected_cash", money(sh.expected()))
                .put("opened_at", sh.openedAt).put("closed_at", sh.closedAt);
        if (sh.counted != null) {
            o.put("counted_cash", money(sh.counted)).put("difference_amount", money(sh.counted.subtract(sh.expected())));
        }
        return o;
    }

    static JSONObject shiftRef(Shift sh) throws JSONException {
        return new JSONObject().put("id", sh.id).put("shift_number", sh.number).put("status", sh.status);
    }

    static JSONObject saleJson(Sale sale) throws JSONException {
        BigDecimal total = sale.total();
        return new JSONObject()
                .put("id", sale.id).put("sale_number", sale.number).put("status", sale.status)
                .put("subtotal", money(total)).put("total", money(total))
                .put("payment_method", sale.method)
                .put("amount_received", sale.received == null ? "" : money(sale.received))
                .put("change_amount", sale.change == null ? "" : money(sale.change))
                .put("customer_name", sale.customerName)
                .put("opened_at", sale.openedAt).put("completed_at", sale.completedAt)
                .put("cancelled_at", sale.cancelledAt);
    }

    static JSONObject saleDetail(Sale sale) throws JSONException {
        JSONArray items = new JSONArray();
        for (Line l : sale.lines) {
            items.put(new JSONObject()
                    .put("id", l.id).put("product_id", l.product.id)
                    .put("product_name_snapshot", l.name).put("sku_snapshot", l.sku)
                    .put("unit_code_snapshot", l.unitCode).put("quantity", qty(l.qty))
                    .put("unit_price", money(l.price)).put("line_total", money(l.total()))
                    .put("current_stock", qty(l.product.unitStock)));
        }
        return PosBackend.ok().put("sale", saleJson(sale)).put("items", items);
    }

    static JSONObject visitJson(Visit v) throws JSONException {
        JSONObject c = v.customer;
        return new JSONObject()
                .put("id", v.id).put("uuid", v.uuid).put("status", v.status)
                .put("route_customer_id", c.getInt("route_customer_id")).put("stop_order", c.optInt("stop_order"))
                .put("customer_id", c.getInt("id")).put("customer_number", str(c, "customer_number"))
                .put("customer_name", str(c, "name")).put("customer_address", str(c, "address"))
                .put("started_at", v.startedAt).put("ended_at", v.endedAt).put("notes", v.notes);
    }
}
