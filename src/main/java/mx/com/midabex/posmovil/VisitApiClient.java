/*
 * Calls server endpoints that report, start and finish a customer visit for a device, each as an
 * authenticated HTTPS JSON POST. current, start and finish each build a body with basePayload and
 * send it through post, which accepts only a 2xx reply with "ok": true. Each then checks the
 * reply's status or active flag and its visit object before passing the visit to parseVisit.
 * parseVisit reads customer details from top-level fields or from nested stop and customer
 * objects. It rejects a visit that lacks a positive id, a uuid, a positive route customer id, or
 * an OPEN or CLOSED status. Every failure is an exception whose message is a fixed code or the
 * server's code.
 */
package mx.com.midabex.posmovil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class VisitApiClient {
    /**
     * Milliseconds: 12 seconds to connect and 15 seconds for each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 12000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Asks /visit/current whether the device has a visit in progress. An inactive reply must carry
     * no visit object and yields a result of false with a null visit. An active reply must carry a
     * visit object, which is parsed.
     */
    public CurrentResult current(String baseUrl, String credential, String deviceUuid) throws Exception {
        JSONObject response = post(
                baseUrl,
                credential,
                "/visit/current",
                basePayload(deviceUuid)
        );

        boolean active = response.optBoolean("active", false);
        JSONObject visitObject = response.optJSONObject("visit");

        if (!active) {
            if (visitObject != null) {
                throw new IOException("MOBILE_VISIT_CURRENT_STATE_INVALID");
            }
            return new CurrentResult(false, null);
        }

        if (visitObject == null) {
            throw new IOException("MOBILE_VISIT_CURRENT_VISIT_MISSING");
        }

        return new CurrentResult(true, parseVisit(visitObject));
    }

    /**
     * Starts a visit at a route stop. routeCustomerId must be positive, and requestId must be a
     * canonical UUID; both are checked before any request is sent. The reply status must be
     * exactly STARTED, with no trimming or case folding.
     */
    public Visit start(
            String baseUrl,
            String credential,
            String deviceUuid,
            int routeCustomerId,
            String requestId
    ) throws Exception {
        if (routeCustomerId < 1) {
            throw new IllegalArgumentException("MOBILE_VISIT_ROUTE_CUSTOMER_INVALID");
        }

        JSONObject payload = basePayload(deviceUuid);
        payload.put("route_customer_id", routeCustomerId);
        payload.put("request_id", canonicalRequestId(requestId));

        JSONObject response = post(
                baseUrl,
                credential,
                "/visit/start",
                payload
        );

        if (!"STARTED".equals(response.optString("status", ""))) {
            throw new IOException("MOBILE_VISIT_START_RESPONSE_INVALID");
        }

        JSONObject visitObject = response.optJSONObject("visit");
        if (visitObject == null) {
            throw new IOException("MOBILE_VISIT_START_VISIT_MISSING");
        }

        return parseVisit(visitObject);
    }

    /**
     * Finishes the device's current visit. No visit or stop id is sent, only the device, the
     * request id and the notes. Notes are trimmed and may be at most 500 characters; a null
     * becomes "", which is still sent.
     */
    public Visit finish(
            String baseUrl,
            String credential,
            String deviceUuid,
            String requestId,
            String notes
    ) throws Exception {
        String normalizedNotes = notes == null ? "" : notes.trim();
        if (normalizedNotes.length() > 500) {
            throw new IllegalArgumentException("MOBILE_VISIT_NOTES_INVALID");
        }

        JSONObject payload = basePayload(deviceUuid);
        payload.put("request_id", canonicalRequestId(requestId));
        payload.put("notes", normalizedNotes);

        JSONObject response = post(
                baseUrl,
                credential,
                "/visit/finish",
                payload
        );

        if (!"FINISHED".equals(response.optString("status", ""))) {
            throw new IOException("MOBILE_VISIT_FINISH_RESPONSE_INVALID");
        }

        JSONObject visitObject = response.optJSONObject("visit");
        if (visitObject == null) {
            throw new IOException("MOBILE_VISIT_FINISH_VISIT_MISSING");
        }

        return parseVisit(visitObject);
    }

    /**
     * Trims the device UUID and requires it to parse as a UUID; UUID.fromString throws
     * IllegalArgumentException for malformed text. The parsed value is discarded, and the trimmed
     * text is what gets sent.
     */
    private JSONObject basePayload(String deviceUuid) throws Exception {
        String normalizedUuid = deviceUuid == null ? "" : deviceUuid.trim();
        if (normalizedUuid.isEmpty()) {
            throw new IllegalArgumentException("DEVICE_UUID_REQUIRED");
        }
        UUID.fromString(normalizedUuid);

        JSONObject payload = new JSONObject();
        payload.put("device_uuid", normalizedUuid);
        return payload;
    }

    /**
     * Accepts only a request id that is already a canonical UUID, apart from letter case and
     * surrounding spaces. It lowercases the text, parses it, and compares the parsed UUID's text
     * with the input. Any form that fromString accepts but whose canonical text differs is
     * rejected. A null or blank id becomes "", which fromString rejects.
     */
    private String canonicalRequestId(String requestId) {
        String normalized = requestId == null ? "" : requestId.trim().toLowerCase();
        UUID parsed = UUID.fromString(normalized);
        String canonical = parsed.toString();
        if (!canonical.equals(normalized)) {
            throw new IllegalArgumentException("MOBILE_REQUEST_ID_INVALID");
        }
        return canonical;
    }

    private JSONObject post(
            String baseUrl,
            String credential,
            String path,
            JSONObject payload
    ) throws Exception {
        String normalizedBaseUrl = baseUrl == null ? "" : baseUrl.trim();
        while (normalizedBaseUrl.endsWith("/")) {
            normalizedBaseUrl = normalizedBaseUrl.substring(0, normalizedBaseUrl.length() - 1);
        }
        if (!normalizedBaseUrl.startsWith("https://")) {
            throw new IllegalArgumentException("BASE_URL_INVALID");
        }

        String normalizedCredential = credential == null ? "" : credential.trim();
        if (!normalizedCredential.matches("^[A-Za-z0-9_-]{43}$")) {
            throw new IllegalArgumentException("CREDENTIAL_INVALID");
        }

        HttpsURLConnection connection = (HttpsURLConnection) new URL(normalizedBaseUrl + path).openConnection();

        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply counts as a non-2xx status below. It
            // fails with the body's code or as HTTP_<status>.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + normalizedCredential);

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);

            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
                outputStream.flush();
            }

            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream so that their JSON code can be used;
            // a null stream reads as "".
            String responseText = readAll(status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());

            JSONObject response;
            try {
                // An empty body parses as "{}", so it falls through to the HTTP_<status> or not-ok
                // failure below.
                response = new JSONObject(responseText == null || responseText.trim().isEmpty()
                        ? "{}"
                        : responseText);
            } catch (Exception error) {
                throw new IOException("MOBILE_VISIT_RESPONSE_INVALID");
            }

            if (status < 200 || status >= 300) {
                String code = response.optString("code", "").trim();
                // Example: a 409 whose body has no code gives the message "HTTP_409".
                throw new IOException(code.isEmpty() ? "HTTP_" + status : code);
            }

            // A 2xx reply must still carry "ok": true to be accepted.
            if (!response.optBoolean("ok", false)) {
                throw new IOException("MOBILE_VISIT_RESPONSE_NOT_OK");
            }

            return response;
        } finally {
            // The connection is disconnected on every path, including the exceptions above.
            connection.disconnect();
        }
    }

    /**
     * Builds a Visit, preferring top-level fields and falling back to the nested stop and customer
     * objects. A fallback applies only when the top-level value is missing: an int below 1, or an
     * empty string.
     */
    private Visit parseVisit(JSONObject object) throws IOException {
        if (object == null) {
            throw new IOException("MOBILE_VISIT_OBJECT_MISSING");
        }

        JSONObject stop = object.optJSONObject("stop");
        JSONObject customer = object.optJSONObject("customer");

        int routeCustomerId = object.optInt("route_customer_id", 0);
        // Example: route_customer_id 0 at the top level with stop {"route_customer_id": 12} gives
        // 12.
        if (routeCustomerId < 1 && stop != null) {
            routeCustomerId = stop.optInt("route_customer_id", 0);
        }

        int stopOrder = object.optInt("stop_order", 0);
        if (stopOrder < 1 && stop != null) {
            // The nested stop object uses the key "order", not "stop_order".
            stopOrder = stop.optInt("order", 0);
        }

        int customerId = object.optInt("customer_id", 0);
        if (customerId < 1 && customer != null) {
            customerId = customer.optInt("id", 0);
        }

        String customerNumber = nullableString(object, "customer_number");
        // nullableString here returns "" rather than null, so isEmpty never meets a null.
        if (customerNumber.isEmpty() && customer != null) {
            customerNumber = nullableString(customer, "number");
        }

        String customerName = nullableString(object, "customer_name");
        if (customerName.isEmpty() && customer != null) {
            customerName = nullableString(customer, "name");
        }

        String customerAddress = nullableString(object, "customer_address");
        if (customerAddress.isEmpty() && customer != null) {
            customerAddress = nullableString(customer, "address");
        }

        Visit visit = new Visit(
                object.optInt("id", 0),
                nullableString(object, "uuid"),
                object.optString("status", "").trim(),
                routeCustomerId,
                stopOrder,
                customerId,
                customerNumber,
                customerName,
                customerAddress,
                nullableString(object, "started_at"),
                nullableString(object, "ended_at"),
                nullableString(object, "notes")
        );

        // Validation runs on the fields the Visit constructor has trimmed. The customer fields and
        // stopOrder may still be empty or 0 and are accepted.
        if (visit.id < 1
                || visit.uuid.isEmpty()
                || visit.routeCustomerId < 1
                || (!"OPEN".equals(visit.status) && !"CLOSED".equals(visit.status))) {
            throw new IOException("MOBILE_VISIT_OBJECT_INVALID");
        }

        return visit;
    }

    /**
     * Returns "" for an absent key or a JSON null; otherwise the trimmed text, with values that
     * are not strings in their string form.
     */
    private static String nullableString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return "";
        }
        return object.optString(key, "").trim();
    }

    /**
     * Reads the whole stream as UTF-8, ending each line with '\n'. Closing the reader closes the
     * stream.
     */
    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        }

        return builder.toString();
    }

    /**
     * When active is false, visit is always null; when it is true, visit holds a parsed and
     * validated visit.
     */
    public static final class CurrentResult {
        public final boolean active;
        public final Visit visit;

        CurrentResult(boolean active, Visit visit) {
            this.active = active;
            this.visit = visit;
        }
    }

    /**
     * All text fields are trimmed and never null. Timestamps are kept as the server's text and are
     * not parsed.
     */
    public static final class Visit {
        public final int id;
        public final String uuid;
        public final String status;
        public final int routeCustomerId;
        public final int stopOrder;
        public final int customerId;
        public final String customerNumber;
        public final String customerName;
        public final String customerAddress;
        public final String startedAt;
        public final String endedAt;
        public final String notes;

        Visit(
                int id,
                String uuid,
                String status,
                int routeCustomerId,
                int stopOrder,
                int customerId,
                String customerNumber,
                String customerName,
                String customerAddress,
                String startedAt,
                String endedAt,
                String notes
        ) {
            this.id = id;
            this.uuid = safe(uuid);
            this.status = safe(status);
            this.routeCustomerId = routeCustomerId;
            this.stopOrder = stopOrder;
            this.customerId = customerId;
            this.customerNumber = safe(customerNumber);
            this.customerName = safe(customerName);
            this.customerAddress = safe(customerAddress);
            this.startedAt = safe(startedAt);
            this.endedAt = safe(endedAt);
            this.notes = safe(notes);
        }

        private static String safe(String value) {
            return value == null ? "" : value.trim();
        }
    }
}
