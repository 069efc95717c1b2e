/*
 * Builds the screen shown after pairing, which loads the device's operating context from the
 * server and shows it without displaying the stored credential. show() lays out the views and
 * starts load(). load() reads the stored credential, base URL and unit identity on a worker
 * thread, asks ApiClient for the context, and checks the returned unit id and UUID against the
 * stored ones. Back on the UI thread, render() fills the detail lines and, when a sale can
 * proceed, hands control to HomeScreen; failures become a fixed message through safeError(). The
 * loading flag and the refresh button are changed only on the UI thread and keep one request
 * running at a time.
 */
package mx.com.midabex.posmovil;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Pantalla postvinculación. Recupera el contexto operativo sin exponer secretos. */
public final class ContextScreen {

    private ContextScreen() {}

    /**
     * Each call creates a new Controller, so views and the loading flag are never shared between
     * two displays of the screen.
     */
    public static void show(
            MainActivity activity,
            SecureStore secureStore,
            String deviceUuid) {
        new Controller(activity, secureStore, deviceUuid).show();
    }

    /**
     * Holds the views that load() and render() update after creation; the view fields are assigned
     * in show(), so load() must not run before show() has built them.
     */
    private static final class Controller {
        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;

        private TextView statusText;
        private TextView businessText;
        private TextView unitText;
        private TextView branchText;
        private TextView registerText;
        private TextView cashierText;
        private TextView salesStateText;
        private Button refreshButton;

        /**
         * True while a context request is pending; it is read and written only on the UI thread,
         * so repeated taps on the refresh button start no second request.
         */
        private boolean loading = false;

        Controller(MainActivity activity, SecureStore secureStore, String deviceUuid) {
            this.activity = activity;
            this.secureStore = secureStore;
            this.deviceUuid = deviceUuid;
        }

        /**
         * Builds the whole layout in code, installs it as the activity content, then starts the
         * first load; load() comes last because it uses statusText and refreshButton.
         */
        void show() {
            ScrollView scrollView = new ScrollView(activity);
            scrollView.setFillViewport(true);
            scrollView.setBackgroundColor(Color.parseColor("#F5F7FA"));

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setPadding(dp(24), dp(40), dp(24), dp(32));
            // The scroll view takes a single child; with fill viewport on, short content is
            // stretched to the screen height and longer content scrolls.
            scrollView.addView(layout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

            TextView title = text("POS MÓVIL", 28f, true, "#102A43");
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(title, matchWrap());

            TextView subtitle = text("Comercial Ejemplo", 15f, false, "#627D98");
            subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(subtitle, matchWrapTop(8));

            statusText = text("Conectando al POS...", 16f, true, "#334E68");
            layout.addView(statusText, matchWrapTop(36));

            businessText = text("", 22f, true, "#102A43");
            layout.addView(businessText, matchWrapTop(24));

            unitText = detailText();
            branchText = detailText();
            registerText = detailText();
            cashierText = detailText();
            salesStateText = text("", 16f, true, "#102A43");

            layout.addView(unitText, matchWrapTop(20));
            layout.addView(branchText, matchWrapTop(12));
            layout.addView(registerText, matchWrapTop(12));
            layout.addView(cashierText, matchWrapTop(12));
            layout.addView(salesStateText, matchWrapTop(24));

            refreshButton = new Button(activity);
            refreshButton.setText("ACTUALIZAR ESTADO");
            // Refresh reuses load(), which ignores taps while a request is running.
            refreshButton.setOnClickListener(v -> load());
            layout.addView(refreshButton, matchHeightTop(52, 24));

            TextView deviceId = text("ID del dispositivo: " + deviceUuid, 11f, false, "#829AB1");
            // Selectable so the operator can copy the device UUID from the screen.
            deviceId.setTextIsSelectable(true);
            layout.addView(deviceId, matchWrapTop(28));

            activity.setContentView(scrollView);
            load();
        }

        /**
         * Starts one background fetch of the context and returns at once if a fetch is already
         * running. The button stays disabled until either the success path or the failure path
         * re-enables it on the UI thread.
         */
        private void load() {
            if (loading) {
                return;
            }
            loading = true;
            refreshButton.setEnabled(false);
            statusText.setText("Conectando al POS...");

            // A new single-thread executor per call; shutdown() in the task's finally block lets
            // the worker thread end once this one task returns.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // Stored values go to ApiClient as read, with no local checks; only the unit
                    // id and UUID are validated, after the response arrives.
                    String credential = secureStore.getString("credential");
                    String baseUrl = secureStore.getString("base_url");
                    String businessName = secureStore.getString("business_name");
                    String expectedMobileUnitId = secureStore.getString(
                            "mobile_unit_id");
                    String expectedMobileUnitUuid = secureStore.getString(
                            "mobile_unit_uuid");

                    // snapshot() runs here on the worker thread, so its package-manager lookup
                    // does not block the UI. Any exception from the request or from
                    // validateIdentity falls to the catch block.
                    ApiClient.ContextResult context =
                            new ApiClient().context(
                                    baseUrl,
                                    credential,
                                    deviceUuid,
                                    snapshot());
                    // Checked before anything is rendered, so a context for a different unit never
                    // reaches the screen or HomeScreen.
                    validateIdentity(context, expectedMobileUnitId, expectedMobileUnitUuid);
                    // Trimmed once here; render() shows a fallback title when this ends up empty.
                    String safeBusiness = businessName == null
                            ? "" : businessName.trim();

                    // View and flag updates happen on the UI thread, so loading is only ever
                    // changed on that thread.
                    activity.runOnUiThread(() -> {
                        loading = false;
                        refreshButton.setEnabled(true);
                        render(context, safeBusiness);
                    });
                } catch (Exception exception) {
                    // The raw exception message is never shown; safeError maps it to a fixed text,
                    // so CONTEXT_UNIT_UUID_MISMATCH, for example, becomes the identity-mismatch
                    // message.
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        loading = false;
                        refreshButton.setEnabled(true);
                        statusText.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        /**
         * Throws IllegalStateException with a code when the unit identity stored on the device
         * disagrees with the server's. Example: stored id "12" with server id 12 passes; a null
         * stored id becomes "0" and fails as LOCAL_UNIT_ID_INVALID, and "abc" fails the same way
         * through the parse error. The UUID check trims only the stored value and ignores case.
         */
        private void validateIdentity(
                ApiClient.ContextResult context,
                String expectedMobileUnitId,
                String expectedMobileUnitUuid) {
            int localId;
            try {
                localId = Integer.parseInt(
                        expectedMobileUnitId == null ? "0" : expectedMobileUnitId);
            } catch (NumberFormatException exception) {
                throw new IllegalStateException("LOCAL_UNIT_ID_INVALID");
            }

            if (localId <= 0) {
                throw new IllegalStateException("LOCAL_UNIT_ID_INVALID");
            }
            if (context.mobileUnitId != localId) {
                throw new IllegalStateException("CONTEXT_UNIT_ID_MISMATCH");
            }

            if (expectedMobileUnitUuid == null || expectedMobileUnitUuid.trim().isEmpty()) {
                throw new IllegalStateException("LOCAL_UNIT_UUID_INVALID");
            }
            // equalsIgnoreCase returns false for a null argument, so a missing UUID in the
            // response counts as a mismatch.
            if (!expectedMobileUnitUuid.trim().equalsIgnoreCase(context.mobileUnitUuid)) {
                throw new IllegalStateException("CONTEXT_UNIT_UUID_MISMATCH");
            }
        }

        /**
         * Fills the detail lines from a validated context. The code, name, branch, register and
         * cashier text fields are read with isEmpty(), so they must be non-null here.
         */
        private void render(
                ApiClient.ContextResult context,
                String businessName) {
            statusText.setText("Conectado al POS.");
            businessText.setText(businessName.isEmpty() ? "POS Móvil" : businessName);

            // Optional parts are appended only when non-empty; code U1 with an empty name gives
            // "Unidad: U1", and with name Norte gives "Unidad: U1 · Norte".
            String unitLine = "Unidad: " + context.mobileUnitCode;
            if (!context.mobileUnitName.isEmpty()) {
                unitLine += " · " + context.mobileUnitName;
            }
            unitText.setText(unitLine);

            String branchLine = "Sucursal: " + context.branchName;
            if (!context.branchCode.isEmpty()) {
                branchLine += " (" + context.branchCode + ")";
            }
            branchText.setText(branchLine);

            String registerLine = "Caja: " + context.registerName;
            if (!context.registerCode.isEmpty()) {
                registerLine += " (" + context.registerCode + ")";
            }
            registerText.setText(registerLine);

            // Falls back to the username when the full name is empty.
            String cashier = context.cashierFullName.isEmpty()
                    ? context.cashierUsername
                    : context.cashierFullName;
            cashierText.setText("Usuario: " + cashier);

            // The branches are checked in order and the first match wins: disabled sales beat
            // everything, and an occupied register is reported before an invalid shift. Example:
            // sales enabled, checkout disabled, shift required, shift closed, register available
            // and free takes the second branch, so HomeScreen opens and offers to start the shift.
            if (!context.salesEnabled) {
                salesStateText.setText("Ventas móviles no disponibles.");
            } else if (context.checkoutEnabled
                    || (context.requireOpenShift
                        && !context.shiftOpen
                        && context.registerAvailable
                        && !context.occupiedByOtherUser)) {
                salesStateText.setText("Venta disponible.");
                // HomeScreen.show replaces the activity content with its own layout.
                HomeScreen.show(
                        activity,
                        secureStore,
                        deviceUuid,
                        context,
                        businessName);
            } else if (context.occupiedByOtherUser) {
                salesStateText.setText("Venta no disponible: la caja está ocupada por otro usuario.");
            } else if (context.requireOpenShift && !context.shiftMatchesUnit) {
                salesStateText.setText("Venta no disponible: el usuario móvil necesita un turno de caja válido.");
            } else {
                salesStateText.setText("Venta no disponible en este momento.");
            }
        }

        /**
         * Describes this device for the context request; the display name, manufacturer, model and
         * Android release all come from Build.
         */
        private PairingClient.DeviceSnapshot snapshot() {
            return new PairingClient.DeviceSnapshot(
                    "POS Movil - " + Build.MODEL,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    appVersion());
        }

        /**
         * Returns the trimmed installed version name, or "1.0" when the lookup throws or the name
         * is null or blank.
         */
        private String appVersion() {
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(),
                        0);
                if (info.versionName != null && !info.versionName.trim().isEmpty()) {
                    return info.versionName.trim();
                }
            } catch (Exception ignored) {
                // No bloquea el contexto si Android no entrega la versión.
            }
            return "1.0";
        }

        /**
         * Maps an exception message to user text by substring match on the trimmed, upper-cased
         * code. The checks run in order and the first hit wins. A message that matches none of
         * them, including null and the two LOCAL_UNIT codes from validateIdentity, gives the
         * offline text that asks for a refresh.
         */
        private String safeError(String code) {
            // Locale.ROOT keeps the upper-casing independent of the device language.
            String value = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
            if (value.contains("TOKEN_INVALID")) {
                return "La vinculación del dispositivo ya no es válida.";
            }
            if (value.contains("TOKEN_REQUIRED")) {
                return "La vinculación del dispositivo ya no es válida.";
            }
            if (value.contains("MOBILE_UNIT_INACTIVE")) {
                return "La unidad móvil está inactiva.";
            }
            if (value.contains("MODULE_DISABLED")) {
                return "Las ventas móviles no están habilitadas.";
            }
            // Matches both the unit id and the UUID mismatch codes from validateIdentity.
            if (value.contains("MISMATCH")) {
                return "La identidad del dispositivo no coincide con el servidor.";
            }
            return "Sin conexión con el POS. Pulsa ACTUALIZAR ESTADO.";
        }

        private TextView detailText() {
            return text("", 16f, false, "#334E68");
        }

        /**
         * Text size uses TextView's default scale-independent unit; colorHex must be a form
         * Color.parseColor accepts, otherwise it throws.
         */
        private TextView text(
                String value,
                float size,
                boolean bold,
                String colorHex) {
            TextView textView = new TextView(activity);
            textView.setText(value);
            textView.setTextSize(size);
            textView.setTextColor(Color.parseColor(colorHex));
            if (bold) {
                textView.setTypeface(null, android.graphics.Typeface.BOLD);
            }
            return textView;
        }

        private LinearLayout.LayoutParams matchWrap() {
            return new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        private LinearLayout.LayoutParams matchWrapTop(int dp) {
            LinearLayout.LayoutParams params = matchWrap();
            params.topMargin = dp(dp);
            return params;
        }

        private LinearLayout.LayoutParams matchHeightTop(int heightDp, int marginDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(heightDp));
            params.topMargin = dp(marginDp);
            return params;
        }

        /**
         * Converts density-independent pixels to rounded physical pixels; 24 dp at density 2.0
         * gives 48 px.
         */
        private int dp(int value) {
            return Math.round(
                    value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
