// Stand-in for the POS backend (stubs/): catalog, ticket, history, return and exchange endpoints; not part of the app.
package stubs.backend;

import static stubs.backend.PosBackend.dec;
import static stubs.backend.PosBackend.err;
import static stubs.backend.PosBackend.money;
import static stubs.backend.PosBackend.now;
import static stubs.backend.PosBackend.ok;
import static stubs.backend.PosBackend.positiveQty;
import static stubs.backend.PosBackend.qty;
import static stubs.backend.PosBackend.str;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SalesHandlers {
    private static final String NO_CASH = "No hay efectivo suficiente en el turno para realizar el reembolso.";

    private SalesHandlers() {
    }

    static void register(Map<String, PosBackend.Handler> routes) {
        routes.put("catalog/search", SalesHandlers::search);
        routes.put("sales/list", SalesHandlers::list);
        routes.put("sales/open", SalesHandlers::open);
        routes.put("sales/detail", (s, b) -> Store.saleDetail(sale(s, b.optInt("sale_id", 0))));
        routes.put("sales/item/add", SalesHandlers::addItem);
        routes.put("sales/item/update", SalesHandlers::updateItem);
        routes.put("sales/item/remove", SalesHandlers::removeItem);
        routes.put("sales/complete", SalesHandlers::complete);
        routes.put("sales/cancel", SalesHandlers::cancel);
        routes.put("sales/history", SalesHandlers::history);
        routes.put("returns/list", SalesHandlers::returnableList);
        routes.put("returns/detail", SalesHandlers::returnDetail);
        routes.put("returns/complete", SalesHandlers::completeReturn);
        routes.put("returns/exchange", SalesHandlers::exchange);
    }

    // ---- catalog ----

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static JSONObject search(Store s, JSONObject body) throws Exception {
        int categoryId = Math.max(0, body.optInt("category_id", 0));
        int page = Math.max(1, body.optInt("page", 1));
        int perPage = Math.max(1, Math.min(100, body.optInt("per_page", 48)));
        String[] terms = fold(str(body, "query")).split("\\s+");
        List<Store.Product> found = new ArrayList<>();
        for (Store.Product p : s.products.values()) {
            if (categoryId > 0 && p.categoryId != categoryId) continue;
            String hay = fold(p.name + " " + p.sku + " " + p.barcode);
            boolean all = true;
            for (String t : terms) all &= hay.contains(t);
            if (all) found.add(p);
        }
        found.sort(Comparator.comparing(p -> fold(p.name)));
        JSONArray products = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
            Store.Product p = found.get(i);
            products.put(new JSONObject().put("id", p.id).put("name", p.name).put("sku", p.sku)
                    .put("unit_code", p.unitCode).put("sale_price", money(p.price)).put("track_inventory", p.track)
                    .put("primary_barcode", p.barcode).put("stock_quantity", qty(p.unitStock))
                    .put("category_id", p.categoryId));
        }
        JSONObject pagination = new JSONObject().put("total", found.size()).put("page", page).put("per_page", perPage)
                .put("pages", Math.max(1, (found.size() + perPage - 1) / perPage));
        return ok().put("products", products).put("categories", s.categories)
                .put("selected_category_id", categoryId).put("pagination", pagination);
    }

    // ---- tickets ----

    private static Store.Sale sale(Store s, int id) throws PosBackend.ApiError {
        Store.Sale sale = s.sales.get(id);
        if (sale == null) throw err(404, "MOBILE_SALE_NOT_FOUND");
        return sale;
    }

    private static Store.Sale openSale(Store s, int id) throws PosBackend.ApiError {
        Store.Sale sale = sale(s, id);
        if (!"OPEN".equals(sale.status)) throw err(409, "MOBILE_SALE_NOT_OPEN");
        return sale;
    }

    private static void checkStock(Store.Product p, BigDecimal wanted) throws PosBackend.ApiError {
        if (p.track && wanted.compareTo(p.unitStock) > 0) throw err(409, "MOBILE_SALE_INSUFFICIENT_STOCK");
    }

    private static JSONObject list(Store s, JSONObject body) throws Exception {
        JSONArray sales = new JSONArray();
        for (Store.Sale sale : s.openSales()) sales.put(Store.saleJson(sale).put("item_count", sale.lines.size()));
        return ok().put("sales", sales);
    }

    private static JSONObject open(Store s, JSONObject body) throws Exception {
        Store.Shift shift = s.openShift();
        if (shift == null) throw err(409, "MOBILE_CASH_SHIFT_REQUIRED");
        if (!s.openSales().isEmpty()) throw err(409, "MOBILE_SALE_ALREADY_OPEN");
        if (shift.cut != null) throw err(409, "MOBILE_SALE_UNIT_STOCK_RETURNED");
        Store.Sale sale = new Store.Sale();
        sale.id = ++s.saleSeq;
        sale.number = String.format("V-%06d", sale.id);
        sale.openedAt = now();
        sale.shiftId = shift.id;
        Store.Visit visit = s.openVisit();
        if (visit != null) {
            sale.customerId = visit.customer.getInt("id");
            sale.customerName = str(visit.customer, "name");
        }
        s.sales.put(sale.id, sale);
        return ok().put("sale", Store.saleJson(sale));
    }

    private static JSONObject addItem(Store s, JSONObject body) throws Exception {
        Store.Sale sale = openSale(s, body.optInt("sale_id", 0));
        Store.Product p = s.products.get(body.optInt("product_id", 0));
        if (p == null) throw err(404, "MOBILE_PRODUCT_NOT_FOUND");
        BigDecimal q = positiveQty(body.has("quantity") ? str(body, "quantity") : "1", "MOBILE_SALE_QUANTITY_INVALID");
        Store.Line line = null;
        for (Store.Line l : sale.lines) if (l.product == p) line = l;
        checkStock(p, line == null ? q : line.qty.add(q));
        if (line == null) {
            line = new Store.Line();
            line.id = ++s.itemSeq;
            line.product = p;
            line.name = p.name;
            line.sku = p.sku;
            line.unitCode = p.unitCode;
            line.price = p.price;
            line.qty = q;
            sale.lines.add(line);
        } else {
            line.qty = line.qty.add(q);
        }
        return Store.saleDetail(sale);
    }

    private static Store.Line line(Store.Sale sale, int itemId) throws PosBackend.ApiError {
        for (Store.Line l : sale.lines) if (l.id == itemId) return l;
        throw err(404, "MOBILE_SALE_ITEM_NOT_FOUND");
    }

    private static JSONObject updateItem(Store s, JSONObject body) throws Exception {
        Store.Sale sale = openSale(s, body.optInt("sale_id", 0));
        Store.Line line = line(sale, body.optInt("item_id", 0));
        BigDecimal q = positiveQty(str(body, "quantity"), "MOBILE_SALE_QUANTITY_INVALID");
        checkStock(line.product, q);
        line.qty = q;
        return Store.saleDetail(sale);
    }

    private static JSONObject removeItem(Store s, JSONObject body) throws Exception {
        Store.Sale sale = openSale(s, body.optInt("sale_id", 0));
        sale.lines.remove(line(sale, body.optInt("item_id", 0)));
        return Store.saleDetail(sale);
    }

    private static String method(JSONObject body, String code) throws PosBackend.ApiError {
        String m = str(body, "payment_method").toUpperCase(Locale.ROOT);
        if (!m.equals("CASH") && !m.equals("CARD") && !m.equals("TRANSFER")) throw err(422, code);
        return m;
    }

    private static void takeStock(Store.Sale sale) {
        for (Store.Line l : sale.lines) if (l.product.track) l.product.unitStock = l.product.unitStock.subtract(l.qty);
    }

    private static void checkSaleStock(Store.Sale sale, Map<Store.Product, BigDecimal> extra) throws PosBackend.ApiError {
        for (Store.Line l : sale.lines) {
            if (l.product.track && l.qty.compareTo(l.product.unitStock.add(extra.getOrDefault(l.product, BigDecimal.ZERO))) > 0) {
                throw err(409, "MOBILE_SALE_INSUFFICIENT_STOCK");
            }
        }
    }

    private static JSONObject complete(Store s, JSONObject body) throws Exception {
        Store.Sale sale = openSale(s, body.optInt("sale_id", 0));
        Store.Shift shift = s.openShift();
        if (shift == null) throw err(409, "MOBILE_CASH_SHIFT_REQUIRED");
        if (sale.lines.isEmpty()) throw err(409, "MOBILE_SALE_EMPTY");
        String method = method(body, "MOBILE_SALE_PAYMENT_METHOD_INVALID");
        BigDecimal total = sale.total();
        BigDecimal received = total;
        if (method.equals("CASH")) {
            try {
                received = dec(str(body, "amount_received"));
            } catch (RuntimeException e) {
                throw err(422, "MOBILE_SALE_AMOUNT_RECEIVED_INVALID");
            }
            if (received.stripTrailingZeros().scale() > 2) throw err(422, "MOBILE_SALE_AMOUNT_RECEIVED_INVALID");
            if (received.compareTo(total) < 0) throw err(422, "MOBILE_SALE_AMOUNT_RECEIVED_INSUFFICIENT");
        }
        checkSaleStock(sale, Map.of());
        takeStock(sale);
        sale.status = "COMPLETED";
        sale.method = method;
        sale.received = received;
        sale.change = received.subtract(total);
        sale.completedAt = now();
        sale.closedSeq = ++s.eventSeq;
        sale.shiftId = shift.id;
        shift.salesCount++;
        shift.salesTotal = shift.salesTotal.add(total);
        shift.receive(method, total);
        return ok().put("sale", Store.saleJson(sale));
    }

    private static JSONObject cancel(Store s, JSONObject body) throws Exception {
        Store.Sale sale = openSale(s, body.optInt("sale_id", 0));
        String reason = str(body, "reason");
        if (reason.isEmpty() || reason.length() > 300) throw err(422, "MOBILE_SALE_CANCEL_REASON_INVALID");
        sale.status = "CANCELLED";
        sale.cancelReason = reason;
        sale.cancelledAt = now();
        sale.closedSeq = ++s.eventSeq;
        return ok().put("sale_id", sale.id).put("status", "CANCELLED").put("sale", Store.saleJson(sale));
    }

    private static List<Store.Sale> newestFirst(Store s, JSONObject body, boolean returnableOnly) {
        List<Store.Sale> r = new ArrayList<>();
        for (Store.Sale sale : s.sales.values()) {
            boolean done = "COMPLETED".equals(sale.status);
            if (returnableOnly ? done && sale.returnable() : done || "CANCELLED".equals(sale.status)) r.add(sale);
        }
        r.sort((a, b) -> Long.compare(b.closedSeq, a.closedSeq));
        int limit = Math.max(1, Math.min(100, body.optInt("limit", 50)));
        return r.size() > limit ? r.subList(0, limit) : r;
    }

    private static JSONObject history(Store s, JSONObject body) throws Exception {
        JSONArray sales = new JSONArray();
        for (Store.Sale sale : newestFirst(s, body, false)) {
            BigDecimal units = BigDecimal.ZERO;
            for (Store.Line l : sale.lines) units = units.add(l.qty);
            sales.put(Store.saleJson(sale).put("units", qty(units))
                    .put("branch_name_snapshot", str(s.branch, "name"))
                    .put("register_name_snapshot", str(s.register, "name")));
        }
        return ok().put("sales", sales);
    }

    // ---- returns and exchanges ----

    private static JSONObject returnableList(Store s, JSONObject body) throws Exception {
        JSONArray sales = new JSONArray();
        for (Store.Sale sale : newestFirst(s, body, true)) {
            BigDecimal total = sale.total();
            sales.put(new JSONObject().put("id", sale.id).put("sale_number", sale.number)
                    .put("total", money(total)).put("returned_total", money(sale.returnedTotal()))
                    .put("remaining_total", money(total.subtract(sale.returnedTotal())))
                    .put("payment_method", sale.method).put("customer_name", sale.customerName)
                    .put("completed_at", sale.completedAt));
        }
        return ok().put("sales", sales);
    }

    private static Store.Sale completedSale(Store s, int id) throws PosBackend.ApiError {
        Store.Sale sale = s.sales.get(id);
        if (sale == null || !"COMPLETED".equals(sale.status)) throw err(404, "MOBILE_RETURN_SALE_NOT_FOUND");
        return sale;
    }

    private static boolean needsReference(Store.Sale sale) {
        return sale.method.equals("CARD") || sale.method.equals("TRANSFER");
    }

    private static JSONObject returnDetail(Store s, JSONObject body) throws Exception {
        Store.Sale sale = completedSale(s, body.optInt("sale_id", 0));
        JSONArray items = new JSONArray();
        for (Store.Line l : sale.lines) {
            items.put(new JSONObject().put("sale_item_id", l.id).put("product_id", l.product.id)
                    .put("product_name", l.name).put("sku", l.sku).put("unit_code", l.unitCode)
                    .put("sold_quantity", qty(l.qty)).put("returned_quantity", qty(l.returnedQty))
                    .put("remaining_quantity", qty(l.remaining())).put("unit_price", money(l.price))
                    .put("remaining_amount", money(l.total().subtract(l.returnedAmount)))
                    .put("restock_allowed", l.product.track).put("default_restock", l.product.track));
        }
        JSONObject head = new JSONObject().put("id", sale.id).put("sale_number", sale.number)
                .put("total", money(sale.total())).put("payment_method", sale.method)
                .put("customer_name", sale.customerName).put("completed_at", sale.completedAt);
        return ok().put("sale", head).put("items", items).put("requires_external_reference", needsReference(sale));
    }

    /** One validated return line: the sale line, the quantity coming back, whether it is restocked. */
    private static final class Take {
        final Store.Line line;
        final BigDecimal qty;
        final boolean restock;

        Take(Store.Line line, BigDecimal qty, boolean restock) {
            this.line = line;
            this.qty = qty;
            this.restock = restock;
        }
    }

    /** Validates the return part shared by /returns/complete and /returns/exchange. Changes nothing. */
    private static List<Take> validateReturn(Store.Sale sale, JSONObject body) throws Exception {
        String reason = str(body, "reason");
        if (reason.length() < 5 || reason.length() > 300) throw err(422, "RETURN_REASON_INVALID");
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() == 0) throw err(422, "RETURN_ITEMS_REQUIRED");
        if (!sale.returnable()) throw err(409, "La venta ya fue devuelta completamente.");
        if (needsReference(sale) && str(body, "external_reference").isEmpty()) {
            throw err(422, "Captura la referencia del reembolso de tarjeta o transferencia.");
        }
        Map<Integer, Take> takes = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) throw err(422, "MOBILE_RETURN_ITEM_INVALID");
            int id = item.optInt("sale_item_id", 0);
            Store.Line line = null;
            for (Store.Line l : sale.lines) if (l.id == id) line = l;
            if (line == null) throw err(404, "MOBILE_RETURN_ITEM_NOT_FOUND");
            if (takes.containsKey(id)) throw err(422, "MOBILE_RETURN_ITEM_DUPLICATED");
            BigDecimal q = positiveQty(str(item, "quantity"), "MOBILE_RETURN_QUANTITY_INVALID");
            if (q.compareTo(line.remaining()) > 0) {
                throw err(422, "La cantidad de " + line.name + " excede la cantidad disponible para devolver.");
            }
            takes.put(id, new Take(line, q, item.optBoolean("restock", false) && line.product.track));
        }
        return new ArrayList<>(takes.values());
    }

    private static BigDecimal returnValue(List<Take> takes) {
        BigDecimal v = BigDecimal.ZERO.setScale(2);
        for (Take t : takes) v = v.add(t.line.valueOf(t.qty));
        return v;
    }

    private static void applyReturn(List<Take> takes) {
        for (Take t : takes) {
            t.line.returnedAmount = t.line.returnedAmount.add(t.line.valueOf(t.qty));
            t.line.returnedQty = t.line.returnedQty.add(t.qty);
            if (t.restock) t.line.product.unitStock = t.line.product.unitStock.add(t.qty);
        }
    }

    private static String settlement(String method) {
        switch (method) {
            case "CASH": return "CASH_REFUND";
            case "CARD": return "CARD_REFUND";
            case "TRANSFER": return "TRANSFER_REFUND";
            default: return "CREDIT_ADJUSTMENT";
        }
    }

    private static JSONArray returnedItems(List<Take> takes) throws JSONException {
        JSONArray r = new JSONArray();
        for (Take t : takes) {
            r.put(new JSONObject().put("sale_item_id", t.line.id).put("product_id", t.line.product.id)
                    .put("product_name", t.line.name).put("quantity", qty(t.qty))
                    .put("amount", money(t.line.valueOf(t.qty))).put("restock", t.restock));
        }
        return r;
    }

    private static JSONObject completeReturn(Store s, JSONObject body) throws Exception {
        Store.Shift shift = s.openShift();
        if (shift == null) throw err(409, "MOBILE_CASH_SHIFT_REQUIRED");
        Store.Sale sale = completedSale(s, body.optInt("sale_id", 0));
        List<Take> takes = validateReturn(sale, body);
        BigDecimal value = returnValue(takes);
        String settlement = settlement(sale.method);
        if (settlement.equals("CASH_REFUND")) {
            if (shift.expected().compareTo(value) < 0) throw err(409, NO_CASH);
            shift.expense = shift.expense.add(value);
        }
        JSONArray items = returnedItems(takes);
        applyReturn(takes);
        int id = ++s.returnSeq;
        JSONObject ret = new JSONObject().put("id", id).put("return_number", String.format("DEV-%06d", ++s.refundNoSeq))
                .put("sale_id", sale.id).put("sale_number", sale.number).put("return_total", money(value))
                .put("settlement_type", settlement).put("reason", str(body, "reason"))
                .put("external_reference", str(body, "external_reference")).put("items", items)
                .put("completed_at", now());
        return ok().put("return", ret).put("replayed", false);
    }

    private static JSONObject exchange(Store s, JSONObject body) throws Exception {
        Store.Shift shift = s.openShift();
        if (shift == null) throw err(409, "MOBILE_CASH_SHIFT_REQUIRED");
        Store.Sale original = completedSale(s, body.optInt("sale_id", 0));
        Store.Sale fresh = s.sales.get(body.optInt("exchange_sale_id", 0));
        if (fresh == null || fresh == original || !"OPEN".equals(fresh.status)) throw err(409, "MOBILE_EXCHANGE_SALE_NOT_OPEN");
        if (fresh.lines.isEmpty()) throw err(409, "MOBILE_EXCHANGE_SALE_EMPTY");
        if (str(body, "payment_method").equalsIgnoreCase("CREDIT")) throw err(422, "MOBILE_EXCHANGE_CREDIT_NOT_AVAILABLE");
        String method = method(body, "MOBILE_EXCHANGE_PAYMENT_METHOD_INVALID");
        List<Take> takes = validateReturn(original, body);
        Map<Store.Product, BigDecimal> restocked = new HashMap<>();
        for (Take t : takes) if (t.restock) restocked.merge(t.line.product, t.qty, BigDecimal::add);
        checkSaleStock(fresh, restocked);
        BigDecimal returned = returnValue(takes);
        BigDecimal total = fresh.total();
        BigDecimal difference = total.subtract(returned);
        if (method.equals("CASH") && difference.signum() < 0 && shift.expected().compareTo(difference.negate()) < 0) {
            throw err(409, "No hay efectivo suficiente en el turno para devolver la diferencia.");
        }
        JSONArray items = returnedItems(takes);
        applyReturn(takes);
        takeStock(fresh);
        fresh.status = "COMPLETED";
        fresh.method = method;
        fresh.received = difference.max(BigDecimal.ZERO);
        fresh.change = BigDecimal.ZERO;
        fresh.completedAt = now();
        fresh.closedSeq = ++s.eventSeq;
        fresh.shiftId = shift.id;
        String customer = str(body, "customer_name");
        fresh.customerName = customer.isEmpty() ? original.customerName : customer;
        shift.salesCount++;
        shift.salesTotal = shift.salesTotal.add(total);
        // The returned value pays for the new sale; only the difference moves money.
        if (difference.signum() > 0) shift.receive(method, difference);
        if (difference.signum() < 0 && method.equals("CASH")) shift.expense = shift.expense.add(difference.negate());
        String direction = difference.signum() > 0 ? "CHARGE" : difference.signum() < 0 ? "REFUND" : "EVEN";
        JSONObject ex = new JSONObject().put("id", ++s.returnSeq)
                .put("return_number", String.format("CAM-%06d", ++s.exchangeNoSeq))
                .put("sale_id", original.id).put("sale_number", original.number).put("return_total", money(returned))
                .put("exchange_sale_id", fresh.id).put("exchange_sale_number", fresh.number)
                .put("exchange_sale_total", money(total)).put("exchange_payment_method", method)
                .put("difference", money(difference.abs())).put("difference_direction", direction)
                .put("returned_items", items).put("completed_at", fresh.completedAt);
        return ok().put("exchange", ex).put("replayed", false);
    }
}
