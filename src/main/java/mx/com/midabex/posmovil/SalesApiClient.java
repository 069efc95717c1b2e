/*
 * Sends JSON POST requests to the sales, history, return and exchange routes of an HTTPS backend
 * and turns the JSON answers into immutable result objects. Each public method checks its
 * arguments and builds a payload on top of basePayload, which holds the device uuid and the
 * PairingClient.DeviceSnapshot fields. It then calls post, which checks the base URL and bearer
 * credential and calls postOnce up to a given number of attempts. Reads pass one attempt. Writes
 * pass two and carry a caller-supplied request_id, so a repeated attempt sends the identical body.
 * Parsing fills missing or null fields with "", "0" or "0.00", and the class keeps no mutable
 * state between calls.
 */
package mx.com.midabex.posmovil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cliente delgado de las rutas móviles HTTPS de ventas/cajas. */
public final class SalesApiClient {
/**
 * Both timeouts are set on every connection postOnce opens, so a two-attempt write can wait
 * through each limit twice before its error reaches the caller.
 */
private static final int CONNECT_TIMEOUT_MS = 12000;
private static final int READ_TIMEOUT_MS = 15000;

/**
 * Result of completeReturn; text fields are trimmed, with null becoming "" and a null total
 * becoming "0.00". replayed copies the top-level replayed flag of the response and is false when
 * that flag is absent.
 */
public static final class CustomerReturnResult {
public final int id;
public final String returnNumber;
public final String saleNumber;
public final String returnTotal;
public final String settlementType;
public final boolean replayed;

CustomerReturnResult(int id, String returnNumber, String saleNumber,
String returnTotal, String settlementType, boolean replayed) {
this.id = id;
this.returnNumber = returnNumber == null ? "" : returnNumber.trim();
this.saleNumber = saleNumber == null ? "" : saleNumber.trim();
this.returnTotal = returnTotal == null ? "0.00" : returnTotal.trim();
this.settlementType = settlementType == null ?
"" : settlementType.trim();
this.replayed = replayed;
}
}

/**
 * Result of completeExchange; money fields fall back to "0.00" and differenceDirection to "EVEN"
 * when null, so callers never see null text.
 */
public static final class CustomerExchangeResult {
public final int id;
public final String returnNumber;
public final String saleNumber;
public final String returnTotal;
public final int exchangeSaleId;
public final String exchangeSaleNumber;
public final String exchangeSaleTotal;
public final String exchangePaymentMethod;
public final String difference;
public final String differenceDirection;
public final String completedAt;
public final boolean replayed;

CustomerExchangeResult(int id, String returnNumber, String saleNumber,
String returnTotal, int exchangeSaleId, String exchangeSaleNumber,
String exchangeSaleTotal, String exchangePaymentMethod,
String difference, String differenceDirection, String completedAt,
boolean replayed) {
this.id = id;
this.returnNumber = returnNumber == null ? "" : returnNumber.trim();
this.saleNumber = saleNumber == null ? "" : saleNumber.trim();
this.returnTotal = returnTotal == null ? "0.00" : returnTotal.trim();
this.exchangeSaleId = exchangeSaleId;
this.exchangeSaleNumber = exchangeSaleNumber == null ?
"" : exchangeSaleNumber.trim();
this.exchangeSaleTotal = exchangeSaleTotal == null ?
"0.00" : exchangeSaleTotal.trim();
this.exchangePaymentMethod = exchangePaymentMethod == null ?
"" : exchangePaymentMethod.trim();
this.difference = difference == null ? "0.00" : difference.trim();
this.differenceDirection = differenceDirection == null ?
"EVEN" : differenceDirection.trim();
this.completedAt = completedAt == null ? "" : completedAt.trim();
this.replayed = replayed;
}
}

/** Renglón de devolución que el cliente envía al backend. */
public static final class ReturnRequestItem {
public final int saleItemId;
public final String quantity;
public final boolean restock;
public final String reason;

/**
 * quantity is kept as trimmed text, with null becoming "", and is sent unchanged as the item
 * quantity; no numeric check is made on the client.
 */
public ReturnRequestItem(int saleItemId, String quantity,
boolean restock, String reason) {
this.saleItemId = saleItemId;
this.quantity = quantity == null ? "" : quantity.trim();
this.restock = restock;
this.reason = reason == null ? "" : reason.trim();
}
}

/**
 * Sale header plus returnable lines built by returnDetail; money defaults to "0.00" while the
 * per-item fields in ReturnItem default to "0".
 */
public static final class ReturnDetail {
public final int saleId;
public final String saleNumber;
public final String total;
public final String paymentMethod;
public final String customerName;
public final String completedAt;
public final boolean requiresExternalReference;
public final List<ReturnItem> items;

ReturnDetail(int saleId, String saleNumber, String total,
String paymentMethod, String customerName, String completedAt,
boolean requiresExternalReference, List<ReturnItem> items) {
this.saleId = saleId;
this.saleNumber = saleNumber == null ? "" : saleNumber.trim();
this.total = total == null ? "0.00" : total.trim();
this.paymentMethod = paymentMethod == null ?
"" : paymentMethod.trim();
this.customerName = customerName == null ?
"" : customerName.trim();
this.completedAt = completedAt == null ?
"" : completedAt.trim();
this.requiresExternalReference = requiresExternalReference;
// A non-null list is stored as given rather than copied, so the caller that built it still shares
// it.
this.items = items == null ? new ArrayList<>() : items;
}
}

/**
 * One sold line as returnDetail reports it; quantities and amounts stay strings, so any arithmetic
 * on them is left to the caller.
 */
public static final class ReturnItem {
public final int saleItemId;
public final String productName;
public final String sku;
public final String unitCode;
public final String soldQuantity;
public final String returnedQuantity;
public final String remainingQuantity;
public final String unitPrice;
public final String remainingAmount;
public final boolean restockAllowed;
public final boolean defaultRestock;

ReturnItem(int saleItemId, String productName, String sku,
String unitCode, String soldQuantity,
String returnedQuantity, String remainingQuantity,
String unitPrice, String remainingAmount, boolean restockAllowed,
boolean defaultRestock) {
this.saleItemId = saleItemId;
this.productName = productName == null ?
"" : productName.trim();
this.sku = sku == null ? "" : sku.trim();
this.unitCode = unitCode == null ? "" : unitCode.trim();
this.soldQuantity = soldQuantity == null ?
"0" : soldQuantity.trim();
this.returnedQuantity = returnedQuantity == null ?
"0" : returnedQuantity.trim();
this.remainingQuantity = remainingQuantity == null ?
"0" : remainingQuantity.trim();
this.unitPrice = unitPrice == null ?
"0" : unitPrice.trim();
this.remainingAmount = remainingAmount == null ?
"0" : remainingAmount.trim();
this.restockAllowed = restockAllowed;
this.defaultRestock = defaultRestock;
}
}

/**
 * One entry of returnableSales; total, returnedTotal and remainingTotal default to "0.00" when
 * null.
 */
public static final class ReturnableSale {
public final int id;
public final String saleNumber;
public final String total;
public final String returnedTotal;
public final String remainingTotal;
public final String paymentMethod;
public final String customerName;
public final String completedAt;

ReturnableSale(int id, String saleNumber, String total,
String returnedTotal, String remainingTotal,
String paymentMethod, String customerName, String completedAt) {
this.id = id;
this.saleNumber = saleNumber == null ? "" : saleNumber.trim();
this.total = total == null ? "0.00" : total.trim();
this.returnedTotal = returnedTotal == null ?
"0.00" : returnedTotal.trim();
this.remainingTotal = remainingTotal == null ?
"0.00" : remainingTotal.trim();
this.paymentMethod = paymentMethod == null ?
"" : paymentMethod.trim();
this.customerName = customerName == null ?
"" : customerName.trim();
this.completedAt = completedAt == null ? "" : completedAt.trim();
}
}

/**
 * Sale header shared by the open, add, update, remove, detail and complete flows; subtotal and
 * total default to "0", not the "0.00" used by the return types.
 */
public static final class Sale {
public final int id;
public final String saleNumber;
public final String status;
public final String subtotal;
public final String total;

Sale(int id, String saleNumber, String status, String subtotal,
String total) {
this.id = id;
this.saleNumber = saleNumber == null ? "" : saleNumber.trim();
this.status = status == null ? "" : status.trim();
this.subtotal = subtotal == null ? "0" : subtotal.trim();
this.total = total == null ? "0" : total.trim();
}
}

/**
 * One line of an open sale as parsed by parseItem; id is the line id that updateItem and
 * removeItem expect, and productId is the catalog id addItem sends.
 */
public static final class Item {
public final int id;
public final int productId;
public final String productName;
public final String sku;
public final String unitCode;
public final String quantity;
public final String unitPrice;
public final String lineTotal;
public final String currentStock;

Item(int id, int productId, String productName, String sku,
String unitCode, String quantity, String unitPrice,
String lineTotal, String currentStock) {
this.id = id;
this.productId = productId;
this.productName = productName == null ? "" : productName.trim();
this.sku = sku == null ? "" : sku.trim();
this.unitCode = unitCode == null ? "" : unitCode.trim();
this.quantity = quantity == null ? "0" : quantity.trim();
this.unitPrice = unitPrice == null ? "0" : unitPrice.trim();
this.lineTotal = lineTotal == null ? "0" : lineTotal.trim();
this.currentStock = currentStock == null ? "0" : currentStock.trim();
}
}

/**
 * A null items list becomes a new empty list; sale is stored as given and may be whatever
 * parseSale produced.
 */
public static final class SaleDetail {
public final Sale sale;
public final List<Item> items;

SaleDetail(Sale sale, List<Item> items) {
this.sale = sale;
this.items = items == null ? new ArrayList<>() : items;
}
}

/**
 * Result of completeSale; amountReceived and changeAmount default to "0", and paymentMethod is the
 * text the server returned.
 */
public static final class CompleteResult {
public final int saleId;
public final String status;
public final String total;
public final String paymentMethod;
public final String amountReceived;
public final String changeAmount;

CompleteResult(int saleId, String status, String total,
String paymentMethod, String amountReceived, String changeAmount) {
this.saleId = saleId;
this.status = status == null ? "" : status.trim();
this.total = total == null ? "0" : total.trim();
this.paymentMethod = paymentMethod == null ?
"" : paymentMethod.trim();
this.amountReceived = amountReceived == null ?
"0" : amountReceived.trim();
this.changeAmount = changeAmount == null ?
"0" : changeAmount.trim();
}
}

/**
 * Result of cancelSale; only built after the response has echoed the requested id and the status
 * CANCELLED.
 */
public static final class CancelResult {
public final int saleId;
public final String status;

CancelResult(int saleId, String status) {
this.saleId = saleId;
this.status = status == null ? "" : status.trim();
}
}

/**
 * One row of history; units defaults to "0", and the timestamps stay as the server's text, with ""
 * when absent.
 */
public static final class HistorySale {
public final int id;
public final String saleNumber;
public final String status;
public final String total;
public final String paymentMethod;
public final String openedAt;
public final String completedAt;
public final String cancelledAt;
public final String branchName;
public final String registerName;
public final String cafeOrderNumber;
public final String cafeCustomerName;
public final String units;

HistorySale(int id, String saleNumber, String status, String total,
String paymentMethod, String openedAt, String completedAt,
String cancelledAt, String branchName, String registerName,
String cafeOrderNumber, String cafeCustomerName, String units) {
this.id = id;
this.saleNumber = saleNumber == null ? "" : saleNumber.trim();
this.status = status == null ? "" : status.trim();
this.total = total == null ? "0" : total.trim();
this.paymentMethod = paymentMethod == null ? "" : paymentMethod.trim();
this.openedAt = openedAt == null ? "" : openedAt.trim();
this.completedAt = completedAt == null ? "" : completedAt.trim();
this.cancelledAt = cancelledAt == null ? "" : cancelledAt.trim();
this.branchName = branchName == null ? "" : branchName.trim();
this.registerName = registerName == null ? "" : registerName.trim();
this.cafeOrderNumber = cafeOrderNumber == null ? "" : cafeOrderNumber.trim();
this.cafeCustomerName = cafeCustomerName == null ? "" : cafeCustomerName.trim();
this.units = units == null ? "0" : units.trim();
}
}

/**
 * Reads open sales with a single attempt; a response without a "sales" array is an error, while an
 * empty array yields an empty list.
 */
public List<Sale> openSales(String apiBaseUrl, String credential,
String deviceUuid,
PairingClient.DeviceSnapshot snapshot) throws Exception {
JSONObject response = post(apiBaseUrl, credential, "/sales/list",
basePayload(deviceUuid, snapshot), 1);
JSONArray array = response.optJSONArray("sales");
if (array == null) throw new IOException("SALES_LIST_MISSING");
List<Sale> sales = new ArrayList<>();
for (int i = 0; i < array.length(); i++) {
JSONObject object = array.optJSONObject(i);
if (object == null) continue;
Sale sale = parseSale(object);
// parseSale reads a missing id as 0, so entries without a positive id are dropped rather than
// returned.
if (sale.id > 0) sales.add(sale);
}
return sales;
}

public List<HistorySale> history(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
int limit) throws Exception {
// Clamps the requested size to 1..100; for example, 0 becomes 1, 250 becomes 100 and 20 stays 20.
int safeLimit = Math.max(1, Math.min(100, limit));
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("limit", safeLimit);
JSONObject response = post(apiBaseUrl, credential, "/sales/history",
payload, 1);
JSONArray array = response.optJSONArray("sales");
if (array == null) {
throw new IOException("SALES_HISTORY_MISSING");
}
List<HistorySale> sales = new ArrayList<>();
for (int index = 0; index < array.length(); index++) {
JSONObject object = array.optJSONObject(index);
if (object == null) continue;
// Non-object array entries were skipped above; here entries whose id is not positive are also left
// out.
HistorySale sale = parseHistorySale(object);
if (sale.id > 0) sales.add(sale);
}
return sales;
}

/**
 * Lists sales that can take returns, with the same clamped limit as history, and builds each entry
 * straight from optString instead of the parse helpers.
 */
public List<ReturnableSale> returnableSales(String apiBaseUrl,
String credential, String deviceUuid,
PairingClient.DeviceSnapshot snapshot, int limit) throws Exception {
int safeLimit = Math.max(1, Math.min(100, limit));
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("limit", safeLimit);
JSONObject response = post(apiBaseUrl, credential,
"/returns/list", payload, 1);
JSONArray array = response.optJSONArray("sales");
if (array == null) {
throw new IOException("RETURNS_LIST_MISSING");
}
List<ReturnableSale> sales = new ArrayList<>();
for (int index = 0; index < array.length(); index++) {
JSONObject object = array.optJSONObject(index);
if (object == null) continue;
int id = object.optInt("id", 0);
// Entries with a missing or non-positive id are skipped, so the list can be shorter than the array
// the server sent.
if (id < 1) continue;
sales.add(new ReturnableSale(id,
object.optString("sale_number", ""),
object.optString("total", "0.00"),
object.optString("returned_total", "0.00"),
object.optString("remaining_total", "0.00"),
object.optString("payment_method", ""),
object.optString("customer_name", ""),
object.optString("completed_at", "")));
}
return sales;
}

/**
 * Loads one sale with its returnable lines in a single attempt; an id below 1 fails before any
 * request is made.
 */
public ReturnDetail returnDetail(String apiBaseUrl,
String credential, String deviceUuid,
PairingClient.DeviceSnapshot snapshot, int saleId) throws Exception {
if (saleId < 1) {
throw new IOException("RETURN_SALE_ID_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
JSONObject response = post(apiBaseUrl, credential,
"/returns/detail", payload, 1);
JSONObject saleObject = response.optJSONObject("sale");
JSONArray itemsArray = response.optJSONArray("items");
// Both the sale object and the items array must be present; an empty items array still passes and
// gives a detail with no lines.
if (saleObject == null || itemsArray == null) {
throw new IOException("RETURN_DETAIL_MISSING");
}
List<ReturnItem> items = new ArrayList<>();
for (int index = 0; index < itemsArray.length(); index++) {
JSONObject object = itemsArray.optJSONObject(index);
if (object == null) continue;
int saleItemId = object.optInt("sale_item_id", 0);
// Lines without a positive sale_item_id are dropped, because that id is what ReturnRequestItem
// sends back to identify the line.
if (saleItemId < 1) continue;
items.add(new ReturnItem(saleItemId,
object.optString("product_name", ""),
object.optString("sku", ""),
object.optString("unit_code", ""),
object.optString("sold_quantity", "0"),
object.optString("returned_quantity", "0"),
object.optString("remaining_quantity", "0"),
object.optString("unit_price", "0"),
object.optString("remaining_amount", "0"),
object.optBoolean("restock_allowed", false),
object.optBoolean("default_restock", false)));
}
// The sale id falls back to the requested id when the response omits it.
// requires_external_reference is read from the top level of the response, not from the sale
// object.
return new ReturnDetail(saleObject.optInt("id", saleId),
saleObject.optString("sale_number", ""),
saleObject.optString("total", "0.00"),
saleObject.optString("payment_method", ""),
saleObject.optString("customer_name", ""),
saleObject.optString("completed_at", ""),
response.optBoolean("requires_external_reference", false), items);
}

/** Ejecuta la transacción backend; reintentos comparten request_id. */
public CustomerReturnResult completeReturn(String apiBaseUrl,
String credential, String deviceUuid,
PairingClient.DeviceSnapshot snapshot, int saleId,
List<ReturnRequestItem> items, String reason,
String externalReference, String settlement, String requestId)
throws Exception {
// Input checks here throw IOException, while the sale methods below throw IllegalArgumentException
// for the same kind of bad input; callers that catch by type must handle both.
if (saleId < 1) {
throw new IOException("RETURN_SALE_ID_INVALID");
}
if (items == null || items.isEmpty()) {
throw new IOException("RETURN_ITEMS_REQUIRED");
}
String safeReason = reason == null ? "" : reason.trim();
// The trimmed reason must be 5 to 300 characters; for example, "abcd" (4) is rejected while
// "abcde" passes.
if (safeReason.length() < 5 || safeReason.length() > 300) {
throw new IOException("RETURN_REASON_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
payload.put("reason", safeReason);
payload.put("external_reference", externalReference == null ?
"" : externalReference.trim());
payload.put("settlement_notes", settlement == null ?
"" : settlement.trim());
// requireUuid throws before any network call. The same request_id string stays in the payload for
// both attempts post may make.
payload.put("request_id", requireUuid(requestId));
JSONArray itemsArray = new JSONArray();
// Each requested line is copied field by field in list order; duplicate or non-positive
// sale_item_id values are not filtered here and are left for the server to judge.
for (ReturnRequestItem request : items) {
JSONObject object = new JSONObject();
object.put("sale_item_id", request.saleItemId);
object.put("quantity", request.quantity);
object.put("restock", request.restock);
object.put("reason", request.reason);
itemsArray.put(object);
}
payload.put("items", itemsArray);
// Two attempts: if the first POST fails with an IOException, including an error status from the
// server, the same payload is posted once more.
JSONObject response = post(apiBaseUrl, credential,
"/returns/complete", payload, 2);
JSONObject returnObject = response.optJSONObject("return");
if (returnObject == null) {
throw new IOException("RETURN_COMPLETE_RESPONSE_MISSING");
}
String number = returnObject.optString("return_number", "").trim();
// A 2xx answer whose return object lacks a return_number is still treated as a failure, so a
// result always carries a non-empty number.
if (number.isEmpty()) {
throw new IOException("RETURN_COMPLETE_RESPONSE_INVALID");
}
return new CustomerReturnResult(returnObject.optInt("id", 0), number,
returnObject.optString("sale_number", ""),
returnObject.optString("return_total", "0.00"),
returnObject.optString("settlement_type", ""),
response.optBoolean("replayed", false));
}

/** Devolución y venta de canje en una sola petición; reintentos comparten request_id. */
public CustomerExchangeResult completeExchange(String apiBaseUrl,
String credential, String deviceUuid,
PairingClient.DeviceSnapshot snapshot, int originalSaleId,
int exchangeSaleId, List<ReturnRequestItem> items, String reason,
String externalReference, String settlement, String paymentMethod,
String customerName, String requestId) throws Exception {
// The original and exchange sales must both have positive ids and must differ; for example, 7 and
// 7 is rejected.
if (originalSaleId < 1 || exchangeSaleId < 1
|| originalSaleId == exchangeSaleId) {
throw new IOException("EXCHANGE_SALE_ID_INVALID");
}
if (items == null || items.isEmpty()) {
throw new IOException("RETURN_ITEMS_REQUIRED");
}
String safeReason = reason == null ? "" : reason.trim();
if (safeReason.length() < 5 || safeReason.length() > 300) {
throw new IOException("RETURN_REASON_INVALID");
}
String safeMethod = paymentMethod == null ?
"" : paymentMethod.trim().toUpperCase(Locale.ROOT);
if (!"CASH".equals(safeMethod) && !"CARD".equals(safeMethod)
&& !"TRANSFER".equals(safeMethod)
&& !"CREDIT".equals(safeMethod)) {
throw new IOException("PAYMENT_METHOD_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", originalSaleId);
payload.put("exchange_sale_id", exchangeSaleId);
payload.put("reason", safeReason);
payload.put("external_reference", externalReference == null ?
"" : externalReference.trim());
payload.put("settlement_notes", settlement == null ?
"" : settlement.trim());
payload.put("payment_method", safeMethod);
payload.put("customer_name", customerName == null ?
"" : customerName.trim());
payload.put("request_id", requireUuid(requestId));
JSONArray itemsArray = new JSONArray();
for (ReturnRequestItem request : items) {
JSONObject object = new JSONObject();
object.put("sale_item_id", request.saleItemId);
object.put("quantity", request.quantity);
object.put("restock", request.restock);
object.put("reason", request.reason);
itemsArray.put(object);
}
payload.put("items", itemsArray);
JSONObject response = post(apiBaseUrl, credential,
"/returns/exchange", payload, 2);
JSONObject exchange = response.optJSONObject("exchange");
if (exchange == null) {
throw new IOException("EXCHANGE_RESPONSE_MISSING");
}
int returnId = exchange.optInt("id", 0);
String returnNumber = exchange.optString("return_number", "").trim();
int createdSaleId = exchange.optInt("exchange_sale_id", 0);
String exchangeSaleNumber = exchange.optString(
"exchange_sale_number", "").trim();
// The server must echo the same exchange sale id and give non-empty numbers; for example, sending
// 12 and receiving 13 raises EXCHANGE_RESPONSE_INVALID.
if (returnId < 1 || returnNumber.isEmpty()
|| createdSaleId != exchangeSaleId
|| exchangeSaleNumber.isEmpty()) {
throw new IOException("EXCHANGE_RESPONSE_INVALID");
}
return new CustomerExchangeResult(returnId, returnNumber,
exchange.optString("sale_number", ""),
exchange.optString("return_total", "0.00"),
createdSaleId, exchangeSaleNumber,
exchange.optString("exchange_sale_total", "0.00"),
exchange.optString("exchange_payment_method", safeMethod),
exchange.optString("difference", "0.00"),
exchange.optString("difference_direction", "EVEN"),
exchange.optString("completed_at", ""),
response.optBoolean("replayed", false));
}

/** El servidor asigna el id y los totales de la venta abierta. */
public Sale openSale(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
String requestId) throws Exception {
// Only the device fields and request_id are sent; the sale id and totals come entirely from the
// response.
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("request_id", requireUuid(requestId));
JSONObject response = post(apiBaseUrl, credential, "/sales/open", payload, 2);
JSONObject saleObject = response.optJSONObject("sale");
if (saleObject == null) {
throw new IOException("SALE_OPEN_RESPONSE_MISSING");
}
Sale sale = parseSale(saleObject);
// parseSale turns a missing id into 0, so this check also catches a sale object without an id.
if (sale.id < 1) {
throw new IOException("SALE_OPEN_ID_INVALID");
}
return sale;
}

/** Envía producto y cantidad; precios y totales los devuelve el backend. */
public SaleDetail addItem(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
int saleId, int productId, String quantity,
String requestId) throws Exception {
// These checks run before basePayload and post, so a bad id never reaches the network.
if (saleId < 1) {
throw new IllegalArgumentException("SALE_ID_INVALID");
}
if (productId < 1) {
throw new IllegalArgumentException("PRODUCT_ID_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
payload.put("product_id", productId);
payload.put("quantity", quantity);
payload.put("request_id", requireUuid(requestId));
JSONObject response = post(apiBaseUrl, credential, "/sales/item/add",
payload, 2);
JSONObject saleObject = response.optJSONObject("sale");
JSONArray itemsArray = response.optJSONArray("items");
// Same sale and items checks and error codes as parseSaleDetail, written out here again.
if (saleObject == null) {
throw new IOException("SALE_DETAIL_MISSING");
}
if (itemsArray == null) {
throw new IOException("SALE_ITEMS_MISSING");
}
Sale sale = parseSale(saleObject);
List<Item> items = new ArrayList<>();
for (int index = 0; index < itemsArray.length(); index++) {
JSONObject object = itemsArray.optJSONObject(index);
if (object == null) continue;
// Unlike the list methods, item lines are not filtered by id; a line without an id is kept with id
// 0.
items.add(parseItem(object));
}
return new SaleDetail(sale, items);
}

/**
 * Read-only, so it uses one attempt; parseSaleDetail enforces that both sale and items are
 * present.
 */
public SaleDetail saleDetail(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
int saleId) throws Exception {
if (saleId < 1) {
throw new IllegalArgumentException("SALE_ID_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
JSONObject response = post(apiBaseUrl, credential, "/sales/detail", payload, 1);
return parseSaleDetail(response);
}

/**
 * Replaces the quantity of one existing line; the whole recalculated sale comes back and is parsed
 * like saleDetail.
 */
public SaleDetail updateItem(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
int saleId, int itemId, String quantity,
String requestId) throws Exception {
if (saleId < 1) {
throw new IllegalArgumentException("SALE_ID_INVALID");
}
if (itemId < 1) {
throw new IllegalArgumentException("ITEM_ID_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
payload.put("item_id", itemId);
payload.put("quantity", quantity);
payload.put("request_id", requireUuid(requestId));
JSONObject response = post(apiBaseUrl, credential, "/sales/item/update", payload, 2);
return parseSaleDetail(response);
}

/**
 * Removes a line by its line id, not the product id, and returns the updated sale with its
 * remaining lines.
 */
public SaleDetail removeItem(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
int saleId, int itemId, String requestId) throws Exception {
if (saleId < 1) {
throw new IllegalArgumentException("SALE_ID_INVALID");
}
if (itemId < 1) {
throw new IllegalArgumentException("ITEM_ID_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
payload.put("item_id", itemId);
payload.put("request_id", requireUuid(requestId));
JSONObject response = post(apiBaseUrl, credential, "/sales/item/remove", payload, 2);
return parseSaleDetail(response);
}

public CompleteResult completeSale(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
int saleId, String paymentMethod, String amountReceived,
String requestId) throws Exception {
if (saleId < 1) {
throw new IllegalArgumentException("SALE_ID_INVALID");
}
String safeMethod = paymentMethod == null ? "" :
paymentMethod.trim().toUpperCase(Locale.ROOT);
// Only CASH, CARD and TRANSFER are allowed, after trimming and upper-casing.
if (!"CASH".equals(safeMethod) && !"CARD".equals(safeMethod)
&& !"TRANSFER".equals(safeMethod)) {
throw new IllegalArgumentException("PAYMENT_METHOD_INVALID");
}
String safeReceived = amountReceived == null ? "" :
amountReceived.trim();
// Cash requires a received amount; CARD and TRANSFER may send an empty amount_received.
if ("CASH".equals(safeMethod) && safeReceived.isEmpty()) {
throw new IllegalArgumentException("AMOUNT_RECEIVED_REQUIRED");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
payload.put("payment_method", safeMethod);
payload.put("amount_received", safeReceived);
payload.put("request_id", requireUuid(requestId));
JSONObject response = post(apiBaseUrl, credential, "/sales/complete",
payload, 2);
JSONObject saleObject = response.optJSONObject("sale");
if (saleObject == null) {
throw new IOException("SALE_COMPLETE_RESPONSE_MISSING");
}
Sale sale = parseSale(saleObject);
// The response must echo the requested id and a status of exactly "COMPLETED"; parseSale trims the
// status but keeps its case, so "completed" fails.
if (sale.id != saleId || !"COMPLETED".equals(sale.status)) {
throw new IOException("SALE_COMPLETE_RESPONSE_INVALID");
}
// isNull is also true when the key is absent, so both a missing key and a JSON null give the
// default instead of text from optString.
String method = saleObject.isNull("payment_method") ?
"" : saleObject.optString("payment_method", "");
String received = saleObject.isNull("amount_received") ?
"0" : saleObject.optString("amount_received", "0");
String change = saleObject.isNull("change_amount") ?
"0" : saleObject.optString("change_amount", "0");
// The comparison ignores case and surrounding spaces, for example "cash" matches CASH. The result
// still keeps the server's own text, trimmed by the constructor.
if (!safeMethod.equals(method.trim()
.toUpperCase(Locale.ROOT))) {
throw new IOException("SALE_COMPLETE_PAYMENT_MISMATCH");
}
return new CompleteResult(sale.id, sale.status, sale.total,
method, received, change);
}

/**
 * Cancels an open sale; the trimmed reason must be 1 to 300 characters, unlike the 5-character
 * minimum used for returns.
 */
public CancelResult cancelSale(String apiBaseUrl, String credential,
String deviceUuid, PairingClient.DeviceSnapshot snapshot,
int saleId, String reason, String requestId)
throws Exception {
if (saleId < 1) {
throw new IllegalArgumentException("SALE_ID_INVALID");
}
String safeReason = reason == null ? "" : reason.trim();
if (safeReason.isEmpty() || safeReason.length() > 300) {
throw new IllegalArgumentException("CANCEL_REASON_INVALID");
}
JSONObject payload = basePayload(deviceUuid, snapshot);
payload.put("sale_id", saleId);
payload.put("reason", safeReason);
payload.put("request_id", requireUuid(requestId));
JSONObject response = post(apiBaseUrl, credential,
"/sales/cancel", payload, 2);
// Cancel reads sale_id and status from the top level of the response rather than from a sale
// object, and both must match what was requested.
int returnedSaleId = response.optInt("sale_id", 0);
String status = response.optString("status", "").trim();
if (returnedSaleId != saleId || !"CANCELLED".equals(status)) {
throw new IOException("SALE_CANCEL_RESPONSE_INVALID");
}
return new CancelResult(returnedSaleId, status);
}

/**
 * Shared by saleDetail, updateItem and removeItem: the sale object is checked first and the items
 * array second, so a response missing both reports SALE_DETAIL_MISSING.
 */
private SaleDetail parseSaleDetail(JSONObject response) throws IOException {
JSONObject saleObject = response.optJSONObject("sale");
JSONArray itemsArray = response.optJSONArray("items");
if (saleObject == null) {
throw new IOException("SALE_DETAIL_MISSING");
}
if (itemsArray == null) {
throw new IOException("SALE_ITEMS_MISSING");
}
Sale sale = parseSale(saleObject);
List<Item> items = new ArrayList<>();
for (int index = 0; index < itemsArray.length(); index++) {
JSONObject object = itemsArray.optJSONObject(index);
if (object == null) continue;
items.add(parseItem(object));
}
return new SaleDetail(sale, items);
}

/**
 * The base URL and credential are checked once, before the loop; invalid values throw
 * IllegalArgumentException with no request made. Only IOException triggers another attempt, with
 * no pause in between, and other exceptions from postOnce propagate at once. An attempts value of
 * 0 or less is treated as 1.
 */
private JSONObject post(String apiBaseUrl, String credential, String path,
JSONObject payload, int attempts) throws Exception {
String baseUrl = normalizeBaseUrl(apiBaseUrl);
validateCredential(credential);
int safeAttempts = Math.max(1, attempts);
IOException last = null;
for (int attempt = 1; attempt <= safeAttempts; attempt++) {
try {
return postOnce(baseUrl, credential, path, payload);
} catch (IOException error) {
last = error;
if (attempt >= safeAttempts) throw error;
}
}
throw last == null ? new IOException("SALES_REQUEST_FAILED") : last;
}

private JSONObject postOnce(String apiBaseUrl, String credential, String path,
JSONObject payload) throws Exception {
URL url = new URL(apiBaseUrl + path);
HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
try {
connection.setRequestMethod("POST");
connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
connection.setReadTimeout(READ_TIMEOUT_MS);
connection.setDoOutput(true);
connection.setUseCaches(false);
// Redirects are not followed, so a 3xx answer lands in the non-2xx branch below and becomes a
// SALES_FAILED_ error.
connection.setInstanceFollowRedirects(false);
connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
connection.setRequestProperty("Accept", "application/json");
connection.setRequestProperty("Authorization", "Bearer " + credential);
byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
// The length is the UTF-8 byte count, not the character count, because characters such as ñ in
// names take two bytes.
connection.setFixedLengthStreamingMode(body.length);

try (OutputStream output = connection.getOutputStream()) {
output.write(body);
output.flush();
}

int status = connection.getResponseCode();
// Non-2xx bodies are read from the error stream so the server's code can be reported; readAll
// turns a null stream into "".
InputStream source = status >= 200 && status < 300 ?
connection.getInputStream() : connection.getErrorStream();
String raw = readAll(source);
JSONObject response;
try {
// An empty body parses as {}, so a 2xx with no body returns an empty object and the caller then
// raises its own MISSING error.
response = new JSONObject(raw == null || raw.trim().isEmpty() ?
"{}" : raw);
} catch (JSONException error) {
throw new IOException("SALES_RESPONSE_INVALID_JSON", error);
}

// The error text uses the body's code when present, otherwise HTTP_ plus the status; for example,
// a 500 with an empty body becomes SALES_FAILED_HTTP_500.
if (status < 200 || status >= 300) {
String code = response.optString("code", "HTTP_" + status);
throw new IOException("SALES_FAILED_" + code);
}
// The ok flag is only checked when the key exists, so a 2xx body without ok counts as success.
if (response.has("ok") && !response.optBoolean("ok", false)) {
throw new IOException("SALES_RESPONSE_NOT_OK");
}
return response;
} finally {
// disconnect runs after success and after every exception above, so each attempt releases its own
// connection.
connection.disconnect();
}
}

/**
 * Every request starts from this object. snapshot must be non-null, because its fields are read
 * directly.
 */
private JSONObject basePayload(String deviceUuid,
PairingClient.DeviceSnapshot snapshot) throws JSONException {
// Throws IllegalArgumentException for a bad uuid, which happens while the payload is built and
// before post is reached.
validateDeviceUuid(deviceUuid);
JSONObject payload = new JSONObject();
payload.put("device_uuid", deviceUuid);
payload.put("manufacturer", snapshot.manufacturer);
payload.put("model", snapshot.model);
payload.put("android_version", snapshot.androidVersion);
payload.put("app_version", snapshot.appVersion);
return payload;
}

/**
 * Missing or null sale_number and status become ""; subtotal and total keep the server's value as
 * text, with "0" when absent.
 */
private static Sale parseSale(JSONObject object) {
return new Sale(object.optInt("id", 0),
nullableString(object, "sale_number"),
nullableString(object, "status"),
valueAsString(object, "subtotal", "0"),
valueAsString(object, "total", "0"));
}

/**
 * Branch and register names are read from the *_snapshot keys; units and total go through
 * valueAsString, so numbers or strings are both accepted.
 */
private static HistorySale parseHistorySale(JSONObject object) {
return new HistorySale(object.optInt("id", 0),
nullableString(object, "sale_number"),
nullableString(object, "status"),
valueAsString(object, "total", "0"),
nullableString(object, "payment_method"),
nullableString(object, "opened_at"),
nullableString(object, "completed_at"),
nullableString(object, "cancelled_at"),
nullableString(object, "branch_name_snapshot"),
nullableString(object, "register_name_snapshot"),
nullableString(object, "cafe_order_number"),
nullableString(object, "cafe_customer_name"),
valueAsString(object, "units", "0"));
}

/**
 * Product name, sku and unit come from the *_snapshot keys of the line. Quantities and prices
 * accept JSON numbers or strings and default to "0".
 */
private static Item parseItem(JSONObject object) {
return new Item(object.optInt("id", 0),
object.optInt("product_id", 0),
nullableString(object, "product_name_snapshot"),
nullableString(object, "sku_snapshot"),
nullableString(object, "unit_code_snapshot"),
valueAsString(object, "quantity", "0"),
valueAsString(object, "unit_price", "0"),
valueAsString(object, "line_total", "0"),
valueAsString(object, "current_stock", "0"));
}

private static String requireUuid(String value) {
String safe = value == null ? "" : value.trim();
// The pattern only requires 36 characters drawn from hex digits and hyphens; hyphen positions are
// not checked.
if (!safe.matches("^[0-9a-fA-F-]{36}$")) {
throw new IllegalArgumentException("REQUEST_ID_INVALID");
}
return safe;
}

private static String normalizeBaseUrl(String value) {
String safe = value == null ? "" : value.trim();
if (!safe.startsWith("https://")) {
throw new IllegalArgumentException("API_BASE_URL_INVALID");
}
while (safe.endsWith("/")) {
safe = safe.substring(0, safe.length() - 1);
}
return safe;
}

private static void validateCredential(String value) {
// The credential must be exactly 43 characters from letters, digits, underscore and hyphen; null
// fails the same way.
if (value == null || !value.matches("^[A-Za-z0-9_-]{43}$")) {
throw new IllegalArgumentException("API_CREDENTIAL_INVALID");
}
}

private static void validateDeviceUuid(String value) {
if (value == null || !value.matches("^[0-9a-fA-F-]{36}$")) {
throw new IllegalArgumentException("API_DEVICE_UUID_INVALID");
}
}

/**
 * Checking has and isNull first means a missing key or JSON null yields "", and any other value is
 * trimmed.
 */
private static String nullableString(JSONObject object, String name) {
return object.has(name) && !object.isNull(name) ?
object.optString(name, "").trim() : "";
}

private static String valueAsString(JSONObject object, String name,
String fallback) {
// Unlike nullableString, the value is not trimmed, and non-string values are rendered with
// String.valueOf; for example, a JSON number 3 becomes "3".
if (!object.has(name) || object.isNull(name)) return fallback;
Object value = object.opt(name);
return value == null ? fallback : String.valueOf(value);
}

/**
 * A null stream returns "" so the caller can treat an empty body as {}.
 */
private static String readAll(InputStream input) throws IOException {
if (input == null) return "";
StringBuilder builder = new StringBuilder();
try (BufferedReader reader = new BufferedReader(
new InputStreamReader(input, StandardCharsets.UTF_8))) {
String line;
while ((line = reader.readLine()) != null) builder.append(line);
}
return builder.toString();
}
}
