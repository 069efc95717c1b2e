/*
 * Fetches the device's route assignment from a server over HTTPS and turns the JSON reply into
 * immutable result objects. myRoute builds a request body with basePayload and sends it through
 * post. post checks the base URL and credential, writes the JSON, and accepts only a 2xx reply
 * carrying "ok": true. myRoute then parses the mobile unit, the route and the customer list and
 * cross-checks them against each other. Every failure is an exception whose message is a fixed
 * code string, either a local one or the "code" field from the server. The class keeps no instance
 * state, so each call stands alone.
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteApiClient {
    /**
     * Milliseconds: 12 seconds to open the connection and 15 seconds for each read on it.
     */
    private static final int CONNECT_TIMEOUT_MS = 12000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Returns the route for the given device, calling the /my-route endpoint once. When "assigned"
     * is false, route stays null and the customer list must end up empty. When it is true, a route
     * object with a positive id and a non-empty code and name is required. The mobile unit is
     * required either way, so a reply without it fails even when the device is unassigned.
     */
    public RouteResult myRoute(
        String baseUrl,
        String credential,
        String deviceUuid,
        PairingClient.DeviceSnapshot snapshot
    ) throws Exception {
        JSONObject response = post(baseUrl, credential, "/my-route", basePayload(deviceUuid, snapshot));
        boolean assigned = response.optBoolean("assigned", false);
        // The status falls back to ASSIGNED or UNASSIGNED, matching the assigned flag, only when
        // the key is absent. A status that is present is kept as sent, after trimming.
        String status = response.optString("status", assigned ? "ASSIGNED" : "UNASSIGNED").trim();
        // The unit is parsed before the route, so a missing or invalid unit aborts the call
        // whatever the assignment state.
        MobileUnit mobileUnit = parseMobileUnit(response.optJSONObject("mobile_unit"));

        Route route = null;
        if (assigned) {
            JSONObject routeObject = response.optJSONObject("route");
            if (routeObject == null) {
                // An assigned reply must carry the route object. Without it the call fails here
                // rather than returning an assigned result with no route.
                throw new IOException("MY_ROUTE_OBJECT_MISSING");
            }
            // Missing numeric fields default to 0 and missing text to empty, so the check below
            // catches them. Optional strings go through nullableString, and the Route constructor
            // turns its nulls back into "".
            route = new Route(
                routeObject.optInt("id", 0),
                nullableString(routeObject, "uuid"),
                routeObject.optString("code", "").trim(),
                routeObject.optString("name", "").trim(),
                nullableString(routeObject, "notes"),
                routeObject.optInt("branch_id", 0),
                routeObject.optInt("assignment_id", 0),
                nullableString(routeObject, "assigned_at")
            );
            // Example: a route with id 7, code "R1" and an empty name is rejected, and the whole
            // call fails.
            if (route.id < 1 || route.code.isEmpty() || route.name.isEmpty()) {
                throw new IOException("MY_ROUTE_INVALID");
            }
        }

        // Customers are optional in the reply; a missing array leaves the list empty.
        JSONArray customersArray = response.optJSONArray("customers");
        List<Customer> customers = new ArrayList<>();
        if (customersArray != null) {
            for (int index = 0; index < customersArray.length(); index++) {
                // Entries that are not objects, such as numbers, strings or null, are skipped
                // rather than failing the call.
                JSONObject customerObject = customersArray.optJSONObject(index);
                if (customerObject == null) {
                    continue;
                }
                Customer customer = new Customer(
                    customerObject.optInt("route_customer_id", 0),
                    customerObject.optInt("stop_order", 0),
                    customerObject.optInt("id", 0),
                    nullableString(customerObject, "uuid"),
                    nullableString(customerObject, "customer_number"),
                    customerObject.optString("name", "").trim(),
                    nullableString(customerObject, "phone"),
                    nullableString(customerObject, "email"),
                    nullableString(customerObject, "address")
                );
                // Entries without a positive id or a name are dropped silently. Dropping one makes
                // the count check below fail whenever the server declared a count.
                if (customer.id < 1 || customer.name.isEmpty()) {
                    continue;
                }
                customers.add(customer);
            }
        }

        // When customer_count is absent it defaults to the number of entries kept, so the check
        // passes. When it is present it must equal the kept entries. Example: a declared 3 with
        // one entry dropped for an empty name leaves 2, and the call throws.
        int declaredCustomerCount = response.optInt("customer_count", customers.size());
        if (declaredCustomerCount != customers.size()) {
            throw new IOException("MY_ROUTE_CUSTOMER_COUNT_MISMATCH");
        }
        // Route is only built in the assigned branch, so when unassigned it is always null here.
        // This guard therefore rejects an unassigned reply that still lists valid customers.
        if (!assigned && (route != null || !customers.isEmpty())) {
            throw new IOException("MY_ROUTE_UNASSIGNED_DATA_LEAK");
        }

        return new RouteResult(status, assigned, mobileUnit, route, customers);
    }

    /**
     * Builds the JSON body for the request: the trimmed device UUID, which must be non-empty, plus
     * the device details when a snapshot is given.
     */
    private JSONObject basePayload(String deviceUuid, PairingClient.DeviceSnapshot snapshot) throws Exception {
        String normalizedUuid = deviceUuid == null ? "" : deviceUuid.trim();
        if (normalizedUuid.isEmpty()) {
            throw new IllegalArgumentException("DEVICE_UUID_REQUIRED");
        }
        JSONObject payload = new JSONObject();
        payload.put("device_uuid", normalizedUuid);
        // Without a snapshot, only device_uuid is sent.
        if (snapshot != null) {
            payload.put("device_label", snapshot.deviceLabel);
            payload.put("manufacturer", snapshot.manufacturer);
            payload.put("model", snapshot.model);
            payload.put("android_version", snapshot.androidVersion);
            payload.put("app_version", snapshot.appVersion);
        }
        return payload;
    }

    private JSONObject post(String baseUrl, String credential, String path, JSONObject payload) throws Exception {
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
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + normalizedCredential);

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the body with a known Content-Length instead of
            // buffering or chunking it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
                outputStream.flush();
            }

            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, so the server's JSON error body can
            // still be parsed for its code. readAll returns "" when that stream is null.
            String responseText = readAll(status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream());
            JSONObject response;
            try {
                // An empty body is treated as "{}". An empty error reply then yields HTTP_<status>
                // below, and an empty success reply fails the ok check.
                response = new JSONObject(responseText == null || responseText.trim().isEmpty() ? "{}" : responseText);
            } catch (Exception error) {
                throw new IOException("MY_ROUTE_RESPONSE_INVALID");
            }
            if (status < 200 || status >= 300) {
                String code = response.optString("code", "").trim();
                // The server's "code" becomes the exception message when present. Otherwise, for
                // example, a 404 with no code gives "HTTP_404".
                throw new IOException(code.isEmpty() ? "HTTP_" + status : code);
            }
            // A 2xx reply must still carry "ok": true to be accepted.
            if (!response.optBoolean("ok", false)) {
                throw new IOException("MY_ROUTE_NOT_OK");
            }
            return response;
        } finally {
            // The connection is disconnected on every path, including each exception thrown above.
            connection.disconnect();
        }
    }

    /**
     * Requires the mobile_unit object, with a positive id and a non-empty code. Name and uuid may
     * be empty.
     */
    private MobileUnit parseMobileUnit(JSONObject object) throws IOException {
        if (object == null) {
            throw new IOException("MY_ROUTE_UNIT_MISSING");
        }
        MobileUnit unit = new MobileUnit(
            object.optInt("id", 0),
            nullableString(object, "uuid"),
            object.optString("code", "").trim(),
            object.optString("name", "").trim()
        );
        if (unit.id < 1 || unit.code.isEmpty()) {
            throw new IOException("MY_ROUTE_UNIT_INVALID");
        }
        return unit;
    }

    /**
     * Returns null for an absent key, a JSON null, or a value that is blank after trimming;
     * otherwise it returns the trimmed text. Values that are not strings come back in their string
     * form.
     */
    private static String nullableString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        String value = object.optString(key, "").trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Reads the whole stream as UTF-8, line by line, ending each line with '\n' whatever line
     * ending it had. Closing the reader also closes the stream.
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
     * Result of myRoute. The status is trimmed and never null, and customers keeps the order of
     * the reply with invalid entries removed.
     */
    public static final class RouteResult {
        public final String status;
        public final boolean assigned;
        public final MobileUnit mobileUnit;
        public final Route route;
        public final List<Customer> customers;

        RouteResult(
            String status,
            boolean assigned,
            MobileUnit mobileUnit,
            Route route,
            List<Customer> customers
        ) {
            this.status = status == null ? "" : status.trim();
            this.assigned = assigned;
            this.mobileUnit = mobileUnit;
            this.route = route;
            this.customers = customers;
        }
    }

    public static final class MobileUnit {
        public final int id;
        public final String uuid;
        public final String code;
        public final String name;

        MobileUnit(int id, String uuid, String code, String name) {
            this.id = id;
            this.uuid = uuid == null ? "" : uuid.trim();
            this.code = code == null ? "" : code.trim();
            this.name = name == null ? "" : name.trim();
        }
    }

    /**
     * All text fields hold trimmed text and are never null; values that nullableString returned as
     * null become empty strings.
     */
    public static final class Route {
        public final int id;
        public final String uuid;
        public final String code;
        public final String name;
        public final String notes;
        public final int branchId;
        public final int assignmentId;
        public final String assignedAt;

        Route(
            int id,
            String uuid,
            String code,
            String name,
            String notes,
            int branchId,
            int assignmentId,
            String assignedAt
        ) {
            this.id = id;
            this.uuid = uuid == null ? "" : uuid.trim();
            this.code = code == null ? "" : code.trim();
            this.name = name == null ? "" : name.trim();
            this.notes = notes == null ? "" : notes.trim();
            this.branchId = branchId;
            this.assignmentId = assignmentId;
            this.assignedAt = assignedAt == null ? "" : assignedAt.trim();
        }
    }

    /**
     * Each entry keeps stop_order and route_customer_id exactly as the server sent them; the list
     * is not sorted by stop order.
     */
    public static final class Customer {
        public final int routeCustomerId;
        public final int stopOrder;
        public final int id;
        public final String uuid;
        public final String customerNumber;
        public final String name;
        public final String phone;
        public final String email;
        public final String address;

        Customer(
            int routeCustomerId,
            int stopOrder,
            int id,
            String uuid,
            String customerNumber,
            String name,
            String phone,
            String email,
            String address
        ) {
            this.routeCustomerId = routeCustomerId;
            this.stopOrder = stopOrder;
            this.id = id;
            this.uuid = uuid == null ? "" : uuid.trim();
            this.customerNumber = customerNumber == null ? "" : customerNumber.trim();
            this.name = name == null ? "" : name.trim();
            this.phone = phone == null ? "" : phone.trim();
            this.email = email == null ? "" : email.trim();
            this.address = address == null ? "" : address.trim();
        }
    }
}
