/*
 * Builds the route screen for the paired mobile unit and fills it from the server. show() lays out
 * the views and calls load(). load() reads the stored base URL and credential on the UI thread,
 * then queries the route on one worker thread along with a description of this device. render() or
 * renderError() then updates the views back on the UI thread. Each customer gets a card whose
 * VISITAR button opens the visit screen for that customer. The sales, visit and home buttons each
 * stop the worker before switching screens.
 */
package mx.com.midabex.posmovil;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MyRouteScreen {
    private MyRouteScreen() {}

    public static void show(
            MainActivity activity,
            SecureStore secureStore,
            String deviceUuid,
            ApiClient.ContextResult context,
            String businessName
    ) {
        new Controller(activity, secureStore, deviceUuid, context, businessName).show();
    }

    /**
     * Holds the views and loading state for one displayed instance of the route screen.
     */
    private static final class Controller {
        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        /**
         * A single worker thread, so successive route requests run one after another.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private TextView stateText;
        private TextView routeText;
        private TextView countText;
        private LinearLayout customersContainer;
        private Button refreshButton;
        private Button salesButton;
        /**
         * Set in load() and cleared by render() or renderError(). While it is set, further load()
         * calls return immediately and the refresh button is disabled.
         */
        private boolean loading = false;

        Controller(
                MainActivity activity,
                SecureStore secureStore,
                String deviceUuid,
                ApiClient.ContextResult context,
                String businessName
        ) {
            this.activity = activity;
            this.secureStore = secureStore;
            this.deviceUuid = deviceUuid;
            this.context = context;
            // Normalised to a non-null, trimmed value so the isEmpty() test in show() is safe.
            this.businessName = businessName == null ? "" : businessName.trim();
        }

        void show() {
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Color.parseColor("#F5F7FA"));

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(20), dp(28), dp(20), dp(36));
            scroll.addView(layout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            layout.addView(text("MI RUTA", 28, true, "#102A43"), matchWrap());
            if (!businessName.isEmpty())
                layout.addView(text(businessName, 15, false, "#627D98"), matchWrapTop(4));

            String unit = context.mobileUnitCode;
            if (context.mobileUnitName != null && !context.mobileUnitName.trim().isEmpty())
                unit += " · " + context.mobileUnitName.trim();
            layout.addView(text(unit, 16, true, "#334E68"), matchWrapTop(18));

            stateText = text("Consultando ruta...", 16, true, "#486581");
            layout.addView(stateText, matchWrapTop(24));
            routeText = text("", 18, true, "#102A43");
            layout.addView(routeText, matchWrapTop(10));
            countText = text("", 14, false, "#627D98");
            layout.addView(countText, matchWrapTop(6));

            customersContainer = new LinearLayout(activity);
            customersContainer.setOrientation(LinearLayout.VERTICAL);
            layout.addView(customersContainer, matchWrapTop(18));

            refreshButton = new Button(activity);
            refreshButton.setText("ACTUALIZAR RUTA");
            refreshButton.setAllCaps(false);
            refreshButton.setTypeface(Typeface.DEFAULT_BOLD);
            refreshButton.setOnClickListener(v -> load());
            layout.addView(refreshButton, matchHeightTop(54, 22));

            salesButton = new Button(activity);
            salesButton.setText("VENTAS");
            salesButton.setAllCaps(false);
            salesButton.setTypeface(Typeface.DEFAULT_BOLD);
            salesButton.setOnClickListener(v -> {
                executor.shutdownNow();
                CatalogScreen.show(activity, secureStore, deviceUuid, context, businessName);
            });
            layout.addView(salesButton, matchHeightTop(54, 10));

            Button home = new Button(activity);
            home.setText("VOLVER A INICIO");
            // A fixed content description that accessibility services or view lookups can match
            // independently of the visible label.
            home.setContentDescription("VOLVER_A_INICIO");
            home.setAllCaps(false);
            home.setTypeface(Typeface.DEFAULT_BOLD);
            home.setOnClickListener(v -> {
                executor.shutdownNow();
                HomeScreen.show(activity, secureStore, deviceUuid, context, businessName);
            });
            layout.addView(home, matchHeightTop(54, 10));
            activity.setContentView(scroll);
            // Called last because load() uses views that are only created above.
            load();
        }

        private void load() {
            if (loading) return;
            loading = true;
            refreshButton.setEnabled(false);
            stateText.setText("Consultando ruta...");
            routeText.setText("");
            countText.setText("");
            // Clears the previous route before the request, so stale customers are never shown
            // while waiting.
            customersContainer.removeAllViews();
            final String baseUrl;
            final String token;
            // The stored values are read on the UI thread. If either read throws, renderError()
            // runs directly without queuing anything, which also clears loading.
            try {
                token = secureStore.getString("credential");
                baseUrl = secureStore.getString("base_url");
            } catch (Exception error) {
                renderError();
                return;
            }
            executor.execute(() -> {
                try {
                    RouteApiClient.RouteResult result = new RouteApiClient()
                            .myRoute(baseUrl, token, deviceUuid, snapshot());
                    activity.runOnUiThread(() -> render(result));
                } catch (Exception error) {
                    // Every failure collapses to one generic message; the exception is not
                    // inspected.
                    activity.runOnUiThread(this::renderError);
                }
            });
        }

        private void render(RouteApiClient.RouteResult result) {
            loading = false;
            refreshButton.setEnabled(true);
            customersContainer.removeAllViews();
            // With no route assigned, the count shows zero and no cards are built.
            if (!result.assigned) {
                stateText.setText("Sin ruta asignada");
                routeText.setText("");
                countText.setText("Clientes: 0");
                return;
            }

            stateText.setText("Ruta activa");
            routeText.setText(result.route.code + " · " + result.route.name);
            // The count comes from the size of the customer list, not from a separate server
            // field.
            countText.setText("Clientes: " + result.customers.size());
            for (RouteApiClient.Customer customer : result.customers)
                customersContainer.addView(customerCard(customer), matchWrapTop(10));
        }

        /**
         * Builds one customer card. Customer number, address and phone are added only when
         * non-empty, and the stop order is shown exactly as received.
         */
        private LinearLayout customerCard(RouteApiClient.Customer customer) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(12));
            background.setStroke(dp(1), Color.parseColor("#D9E2EC"));
            card.setBackground(background);

            card.addView(text("PARADA " + customer.stopOrder, 12, true, "#486581"), matchWrap());
            card.addView(text(customer.name, 18, true, "#102A43"), matchWrapTop(5));
            if (!customer.customerNumber.isEmpty())
                card.addView(text(customer.customerNumber, 13, false, "#627D98"), matchWrapTop(3));
            if (!customer.address.isEmpty())
                card.addView(text(customer.address, 15, false, "#334E68"), matchWrapTop(10));
            if (!customer.phone.isEmpty())
                card.addView(text(customer.phone, 15, false, "#334E68"), matchWrapTop(6));

            Button visit = new Button(activity);
            visit.setText("VISITAR");
            visit.setAllCaps(false);
            visit.setTypeface(Typeface.DEFAULT_BOLD);
            visit.setOnClickListener(v -> {
                // The lambda captures this card's customer, so each button opens its own customer.
                executor.shutdownNow();
                VisitScreen.show(
                        activity,
                        secureStore,
                        deviceUuid,
                        context,
                        businessName,
                        customer
                );
            });
            card.addView(visit, matchHeightTop(50, 14));
            return card;
        }

        private void renderError() {
            loading = false;
            refreshButton.setEnabled(true);
            customersContainer.removeAllViews();
            stateText.setText("No fue posible consultar la ruta.");
            routeText.setText("");
            countText.setText("");
        }

        /**
         * Describes the device to the server; the display name joins a fixed prefix with the build
         * model, for example "POS Movil - " followed by the model string.
         */
        private PairingClient.DeviceSnapshot snapshot() {
            return new PairingClient.DeviceSnapshot(
                    "POS Movil - " + Build.MODEL,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    appVersion()
            );
        }

        /**
         * Returns the trimmed package version name. It falls back to "1.0" when the name is null
         * or blank, or when the lookup throws.
         */
        private String appVersion() {
            try {
                PackageInfo info = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                if (info.versionName != null && !info.versionName.trim().isEmpty())
                    return info.versionName.trim();
            } catch (Exception ignored) {}
            return "1.0";
        }

        private TextView text(String value, float size, boolean bold, String color) {
            TextView view = new TextView(activity);
            // A null value becomes empty text, so optional fields passed in directly don't throw.
            view.setText(value == null ? "" : value);
            view.setTextSize(size);
            view.setTextColor(Color.parseColor(color));
            view.setGravity(Gravity.START);
            if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
            return view;
        }

        private LinearLayout.LayoutParams matchWrap() {
            return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        private LinearLayout.LayoutParams matchWrapTop(int top) {
            LinearLayout.LayoutParams params = matchWrap();
            params.topMargin = dp(top);
            return params;
        }

        private LinearLayout.LayoutParams matchHeightTop(int height, int top) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(height));
            params.topMargin = dp(top);
            return params;
        }

        /**
         * Converts dp to pixels using the screen density. Example: at density 2.0, dp(54) gives
         * 108 pixels.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
