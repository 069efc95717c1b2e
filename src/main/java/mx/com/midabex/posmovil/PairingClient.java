/*
 * Pairs the device with the backend. It posts a six-digit code and device details as JSON over
 * HTTPS, then checks the reply and returns the credential and API base URL. `DeviceSnapshot` trims
 * and defaults the device fields, and `pair` reads them into the request body. `pair` rejects
 * malformed input before opening any connection and reports every failure as an exception whose
 * message is an upper-case code. It blocks on network I/O, which Android does not allow on the
 * main thread.
 */
package mx.com.midabex.posmovil;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingClient {

    private static final String PAIR_URL =
            "https://pos.tienda-movil.example/mobile-device/v1/pair";
    /**
     * Connect timeout is 12 s and read timeout is 15 s; when either is exceeded, `pair` fails with
     * an I/O exception.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Fields are package-private and never null, so `pair` can put them into the JSON payload
     * without checks.
     */
    public static final class DeviceSnapshot {
        final String deviceLabel;
        final String manufacturer;
        final String model;
        final String androidVersion;
        final String appVersion;

        public DeviceSnapshot(String deviceLabel, String manufacturer, String model, String androidVersion, String appVersion) {
            this.deviceLabel = safe(deviceLabel);
            this.manufacturer = safe(manufacturer);
            this.model = safe(model);
            this.androidVersion = safe(androidVersion);
            this.appVersion = safe(appVersion);
        }

        private static String safe(String value) {
            return value == null ? "" : value.trim();
        }
    }

    public static final class Result {
        public final String credential;
        public final String deviceUuid;
        public final String tenantSlug;
        public final String baseUrl;
        public final String businessName;
        public final int mobileUnitId;
        public final String mobileUnitUuid;

        Result(String credential, String deviceUuid, String tenantSlug, String baseUrl, String businessName, int mobileUnitId, String mobileUnitUuid) {
            this.credential = credential;
            this.deviceUuid = deviceUuid;
            this.tenantSlug = tenantSlug;
            this.baseUrl = baseUrl;
            this.businessName = businessName;
            this.mobileUnitId = mobileUnitId;
            this.mobileUnitUuid = mobileUnitUuid;
        }
    }

    /**
     * Errors: `IllegalArgumentException` for a bad code or UUID, and `IOException` with codes such
     * as "PAIRING_FAILED_<code>" for server or response problems.
     */
    public Result pair(String pairCode, String deviceUuid, DeviceSnapshot snapshot) throws Exception {
        String code = pairCode == null ? "" : pairCode.trim();
        // After trimming, the code must be exactly six ASCII digits, e.g. " 012345 " passes and
        // "12345" fails.
        if (!code.matches("^[0-9]{6}$")) {
            throw new IllegalArgumentException("PAIR_CODE_MUST_BE_6_DIGITS");
        }
        // The UUID is not trimmed. It must be in 8-4-4-4-12 hex form with version digit 1–5 and
        // variant digit 8, 9, a or b.
        if (deviceUuid == null || !deviceUuid.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")) {
            throw new IllegalArgumentException("DEVICE_UUID_INVALID");
        }

        JSONObject payload = new JSONObject();
        payload.put("code", code);
        payload.put("device_uuid", deviceUuid);
        payload.put("device_label", snapshot.deviceLabel);
        payload.put("manufacturer", snapshot.manufacturer);
        payload.put("model", snapshot.model);
        payload.put("android_version", snapshot.androidVersion);
        payload.put("app_version", snapshot.appVersion);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(PAIR_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply takes the non-2xx error path below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can exceed the character count when labels
            // contain accented letters.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
                output.flush();
            }

            int statusCode = connection.getResponseCode();
            // Non-2xx replies are read from the error stream; if that stream is null, `readAll`
            // returns "".
            InputStream stream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseBody = readAll(stream);
            JSONObject response;
            try {
                // An empty body is parsed as "{}" so the error path can still build a code, e.g.
                // 404 with no body gives "PAIRING_FAILED_HTTP_404".
                response = new JSONObject(responseBody == null || responseBody.trim().isEmpty() ? "{}" : responseBody);
            } catch (JSONException e) {
                throw new IOException("PAIR_RESPONSE_INVALID_JSON_" + statusCode, e);
            }

            if (statusCode < 200 || statusCode >= 300) {
                String errorCode = response.optString("code", "HTTP_" + statusCode);
                throw new IOException("PAIRING_FAILED_" + errorCode);
            }

            String credential = response.optString("credential", "").trim();
            // The credential must be exactly 43 characters from letters, digits, '_' and '-';
            // anything else is rejected.
            if (!credential.matches("^[A-Za-z0-9_-]{43}$")) {
                throw new IOException("PAIR_RESPONSE_CREDENTIAL_INVALID");
            }

            String returnedDevice = response.optString("device_uuid", "").trim();
            // The comparison ignores case, and the `Result` carries the UUID as the server
            // returned it.
            if (!deviceUuid.equalsIgnoreCase(returnedDevice)) {
                throw new IOException("PAIR_RESPONSE_DEVICE_MISMATCH");
            }

            String tenantSlug = response.optString("tenant_slug", "").trim();
            String baseUrl = response.optString("base_url", "").trim();
            // Without an explicit base URL, derive it from the tenant slug
            if (baseUrl.isEmpty() && !tenantSlug.isEmpty()) {
                // `Uri.encode` percent-escapes the slug so characters such as '/' or spaces stay
                // inside one path segment.
                baseUrl = "https://pos.tienda-movil.example/pos/"
                        + Uri.encode(tenantSlug)
                        + "/mobile-device/v1";
            }
            if (baseUrl.isEmpty()) {
                throw new IOException("PAIR_RESPONSE_BASE_URL_MISSING");
            }
            // Only https base URLs are accepted, whether they come from the server or from the
            // slug.
            if (!baseUrl.startsWith("https://")) {
                throw new IOException("PAIR_RESPONSE_INSECURE_BASE_URL");
            }

            // Optional fields default to "" and `mobile_unit_id` to 0 when absent from the reply.
            return new Result(
                    credential,
                    returnedDevice,
                    tenantSlug,
                    baseUrl,
                    response.optString("business_name", "").trim(),
                    response.optInt("mobile_unit_id", 0),
                    response.optString("mobile_unit_uuid", "").trim()
            );
        } finally {
            // Runs on success and on every exception thrown after the connection is opened.
            connection.disconnect();
        }
    }

    /**
     * Lines are joined without separators, which is harmless for JSON. A null stream yields "".
     */
    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }
}
