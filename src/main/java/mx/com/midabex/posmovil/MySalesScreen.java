/*
 * Builds the "Mis ventas" screen in code and fills it with the device's recent sales history.
 * `show` creates a `Controller` that lays out a header, a status line, a refresh button, a card
 * list and a home button, then starts the first load. `loadHistory` reads the credential and base
 * URL from `SecureStore` on a single worker thread and calls `SalesApiClient.history`. It posts
 * either `renderHistory` or an error message back to the UI thread. The `busy` flag and the
 * disabled refresh button keep a second load from starting while one is in flight.
 */
package mx.com.midabex.posmovil;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MySalesScreen {

    private MySalesScreen() {}

    /**
     * Each call builds a fresh `Controller`, and with it a new worker executor, so no state
     * carries over from earlier visits to this screen.
     */
    public static void show(MainActivity activity, SecureStore secureStore, String deviceUuid, ApiClient.ContextResult context, String businessName) {
        new Controller(activity, secureStore, deviceUuid, context, businessName).show();
    }

    private static final class Controller {

        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        /**
         * With one worker thread, history requests run one at a time in submission order. The home
         * button shuts it down when the user leaves the screen.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * `salesContainer`, `stateText` and `refreshButton` are assigned in `show()`, and
         * `loadHistory` and `renderHistory` write to them, so `show()` must run before any load.
         */
        private LinearLayout salesContainer;
        private TextView stateText;
        private Button refreshButton;
        /**
         * `busy` is only read and written on the UI thread: in `loadHistory`, which runs from
         * `show()` or a click, and inside the `runOnUiThread` callbacks.
         */
        private boolean busy = false;

        Controller(MainActivity activity, SecureStore secureStore, String deviceUuid, ApiClient.ContextResult context, String businessName) {
            this.activity = activity;
            this.secureStore = secureStore;
            this.deviceUuid = deviceUuid;
            this.context = context;
            // Stored trimmed and never null, so `show()` can hide the subtitle with a plain
            // `isEmpty()` check and `HomeScreen` receives the cleaned value.
            this.businessName = businessName == null ? "" : businessName.trim();
        }

        void show() {
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Color.parseColor("#F5F7FA"));

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(20), dp(28), dp(20), dp(36));
            scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            root.addView(text("MIS VENTAS", 28, true, "#102A43"), matchWrap());
            if (!businessName.isEmpty()) {
                root.addView(text(businessName, 15, false, "#627D98"), matchWrapTop(4));
            }

            // The unit line joins code and name, e.g. code "U1" and name "Ruta Norte" give "U1 ·
            // Ruta Norte". With only one present, that one is shown; with neither, the row is
            // omitted.
            String unit = context.mobileUnitCode == null ? "" : context.mobileUnitCode.trim();
            if (context.mobileUnitName != null && !context.mobileUnitName.trim().isEmpty()) {
                unit = unit.isEmpty() ? context.mobileUnitName.trim() : unit + " · " + context.mobileUnitName.trim();
            }
            if (!unit.isEmpty()) {
                root.addView(text(unit, 15, true, "#334E68"), matchWrapTop(14));
            }

            stateText = text("Consultando historial...", 14, false, "#627D98");
            root.addView(stateText, matchWrapTop(18));

            refreshButton = button("ACTUALIZAR", "#155EEF");
            refreshButton.setOnClickListener(view -> loadHistory());
            root.addView(refreshButton, matchHeightTop(52, 14));

            salesContainer = new LinearLayout(activity);
            salesContainer.setOrientation(LinearLayout.VERTICAL);
            root.addView(salesContainer, matchWrapTop(8));

            Button homeButton = button("VOLVER A INICIO", "#627D98");
            homeButton.setOnClickListener(view -> {
                // `shutdownNow` stops the worker so no further history loads run once the user has
                // left this screen.
                executor.shutdownNow();
                HomeScreen.show(activity, secureStore, deviceUuid, context, businessName);
            });
            root.addView(homeButton, matchHeightTop(52, 18));

            activity.setContentView(scroll);
            // The first load starts only after the views exist and are on screen, because
            // `loadHistory` immediately updates `stateText` and `refreshButton`.
            loadHistory();
        }

        private void loadHistory() {
            // Ignores re-entry while a request is running; the refresh button is also disabled
            // until the result or error has been handled.
            if (busy) return;
            busy = true;
            refreshButton.setEnabled(false);
            stateText.setText("Consultando historial...");
            executor.execute(() -> {
                try {
                    // The credential and base URL are read fresh on each load, so values stored by
                    // a later pairing are used on the next refresh.
                    String credential = secureStore.getString("credential");
                    String baseUrl = secureStore.getString("base_url");
                    SalesApiClient client = new SalesApiClient();
                    List<SalesApiClient.HistorySale> history = client.history(baseUrl, credential, deviceUuid, snapshot(), 50);
                    // View updates are posted to the UI thread. `busy` is cleared there too, so
                    // the guard and the button state change together.
                    activity.runOnUiThread(() -> {
                        busy = false;
                        refreshButton.setEnabled(true);
                        renderHistory(history);
                    });
                } catch (Exception e) {
                    // The raw exception message is turned into a user-facing text on the worker.
                    // The old cards are then removed so a stale list is not shown under an error.
                    String message = safeError(e.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        refreshButton.setEnabled(true);
                        salesContainer.removeAllViews();
                        stateText.setText(message);
                    });
                }
            });
        }

        private void renderHistory(List<SalesApiClient.HistorySale> history) {
            salesContainer.removeAllViews();
            if (history == null || history.isEmpty()) {
                stateText.setText("No hay ventas registradas para esta caja.");
                return;
            }

            // Chooses singular or plural wording, e.g. 1 gives "1 operación encontrada" and 3
            // gives "3 operaciones encontradas".
            stateText.setText(history.size() + (history.size() == 1 ? " operación encontrada" : " operaciones encontradas"));
            for (SalesApiClient.HistorySale sale : history) {
                salesContainer.addView(saleCard(sale), matchWrapTop(10));
            }
        }

        private LinearLayout saleCard(SalesApiClient.HistorySale sale) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.setBackground(panelBackground("#FFFFFF", "#D9E2EC", 14));

            // Falls back to the numeric id when there is no sale number, e.g. id 42 gives "Venta
            // #42".
            String title = sale.saleNumber.isEmpty() ? "Venta #" + sale.id : sale.saleNumber;
            card.addView(text(title, 18, true, "#102A43"), matchWrap());
            card.addView(text(statusLabel(sale.status), 13, true, statusColor(sale.status)), matchWrapTop(6));
            String displayedMoment = saleMoment(sale);
            if (!displayedMoment.isEmpty()) {
                card.addView(text(displayedMoment, 13, false, "#627D98"), matchWrapTop(5));
            }
            String location = locationLabel(sale);
            if (!location.isEmpty()) {
                card.addView(text(location, 13, false, "#486581"), matchWrapTop(5));
            }
            String paymentMethod = paymentLabel(sale.paymentMethod);
            if (!paymentMethod.isEmpty()) {
                card.addView(text("Pago: " + paymentMethod, 13, false, "#486581"), matchWrapTop(5));
            }
            card.addView(text("Unidades: " + quantity(sale.units), 13, false, "#486581"), matchWrapTop(5));
            card.addView(text("Total: $" + money(sale.total), 19, true, "#155EEF"), matchWrapTop(8));
            return card;
        }

        /**
         * Examples: branch "Centro" and register "Caja 2" give "Centro · Caja 2"; only "Centro"
         * gives "Centro"; neither gives "", and the caller then skips the row.
         */
        private String locationLabel(SalesApiClient.HistorySale sale) {
            String branch = sale.branchName == null ? "" : sale.branchName.trim();
            String register = sale.registerName == null ? "" : sale.registerName.trim();
            if (!branch.isEmpty() && !register.isEmpty()) return branch + " · " + register;
            if (!branch.isEmpty()) return branch;
            return register;
        }

        /**
         * Priority is completion time, then cancellation time, then opening time. If all are empty
         * the result is "" and the card shows no time row.
         */
        private String saleMoment(SalesApiClient.HistorySale sale) {
            if (!sale.completedAt.isEmpty()) return sale.completedAt;
            if (!sale.cancelledAt.isEmpty()) return sale.cancelledAt;
            return sale.openedAt;
        }

        /**
         * Known statuses are translated. Any other value is shown trimmed and upper-cased, e.g. "
         * pending " gives "PENDING"; null or blank gives "SIN ESTADO".
         */
        private String statusLabel(String status) {
            String normalized = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);
            if ("COMPLETED".equals(normalized)) return "COMPLETADA";
            if ("CANCELLED".equals(normalized)) return "CANCELADA";
            return normalized.isEmpty() ? "SIN ESTADO" : normalized;
        }

        /**
         * Uses the same normalization as `statusLabel`, so each translated label gets its own
         * color and every other status gets the neutral grey-blue.
         */
        private String statusColor(String status) {
            String normalized = status == null ? "" : status.trim().toUpperCase(Locale.ROOT);
            if ("COMPLETED".equals(normalized)) return "#087B67";
            if ("CANCELLED".equals(normalized)) return "#C62828";
            return "#627D98";
        }

        /**
         * Unknown methods pass through upper-cased. A null or blank method yields "", which makes
         * `saleCard` leave out the "Pago:" row.
         */
        private String paymentLabel(String paymentMethod) {
            String normalized = paymentMethod == null ? "" : paymentMethod.trim().toUpperCase(Locale.ROOT);
            switch (normalized) {
                case "CASH": return "EFECTIVO";
                case "CARD": return "TARJETA";
                case "TRANSFER": return "TRANSFERENCIA";
                case "CREDIT": return "CRÉDITO";
                default: return normalized;
            }
        }

        /**
         * Built per request on the worker thread. The label is the model prefixed with the app's
         * display text, and the same snapshot type is what `PairingClient` sends when pairing.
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
         * Returns "1.0" when the package lookup throws or when `versionName` is null or blank.
         */
        private String appVersion() {
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                return info.versionName == null || info.versionName.trim().isEmpty() ? "1.0" : info.versionName.trim();
            } catch (Exception ignored) {
                return "1.0";
            }
        }

        /**
         * Checks run in order and the first substring match wins, e.g.
         * "PAIRING_FAILED_TOKEN_INVALID" maps to the device-binding message even if it also
         * contains "MISMATCH". A null message or one with no known code gets the generic text.
         */
        private String safeError(String raw) {
            String code = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
            if (code.contains("TOKEN_INVALID") || code.contains("TOKEN_REQUIRED")) return "La vinculación del dispositivo ya no es válida.";
            if (code.contains("MOBILE_UNIT_INACTIVE")) return "La unidad móvil está inactiva.";
            if (code.contains("MODULE_DISABLED")) return "Las ventas móviles no están habilitadas.";
            if (code.contains("MISMATCH")) return "El contexto actual de la caja ya no coincide.";
            if (code.contains("SALES_HISTORY_MISSING")) return "El servidor no devolvió el historial esperado.";
            return "No fue posible consultar las ventas.";
        }

        /**
         * Rounds to two decimals half-up, e.g. "12.345" gives "12.35". Blank input gives "0.00",
         * and unparsable input is also shown as "0.00".
         */
        private String money(String raw) {
            try {
                BigDecimal value = new BigDecimal(raw == null || raw.trim().isEmpty() ? "0" : raw.trim());
                return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
            } catch (Exception ignored) {
                return "0.00";
            }
        }

        /**
         * Drops trailing zeros, e.g. "3.000" gives "3" and "1.500" gives "1.5". `toPlainString`
         * keeps "100" from showing as "1E+2" after stripping. Blank or unparsable input gives "0".
         */
        private String quantity(String raw) {
            try {
                BigDecimal value = new BigDecimal(raw == null || raw.trim().isEmpty() ? "0" : raw.trim());
                return value.stripTrailingZeros().toPlainString();
            } catch (Exception ignored) {
                return "0";
            }
        }

        private Button button(String value, String color) {
            Button button = new Button(activity);
            button.setText(value);
            button.setTextSize(14);
            button.setAllCaps(false);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTextColor(Color.WHITE);
            // Fill and stroke are the same color, so the 1 dp border blends into the button.
            button.setBackground(panelBackground(color, color, 12));
            return button;
        }

        private TextView text(String value, float size, boolean bold, String color) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(Color.parseColor(color));
            if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
            return view;
        }

        /**
         * Only adds a 1 dp stroke when a non-blank stroke color is given; the corner radius is
         * converted from dp to pixels.
         */
        private GradientDrawable panelBackground(String fill, String stroke, int radiusDp) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(fill));
            drawable.setCornerRadius(dp(radiusDp));
            if (stroke != null && !stroke.trim().isEmpty()) {
                drawable.setStroke(dp(1), Color.parseColor(stroke));
            }
            return drawable;
        }

        private LinearLayout.LayoutParams matchWrap() {
            return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        private LinearLayout.LayoutParams matchWrapTop(int topDp) {
            LinearLayout.LayoutParams params = matchWrap();
            params.topMargin = dp(topDp);
            return params;
        }

        /**
         * Used for buttons, which get a fixed pixel height instead of wrapping their content.
         */
        private LinearLayout.LayoutParams matchHeightTop(int heightDp, int topDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp));
            params.topMargin = dp(topDp);
            return params;
        }

        /**
         * Converts dp to pixels with the screen density and rounds to the nearest pixel, e.g. 20
         * dp at density 2.75 gives 55 px.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
