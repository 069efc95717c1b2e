/*
 * Sends one authenticated POST to the `/context` endpoint and turns the JSON reply into an
 * immutable `ContextResult`. `context` first checks the base URL, credential and device UUID. It
 * then builds the request body from the device snapshot, writes it over HTTPS and reads the reply
 * from the success or the error stream. Finally it checks the status, the `ok` flag and six
 * required sub-objects. Every failure comes out as an exception whose message is a short code
 * string. No state is shared between calls, so one instance can be reused.
 */
package mx.com.midabex.posmovil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * The connect timeout is shorter than the read timeout; both are in milliseconds and are set
     * on each connection.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Nothing goes over the network until all three string arguments pass their checks. A null
     * snapshot fails only after that, when the body is built.
     */
    public ContextResult context(
            final String baseUrlValue,
            final String credential,
            final String deviceUuid,
            final PairingClient.DeviceSnapshot snapshot
    ) throws Exception {
        // A null base URL becomes an empty string here, so it fails the prefix check with
        // `API_BASE_URL_INVALID` instead of throwing a NullPointerException.
        String baseUrl = Objects.toString(baseUrlValue, "").trim();
        if (!baseUrl.startsWith("https://")) {
            throw new IllegalArgumentException("API_BASE_URL_INVALID");
        }
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // The credential must be exactly 43 characters from letters, digits, underscore and
        // hyphen. A value of 42 or 44 characters is rejected.
        if (credential == null || !credential.matches("^[A-Za-z0-9_-]{43}$")) {
            throw new IllegalArgumentException("API_CREDENTIAL_INVALID");
        }
        // This checks only length and character set: 36 hex digits or hyphens in any order. It
        // does not check where the hyphens sit.
        if (deviceUuid == null || !deviceUuid.matches("^[0-9a-fA-F-]{36}$")) {
            throw new IllegalArgumentException("API_DEVICE_UUID_INVALID");
        }

        final var body = new JSONObject();
        body.put("device_uuid", deviceUuid);
        body.put("manufacturer", snapshot.manufacturer);
        body.put("model", snapshot.model);
        body.put("android_version", snapshot.androidVersion);
        body.put("app_version", snapshot.appVersion);

        final var url = new URL(baseUrl + "/context");
        final var connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // With redirects off, a 3xx reply reaches the error branch below and fails as
            // `CONTEXT_FAILED_<code>`.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + credential);

            final byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode has to be set before `getOutputStream`. It sends the exact byte
            // count, taken from the UTF-8 bytes and not the character count.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
                output.flush();
            }

            // `getResponseCode` is where the request is actually completed. Connection and timeout
            // errors surface here as IOExceptions.
            final int status = connection.getResponseCode();
            final var stream = (status >= 200 && status < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // `getErrorStream` can return null when there is no error body. `readAll` turns that
            // into an empty string, which is then parsed as `{}`.
            final String responseText = readAll(stream);
            final JSONObject response;
            try {
                // The JSON is parsed before the status is checked. A non-JSON error page therefore
                // fails as `CONTEXT_RESPONSE_INVALID_JSON`, not as `CONTEXT_FAILED_...`.
                response = new JSONObject(responseText == null || responseText.trim().isEmpty() ? "{}" : responseText);
            } catch (final JSONException e) {
                throw new IOException("CONTEXT_RESPONSE_INVALID_JSON", e);
            }

            if (status < 200 || status >= 300) {
                // The server's `code` field is used when present. For example, a 404 with an empty
                // body gives `CONTEXT_FAILED_HTTP_404`.
                final String code = response.optString("code", "HTTP_" + status);
                throw new IOException("CONTEXT_FAILED_" + code);
            }
            // A 2xx reply still fails unless `ok` is literally true. A missing flag counts as
            // false.
            if (!response.optBoolean("ok", false)) {
                throw new IOException("CONTEXT_RESPONSE_NOT_OK");
            }

            // Each of the six sub-objects must be present and be a JSON object. A missing one, or
            // one of another type, throws `CONTEXT_FIELD_MISSING_<key>` in this order.
            final JSONObject mobileUnit = requiredObject(response, "mobile_unit");
            final JSONObject branch = requiredObject(response, "branch");
            final JSONObject register = requiredObject(response, "register");
            final JSONObject cashier = requiredObject(response, "cashier");
            final JSONObject cash = requiredObject(response, "cash");
            final JSONObject capabilities = requiredObject(response, "capabilities");

            // Missing scalar fields fall back to 0, empty text or false. The one exception is
            // `require_open_shift`, which defaults to true. `shift_id` becomes null when it is
            // absent or JSON null, and 0 when it is present but not numeric.
            return new ContextResult(
                    mobileUnit.optInt("id", 0),
                    mobileUnit.optString("uuid", ""),
                    mobileUnit.optString("code", ""),
                    mobileUnit.optString("name", ""),
                    branch.optInt("id", 0),
                    branch.optString("code", ""),
                    branch.optString("name", ""),
                    register.optInt("id", 0),
                    register.optString("code", ""),
                    register.optString("name", ""),
                    cashier.optInt("id", 0),
                    cashier.optString("username", ""),
                    cashier.optString("full_name", ""),
                    cash.optBoolean("require_open_shift", true),
                    cash.optBoolean("shift_open", false),
                    cash.optBoolean("shift_matches_unit", false),
                    cash.optBoolean("register_available", false),
                    cash.optBoolean("occupied_by_other_user", false),
                    cash.isNull("shift_id") ? null : cash.optInt("shift_id", 0),
                    capabilities.optBoolean("sales", false),
                    capabilities.optBoolean("checkout", false)
            );
        } finally {
            // Runs on every path, including the exceptions thrown above, so the connection is
            // released whatever the outcome.
            connection.disconnect();
        }
    }

    /**
     * `optJSONObject` returns null for both an absent key and a non-object value, so both cases
     * give the same error.
     */
    private static JSONObject requiredObject(final JSONObject root, final String key) throws IOException {
        final JSONObject value = root.optJSONObject(key);
        if (value == null) {
            throw new IOException("CONTEXT_FIELD_MISSING_" + key);
        }
        return value;
    }

    /**
     * Lines are joined without their terminators. This is harmless for JSON, because the parser
     * ignores whitespace between tokens.
     */
    private static String readAll(final InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        final var builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Holds the parsed reply. Every text field is trimmed and never null, and `shiftId` is the
     * only field that can be null.
     */
    public static final class ContextResult {
        public final int mobileUnitId;
        public final String mobileUnitUuid;
        public final String mobileUnitCode;
        public final String mobileUnitName;
        public final int branchId;
        public final String branchCode;
        public final String branchName;
        public final int registerId;
        public final String registerCode;
        public final String registerName;
        public final int cashierId;
        public final String cashierUsername;
        public final String cashierFullName;
        public final boolean requireOpenShift;
        public final boolean shiftOpen;
        public final boolean shiftMatchesUnit;
        public final boolean registerAvailable;
        public final boolean occupiedByOtherUser;
        /**
         * Boxed so that "no shift" (null) stays distinct from a shift id of 0.
         */
        public final Integer shiftId;
        public final boolean salesEnabled;
        public final boolean checkoutEnabled;

        ContextResult(
                final int mobileUnitId,
                final String mobileUnitUuid,
                final String mobileUnitCode,
                final String mobileUnitName,
                final int branchId,
                final String branchCode,
                final String branchName,
                final int registerId,
                final String registerCode,
                final String registerName,
                final int cashierId,
                final String cashierUsername,
                final String cashierFullName,
                final boolean requireOpenShift,
                final boolean shiftOpen,
                final boolean shiftMatchesUnit,
                final boolean registerAvailable,
                final boolean occupiedByOtherUser,
                final Integer shiftId,
                final boolean salesEnabled,
                final boolean checkoutEnabled
        ) {
            this.mobileUnitId = mobileUnitId;
            this.mobileUnitUuid = safe(mobileUnitUuid);
            this.mobileUnitCode = safe(mobileUnitCode);
            this.mobileUnitName = safe(mobileUnitName);
            this.branchId = branchId;
            this.branchCode = safe(branchCode);
            this.branchName = safe(branchName);
            this.registerId = registerId;
            this.registerCode = safe(registerCode);
            this.registerName = safe(registerName);
            this.cashierId = cashierId;
            this.cashierUsername = safe(cashierUsername);
            this.cashierFullName = safe(cashierFullName);
            this.requireOpenShift = requireOpenShift;
            this.shiftOpen = shiftOpen;
            this.shiftMatchesUnit = shiftMatchesUnit;
            this.registerAvailable = registerAvailable;
            this.occupiedByOtherUser = occupiedByOtherUser;
            this.shiftId = shiftId;
            this.salesEnabled = salesEnabled;
            this.checkoutEnabled = checkoutEnabled;
        }

        /**
         * Maps null to an empty string and trims surrounding whitespace. For example, `"  R1 "`
         * becomes `"R1"`.
         */
        private static String safe(final String value) {
            return value == null ? "" : value.trim();
        }
    }
}
