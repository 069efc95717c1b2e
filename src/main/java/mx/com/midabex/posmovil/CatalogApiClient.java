/*
 * Sends a product search to the catalog endpoint over HTTPS and parses the reply into result
 * objects with final fields. Before any network call, search checks the format of the base URL,
 * credential and device UUID. It then posts the device snapshot, the query and the category,
 * always asking for page 1 with 48 items. Non-2xx statuses and an explicit ok:false become
 * IOException messages that start with CATALOG_. The product array is looked up under several
 * keys, first at the top level and then under data, and malformed entries are dropped without
 * failing the search. Category, CatalogResult and Product turn nulls into empty strings and clamp
 * numbers.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente HTTPS para buscar productos en el catálogo del negocio.
 */
public final class CatalogApiClient {
    /**
     * The connect timeout is 12 s and the read timeout 15 s; the read limit applies to each
     * blocking read, not to the whole response.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    public CatalogResult search(
            String baseUrl,
            String credential,
            String deviceUuid,
            PairingClient.DeviceSnapshot snapshot,
            String query
    ) throws Exception {
        // Sends category 0, the lowest value the other overload accepts; the parser also uses 0
        // when selected_category_id is null.
        return search(baseUrl, credential, deviceUuid, snapshot, query, 0);
    }

    public CatalogResult search(
            String baseUrl,
            String credential,
            String deviceUuid,
            PairingClient.DeviceSnapshot snapshot,
            String query,
            int categoryId
    ) throws Exception {
        String normalizedBase = baseUrl == null ? "" : baseUrl.trim();
        if (!normalizedBase.startsWith("https://")) {
            throw new IllegalArgumentException("API_BASE_URL_INVALID");
        }
        while (normalizedBase.endsWith("/")) {
            normalizedBase = normalizedBase.substring(0, normalizedBase.length() - 1);
        }
        // The credential must be exactly 43 characters, each a letter, digit, underscore or
        // hyphen.
        if (credential == null || !credential.matches("^[A-Za-z0-9_-]{43}$")) {
            throw new IllegalArgumentException("API_CREDENTIAL_INVALID");
        }
        // This accepts any 36 hex digits or hyphens; hyphen positions are not checked.
        if (deviceUuid == null || !deviceUuid.matches("^[0-9a-fA-F-]{36}$")) {
            throw new IllegalArgumentException("API_DEVICE_UUID_INVALID");
        }
        String normalizedQuery = query == null ? "" : query.trim();
        // Negative ids are rejected and zero is allowed; a null query is sent as an empty string.
        if (categoryId < 0) {
            throw new IllegalArgumentException("CATALOG_CATEGORY_INVALID");
        }

        JSONObject body = new JSONObject();
        body.put("device_uuid", deviceUuid);
        // The snapshot must not be null, because its fields are read here directly.
        body.put("manufacturer", snapshot.manufacturer);
        body.put("model", snapshot.model);
        body.put("android_version", snapshot.androidVersion);
        body.put("app_version", snapshot.appVersion);
        body.put("query", normalizedQuery);
        body.put("category_id", categoryId);
        // Only the first page is requested; the total in the pagination block reports how many
        // matches exist beyond these 48.
        body.put("page", 1);
        body.put("per_page", 48);

        URL url = new URL(normalizedBase + "/catalog/search");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply takes the error path and becomes
            // "CATALOG_FAILED_HTTP_3xx" unless the body has a code.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + credential);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header and writes the body without
            // buffering it in full.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
                output.flush();
            }

            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; readAll turns
            // that into an empty string.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String raw = readAll(stream);
            JSONObject response;
            try {
                // An empty body parses as {}, so an empty 502 reply ends as
                // "CATALOG_FAILED_HTTP_502". The body is parsed before the status is checked, so a
                // non-JSON error page ends as CATALOG_RESPONSE_INVALID_JSON.
                response = new JSONObject(raw == null || raw.trim().isEmpty() ? "{}" : raw);
            } catch (JSONException e) {
                throw new IOException("CATALOG_RESPONSE_INVALID_JSON", e);
            }
            if (status < 200 || status >= 300) {
                String code = response.optString("code", "HTTP_" + status);
                throw new IOException("CATALOG_FAILED_" + code);
            }
            // A missing ok field counts as success; only an explicit false value fails.
            if (response.has("ok") && !response.optBoolean("ok", false)) {
                throw new IOException("CATALOG_RESPONSE_NOT_OK");
            }

            // Keys are tried in the order products, items, results, first at the top level and
            // then inside data; the first array found wins.
            JSONArray products = response.optJSONArray("products");
            if (products == null) products = response.optJSONArray("items");
            if (products == null) products = response.optJSONArray("results");
            JSONObject data = response.optJSONObject("data");
            if (products == null && data != null) {
                products = data.optJSONArray("products");
                if (products == null) products = data.optJSONArray("items");
                if (products == null) products = data.optJSONArray("results");
            }
            if (products == null) {
                throw new IOException("CATALOG_PRODUCTS_MISSING");
            }

            // Categories are read only from the top level, never from data; entries without a
            // positive id or a name are skipped.
            JSONArray categories = response.optJSONArray("categories");
            List<Category> parsedCategories = new ArrayList<>();
            if (categories != null) {
                for (int index = 0; index < categories.length(); index++) {
                    JSONObject object = categories.optJSONObject(index);
                    if (object == null) continue;
                    int id = object.optInt("id", 0);
                    String name = object.optString("name", "").trim();
                    if (id < 1 || name.isEmpty()) continue;
                    parsedCategories.add(new Category(id, name));
                }
            }
            // A JSON null or a missing key both give 0.
            int selectedCategoryId = response.isNull("selected_category_id")
                    ? 0
                    : response.optInt("selected_category_id", 0);

            JSONObject pagination = response.optJSONObject("pagination");
            // Without a pagination block, the total is the number of products received, and page
            // and pages are both 1.
            int total = pagination == null ? products.length() : pagination.optInt("total", products.length());
            int page = pagination == null ? 1 : pagination.optInt("page", 1);
            int pages = pagination == null ? 1 : pagination.optInt("pages", 1);

            List<Product> parsed = new ArrayList<>();
            for (int index = 0; index < products.length(); index++) {
                JSONObject object = products.optJSONObject(index);
                if (object == null) continue;
                int id = object.optInt("id", 0);
                String name = object.optString("name", "").trim();
                if (id <= 0 || name.isEmpty()) continue;
                // Inventory tracking is true only for 1, "1" or "true" in any case; for example, a
                // numeric 1.0 becomes "1.0" and counts as false.
                Object tracksValue = object.opt("track_inventory");
                String tracksText = tracksValue == null ? "" : String.valueOf(tracksValue);
                boolean tracksInventory = "1".equals(tracksText) || "true".equalsIgnoreCase(tracksText);
                parsed.add(new Product(
                        id,
                        name,
                        object.optString("sku", ""),
                        object.optString("unit_code", ""),
                        valueAsString(object, "sale_price", "0"),
                        tracksInventory,
                        nullableString(object, "primary_barcode"),
                        valueAsString(object, "stock_quantity", "0")
                ));
            }
            return new CatalogResult(
                    normalizedQuery,
                    selectedCategoryId,
                    parsedCategories,
                    parsed,
                    total,
                    page,
                    pages
            );
        } finally {
            // Runs on every path, including the validation and parsing exceptions thrown inside
            // the try.
            connection.disconnect();
        }
    }

    private static String valueAsString(JSONObject object, String key, String fallback) {
        // Missing keys and JSON null both give the fallback; any other value goes through
        // String.valueOf, so numbers keep their JSON formatting.
        if (!object.has(key) || object.isNull(key)) return fallback;
        Object value = object.opt(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static String nullableString(JSONObject object, String key) {
        // A missing key or JSON null gives an empty string; any other value is turned into text by
        // optString and trimmed.
        if (!object.has(key) || object.isNull(key)) return "";
        return object.optString(key, "").trim();
    }

    private static String readAll(InputStream stream) throws IOException {
        // A null stream reads as an empty body, which the caller then treats as {}.
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks; joining the lines without them leaves valid JSON intact,
            // because raw newlines may only appear between tokens.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    public static final class Category {
        public final int id;
        public final String name;

        Category(int id, String name) {
            this.id = id;
            // The name is trimmed again here, even though the parser already trims it.
            this.name = name == null ? "" : name.trim();
        }
    }

    public static final class CatalogResult {
        public final String query;
        public final int selectedCategoryId;
        public final List<Category> categories;
        public final List<Product> products;
        public final int total;
        public final int page;
        public final int pages;

        CatalogResult(
                String query,
                int selectedCategoryId,
                List<Category> categories,
                List<Product> products,
                int total,
                int page,
                int pages
        ) {
            // Clamping keeps the values usable: a negative total becomes 0, and a page or page
            // count of 0 becomes 1. Non-null lists are stored as given, not copied.
            this.query = query == null ? "" : query.trim();
            this.selectedCategoryId = Math.max(0, selectedCategoryId);
            this.categories = categories == null ? new ArrayList<>() : categories;
            this.products = products == null ? new ArrayList<>() : products;
            this.total = Math.max(0, total);
            this.page = Math.max(1, page);
            this.pages = Math.max(1, pages);
        }
    }

    public static final class Product {
        public final int id;
        public final String name;
        public final String sku;
        public final String unitCode;
        public final String salePrice;
        public final boolean tracksInventory;
        public final String primaryBarcode;
        public final String stockQuantity;

        Product(
                int id,
                String name,
                String sku,
                String unitCode,
                String salePrice,
                boolean tracksInventory,
                String primaryBarcode,
                String stockQuantity
        ) {
            this.id = id;
            this.name = safe(name);
            this.sku = safe(sku);
            this.unitCode = safe(unitCode);
            this.salePrice = safe(salePrice);
            this.tracksInventory = tracksInventory;
            this.primaryBarcode = safe(primaryBarcode);
            this.stockQuantity = safe(stockQuantity);
        }

        /**
         * Every string field goes through this, so a Product never holds null text.
         */
        private static String safe(String value) {
            return value == null ? "" : value.trim();
        }
    }
}
