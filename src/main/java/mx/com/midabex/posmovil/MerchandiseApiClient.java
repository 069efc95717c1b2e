/*
 * Sends authenticated JSON POST requests for the merchandise-return flow and turns the replies
 * into result objects with final fields. current and confirm each build a payload holding the
 * canonical device UUID and pass it to post. post checks the base URL and credential, writes the
 * body, reads the reply and throws an IOException carrying the server code on failure. The
 * returned JSON is then parsed with lenient defaults, and confirm additionally accepts only three
 * status values. Instances have no fields, so one client can serve any number of calls.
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
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente HTTPS de devolución de mercancía.
 */
public final class MerchandiseApiClient {
    /**
     * Applied to every connection in post; a slow connect or read surfaces as an exception from
     * the connection.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Posts only the device UUID to /merchandise/current; an invalid UUID throws
     * IllegalArgumentException before any connection is opened.
     */
    public CurrentResult current(
            String baseUrl,
            String credential,
            String deviceUuid
    ) throws Exception {
        JSONObject payload = basePayload(deviceUuid);
        return parseCurrent(post(baseUrl, credential, "/merchandise/current", payload));
    }

    /**
     * Null notes become "", and after trimming up to 300 characters pass while 301 are rejected.
     * The request id is re-rendered by UUID.toString, so an upper-case id is sent in lower case.
     */
    public ReturnResult confirm(
            String baseUrl,
            String credential,
            String deviceUuid,
            String notes,
            String requestId
    ) throws Exception {
        String safeNotes = notes == null ? "" : notes.trim();
        if (safeNotes.length() > 300) {
            throw new IllegalArgumentException("MOBILE_MERCHANDISE_NOTES_INVALID");
        }
        JSONObject payload = basePayload(deviceUuid);
        payload.put("notes", safeNotes);
        payload.put("request_id", canonicalUuid(
                requestId,
                "MOBILE_REQUEST_ID_INVALID"
        ));

        JSONObject body = post(baseUrl, credential, "/merchandise/return", payload);
        String status = body.optString("status", "").trim();
        // Any other or missing status is an IOException, even though post has already seen ok set
        // to true.
        if (!"RETURNED".equals(status)
                && !"NOT_REQUIRED".equals(status)
                && !"ALREADY_CONFIRMED".equals(status)) {
            throw new IOException("MOBILE_MERCHANDISE_RETURN_RESPONSE_INVALID");
        }
        // Missing nested objects become null, missing counts become 0, and a missing item array
        // becomes an empty list.
        return new ReturnResult(
                status,
                parseShift(body.optJSONObject("cash_shift")),
                parseLocation(body.optJSONObject("source")),
                parseLocation(body.optJSONObject("destination")),
                body.optInt("returned_product_count", 0),
                body.optInt("remaining_product_count", 0),
                parseItems(body.optJSONArray("returned_items")),
                nullableString(body, "confirmation_status"),
                nullableString(body, "confirmation_at"),
                body.optInt("confirmation_audit_id", 0)
        );
    }

    /**
     * Only status is mandatory, and every other field falls back to a default.
     * remainingProductCount defaults to the parsed list size, so a reply with three
     * remaining_items objects and no count reports 3. Sold items are only counted, and a missing
     * array counts as 0.
     */
    private CurrentResult parseCurrent(JSONObject body) throws IOException {
        String status = body.optString("status", "").trim();
        if (status.isEmpty()) {
            throw new IOException("MOBILE_MERCHANDISE_CURRENT_STATUS_MISSING");
        }
        List<Item> remainingItems = parseItems(body.optJSONArray("remaining_items"));
        JSONArray soldItems = body.optJSONArray("sold_items");
        return new CurrentResult(
                status,
                body.optBoolean("can_confirm", false),
                body.optBoolean("return_required", false),
                body.optBoolean("confirmed", false),
                nullableString(body, "confirmation_status"),
                nullableString(body, "confirmation_at"),
                body.optInt("confirmation_audit_id", 0),
                body.optInt("remaining_product_count", remainingItems.size()),
                body.optString("remaining_units_total", "0.000"),
                body.optBoolean("open_shift", false),
                body.optBoolean("visit_open", false),
                body.optInt("open_sales_count", 0),
                parseShift(body.optJSONObject("cash_shift")),
                parseLocation(body.optJSONObject("source")),
                parseLocation(body.optJSONObject("destination")),
                soldItems == null ? 0 : soldItems.length(),
                remainingItems
        );
    }

    /**
     * Both request types start from this object, so a malformed device UUID fails every call
     * before the network is touched.
     */
    private JSONObject basePayload(String deviceUuid) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put(
                "device_uuid",
                canonicalUuid(deviceUuid, "DEVICE_UUID_REQUIRED")
        );
        return payload;
    }

    private JSONObject post(
            String baseUrl,
            String credential,
            String relativePath,
            JSONObject payload
    ) throws Exception {
        String safeBaseUrl = baseUrl == null ? "" : baseUrl.trim();
        while (safeBaseUrl.endsWith("/")) {
            safeBaseUrl = safeBaseUrl.substring(0, safeBaseUrl.length() - 1);
        }
        if (!safeBaseUrl.startsWith("https://")) {
            throw new IllegalArgumentException("BASE_URL_INVALID");
        }
        String safeCredential = credential == null ? "" : credential.trim();
        // Exactly 43 letters, digits, '-' or '_', the same pattern MainActivity applies to the
        // stored credential.
        if (!safeCredential.matches("^[A-Za-z0-9_-]{43}$")) {
            throw new IllegalArgumentException("CREDENTIAL_INVALID");
        }

        URL url = new URL(safeBaseUrl + relativePath);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply takes the error branch and, with no code
            // in the body, throws for example HTTP_302.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + safeCredential);

            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the length up front without buffering the body; the length
            // is counted in UTF-8 bytes, not characters.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(bytes);
                stream.flush();
            }

            // 2xx bodies come from the input stream and others from the error stream; readAll
            // turns a null stream into "", which parses as {}.
            int status = connection.getResponseCode();
            String rawResponse = readAll(status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            JSONObject body;
            try {
                body = new JSONObject(rawResponse == null || rawResponse.trim().isEmpty()
                        ? "{}"
                        : rawResponse);
            } catch (Exception exception) {
                throw new IOException("MOBILE_MERCHANDISE_RESPONSE_INVALID");
            }
            // The server's code field takes precedence; otherwise a 503 with an empty body throws
            // HTTP_503.
            if (status < 200 || status >= 300) {
                String code = body.optString("code", "").trim();
                throw new IOException(code.isEmpty() ? "HTTP_" + status : code);
            }
            // A 2xx reply still fails unless ok is true, using the body's code or a generic one.
            if (!body.optBoolean("ok", false)) {
                String code = body.optString("code", "").trim();
                throw new IOException(code.isEmpty()
                        ? "MOBILE_MERCHANDISE_RESPONSE_NOT_OK"
                        : code);
            }
            return body;
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect();
        }
    }

    /**
     * Parses and re-renders the value, giving the lower-case hyphenated form; null, blank or
     * malformed input becomes IllegalArgumentException with the given code.
     */
    private String canonicalUuid(String value, String errorCode) {
        String safe = value == null ? "" : value.trim();
        try {
            return UUID.fromString(safe).toString();
        } catch (Exception exception) {
            throw new IllegalArgumentException(errorCode);
        }
    }

    /**
     * Lines are joined with their line breaks dropped, and closing the reader also closes the
     * stream.
     */
    private String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Null when the object is absent; missing fields default to 0 or "".
     */
    private Shift parseShift(JSONObject value) {
        if (value == null) return null;
        return new Shift(
                value.optInt("id", 0),
                value.optString("shift_number", ""),
                value.optString("status", "")
        );
    }

    private Location parseLocation(JSONObject value) {
        if (value == null) return null;
        return new Location(
                value.optInt("location_id", 0),
                value.optString("code", ""),
                value.optString("name", "")
        );
    }

    /**
     * Entries that are not objects are skipped, and quantity stays text with "0.000" when missing.
     * A missing array yields the shared empty list, and every built list is wrapped as
     * unmodifiable.
     */
    private List<Item> parseItems(JSONArray values) {
        if (values == null) return Collections.emptyList();
        List<Item> items = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) continue;
            items.add(new Item(
                    value.optInt("product_id", 0),
                    value.optString("sku", ""),
                    value.optString("name", ""),
                    value.optString("quantity", "0.000")
            ));
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Despite its name it never returns null: an absent key or a JSON null gives "", and any other
     * value is trimmed.
     */
    private String nullableString(JSONObject body, String key) {
        return body == null || !body.has(key) || body.isNull(key)
                ? ""
                : body.optString(key, "").trim();
    }

    /**
     * Snapshot of the current return state as parsed by parseCurrent; confirmationStatus and
     * confirmationAt are "" rather than null when absent.
     */
    public static final class CurrentResult {
        public final String status;
        public final boolean canConfirm;
        public final boolean returnRequired;
        public final boolean confirmed;
        public final String confirmationStatus;
        public final String confirmationAt;
        public final int confirmationAuditId;
        public final int remainingProductCount;
        /**
         * Kept as the server's decimal text, "0.000" when missing, rather than converted to a
         * number.
         */
        public final String remainingUnitsTotal;
        public final boolean openShift;
        public final boolean visitOpen;
        public final int openSalesCount;
        public final Shift cashShift;
        public final Location source;
        public final Location destination;
        /**
         * Only the number of sold_items entries; the individual sold items are not kept.
         */
        public final int soldItemCount;
        public final List<Item> remainingItems;

        CurrentResult(
                String status,
                boolean canConfirm,
                boolean returnRequired,
                boolean confirmed,
                String confirmationStatus,
                String confirmationAt,
                int confirmationAuditId,
                int remainingProductCount,
                String remainingUnitsTotal,
                boolean openShift,
                boolean visitOpen,
                int openSalesCount,
                Shift cashShift,
                Location source,
                Location destination,
                int soldItemCount,
                List<Item> remainingItems
        ) {
            this.status = status;
            this.canConfirm = canConfirm;
            this.returnRequired = returnRequired;
            this.confirmed = confirmed;
            this.confirmationStatus = confirmationStatus;
            this.confirmationAt = confirmationAt;
            this.confirmationAuditId = confirmationAuditId;
            this.remainingProductCount = remainingProductCount;
            this.remainingUnitsTotal = remainingUnitsTotal;
            this.openShift = openShift;
            this.visitOpen = visitOpen;
            this.openSalesCount = openSalesCount;
            this.cashShift = cashShift;
            this.source = source;
            this.destination = destination;
            this.soldItemCount = soldItemCount;
            this.remainingItems = remainingItems;
        }
    }

    /**
     * Result of confirm; status is always RETURNED, NOT_REQUIRED or ALREADY_CONFIRMED, because
     * confirm throws for anything else.
     */
    public static final class ReturnResult {
        public final String status;
        public final Shift cashShift;
        public final Location source;
        public final Location destination;
        public final int returnedProductCount;
        public final int remainingProductCount;
        public final List<Item> returnedItems;
        public final String confirmationStatus;
        public final String confirmationAt;
        public final int confirmationAuditId;

        ReturnResult(
                String status,
                Shift cashShift,
                Location source,
                Location destination,
                int returnedProductCount,
                int remainingProductCount,
                List<Item> returnedItems,
                String confirmationStatus,
                String confirmationAt,
                int confirmationAuditId
        ) {
            this.status = status;
            this.cashShift = cashShift;
            this.source = source;
            this.destination = destination;
            this.returnedProductCount = returnedProductCount;
            this.remainingProductCount = remainingProductCount;
            this.returnedItems = returnedItems;
            this.confirmationStatus = confirmationStatus;
            this.confirmationAt = confirmationAt;
            this.confirmationAuditId = confirmationAuditId;
        }
    }

    /**
     * Cash shift from the reply; id is 0 and the texts are "" when fields are missing.
     */
    public static final class Shift {
        public final int id;
        public final String shiftNumber;
        public final String status;

        Shift(int id, String shiftNumber, String status) {
            this.id = id;
            this.shiftNumber = shiftNumber;
            this.status = status;
        }
    }

    /**
     * Source or destination location; id comes from the location_id field.
     */
    public static final class Location {
        public final int id;
        public final String code;
        public final String name;

        Location(int id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }
    }

    /**
     * One product line; quantity is text in the server's format, so callers must parse it
     * themselves to do arithmetic.
     */
    public static final class Item {
        public final int productId;
        public final String sku;
        public final String name;
        public final String quantity;

        Item(int productId, String sku, String name, String quantity) {
            this.productId = productId;
            this.sku = sku;
            this.name = name;
            this.quantity = quantity;
        }
    }
}
