/*
 * Runs the screen for returns against completed POS sales. It lists returnable sales, opens a form
 * for one sale's returnable lines, checks that form, asks for confirmation and submits the return.
 * It can also hand a sale to the exchange screen. Every client call runs on one background thread,
 * and each result is posted back to the UI thread. A single busy flag lets only one request run at
 * a time. The executor is shut down whenever the flow leaves for the home or exchange screen.
 * showList must run before any load, because it creates the views that the loaders update.
 */
package mx.com.midabex.posmovil;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pantalla completa para devoluciones registradas contra ventas del POS.
 */
public final class ReturnsScreen {

    /**
     * Never instantiated; show is the only way in.
     */
    private ReturnsScreen() {
    }

    /**
     * Each call builds a new Controller, so every visit starts with a fresh worker thread, busy
     * false and no request key, then draws the list, which starts the first load.
     */
    public static void show(MainActivity activity,
                            SecureStore secureStore,
                            String deviceUuid,
                            ApiClient.ContextResult context,
                            String businessName) {
        new Controller(activity, secureStore, deviceUuid, context, businessName).showList();
    }

    /**
     * Holds the session values, the current list views and the worker. Views and the busy flag are
     * only touched on the UI thread, either in click handlers or inside runOnUiThread callbacks
     * from the worker.
     */
    private static final class Controller {

        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        /**
         * Single thread, so submitted requests run one after another in submission order; it is
         * shut down, never restarted, when the flow goes to the home or exchange screen.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        /**
         * These three are reassigned on every showList, so they always point at the most recently
         * built list screen.
         */
        private TextView stateText;
        private Button refreshButton;
        private LinearLayout contentContainer;

        /**
         * Set by loadSales, loadDetail and executeReturn before their work is queued, and cleared
         * on the UI thread when the result or error arrives; while true, further taps on refresh,
         * sale cards or confirm are ignored.
         */
        private boolean busy = false;
        /**
         * The request key of the return shown in the detail form. It is kept while the user
         * retries a failed submission, so the server can match a retry to a return it already
         * registered, and each new form starts without one.
         */
        private String pendingReturnKey = "";

        Controller(MainActivity activity,
                   SecureStore secureStore,
                   String deviceUuid,
                   ApiClient.ContextResult context,
                   String businessName) {
            this.activity = activity;
            this.secureStore = secureStore;
            this.deviceUuid = deviceUuid;
            this.context = context;
            // Normalized to a trimmed non-null value, so the isEmpty check in showList and the
            // screens it is passed on to never see null.
            this.businessName = businessName == null ? "" : businessName.trim();
        }

        /**
         * Rebuilds the whole list screen, replacing any detail form, and always reloads. So
         * cancel, back and the success dialog all show fresh sales.
         */
        void showList() {
            ScrollView root = new ScrollView(activity);
            // Lets short content stretch to the full height so the background color covers the
            // screen.
            root.setFillViewport(true);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(18), dp(22), dp(18), dp(28));
            content.setBackgroundColor(Color.parseColor("#F5F7FA"));
            // ScrollView is a FrameLayout, hence FrameLayout parameters for its single child.
            root.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            content.addView(text("CAMBIOS Y DEVOLUCIONES", 25, true, "#102A43"), matchWrapTop(0));
            content.addView(text(businessName.isEmpty() ? "POS Móvil" : businessName, 14, false, "#486581"),
                    matchWrapTop(6));
            content.addView(text("Selecciona una venta completada y elige si deseas registrar una devolución o un cambio.",
                    14, false, "#627D98"), matchWrapTop(10));

            stateText = text("Consultando ventas...", 14, false, "#627D98");
            content.addView(stateText, matchWrapTop(18));

            refreshButton = button("ACTUALIZAR", "#155EEF");
            refreshButton.setOnClickListener(v -> loadSales());
            content.addView(refreshButton, matchHeightTop(52, 14));

            contentContainer = new LinearLayout(activity);
            contentContainer.setOrientation(LinearLayout.VERTICAL);
            content.addView(contentContainer, matchWrapTop(8));

            Button backButton = button("VOLVER A INICIO", "#627D98");
            // Stops the worker, interrupting any running request, before the home screen takes
            // over the activity.
            backButton.setOnClickListener(v -> {
                executor.shutdownNow();
                HomeScreen.show(activity, secureStore, deviceUuid, context, businessName);
            });
            content.addView(backButton, matchHeightTop(52, 20));

            activity.setContentView(root);
            // Runs only after stateText, refreshButton and contentContainer exist, since loadSales
            // uses all three.
            loadSales();
        }

        /**
         * Clears the old cards at once, so stale sales cannot be opened while a reload is running.
         * On success the list is drawn again; on failure the container stays empty and stateText
         * shows the mapped error.
         */
        private void loadSales() {
            if (busy) {
                return;
            }
            busy = true;
            refreshButton.setEnabled(false);
            stateText.setText("Consultando ventas...");
            contentContainer.removeAllViews();

            executor.execute(() -> {
                try {
                    // The client call and the credential and URL reads all run on the worker; any
                    // exception they throw lands in the catch below.
                    List<SalesApiClient.ReturnableSale> sales = new SalesApiClient().returnableSales(
                            baseUrl(),
                            credential(),
                            deviceUuid,
                            snapshot(),
                            50);
                    activity.runOnUiThread(() -> {
                        busy = false;
                        refreshButton.setEnabled(true);
                        renderSales(sales);
                    });
                } catch (Exception exception) {
                    // The message is mapped on the worker; only the view updates are posted to the
                    // UI thread.
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        refreshButton.setEnabled(true);
                        contentContainer.removeAllViews();
                        stateText.setText(message);
                    });
                }
            });
        }

        /**
         * A null or empty list gives an explanatory message and no cards. Otherwise the count is
         * pluralized, e.g. 1 gives "1 venta disponible" and 3 gives "3 ventas disponibles".
         */
        private void renderSales(List<SalesApiClient.ReturnableSale> sales) {
            contentContainer.removeAllViews();

            if (sales == null || sales.isEmpty()) {
                stateText.setText("No hay ventas con mercancía pendiente de devolución.");
                return;
            }

            stateText.setText(sales.size() + (sales.size() == 1 ? " venta disponible" : " ventas disponibles"));

            for (SalesApiClient.ReturnableSale sale : sales) {
                contentContainer.addView(saleCard(sale), matchWrapTop(10));
            }
        }

        /**
         * Builds one card per sale. Both buttons capture this sale's id. The code expects
         * customerName and completedAt to be non-null; an empty name shows "Cliente general", and
         * an empty date is omitted.
         */
        private LinearLayout saleCard(SalesApiClient.ReturnableSale sale) {
            LinearLayout card = card();

            card.addView(text(sale.saleNumber, 18, true, "#102A43"));
            card.addView(text(sale.customerName.isEmpty() ? "Cliente general" : sale.customerName,
                    14, false, "#486581"), matchWrapTop(5));
            card.addView(text("Pago: " + paymentLabel(sale.paymentMethod), 13, false, "#627D98"),
                    matchWrapTop(7));
            // Both totals pass through money, so "1234.5" shows as "1234.50" and unparseable text
            // as "0.00".
            card.addView(text("Venta: $" + money(sale.total)
                    + "   Devuelto: $" + money(sale.returnedTotal), 13, false, "#627D98"),
                    matchWrapTop(4));

            if (!sale.completedAt.isEmpty()) {
                card.addView(text(sale.completedAt, 12, false, "#829AB1"), matchWrapTop(4));
            }

            Button returnButton = button("REGISTRAR DEVOLUCIÓN", "#087B67");
            // loadDetail ignores this tap if another request is still running.
            returnButton.setOnClickListener(v -> loadDetail(sale.id));
            card.addView(returnButton, matchHeightTop(50, 12));

            Button exchangeButton = button("REALIZAR CAMBIO", "#155EEF");
            exchangeButton.setOnClickListener(v -> {
                // The exchange screen has its own controller, so this one's worker stops here.
                executor.shutdownNow();
                ExchangeScreen.show(
                        activity,
                        secureStore,
                        deviceUuid,
                        context,
                        businessName,
                        sale.id);
            });
            card.addView(exchangeButton, matchHeightTop(50, 8));

            return card;
        }

        /**
         * Leaves the list in place while loading. On failure it re-enables refresh and shows the
         * error over the same list. On success the refresh button stays disabled, because
         * renderDetail replaces the screen and a later showList builds a new button.
         */
        private void loadDetail(int saleId) {
            if (busy) {
                return;
            }
            busy = true;
            stateText.setText("Cargando detalle de la venta...");
            refreshButton.setEnabled(false);

            executor.execute(() -> {
                try {
                    SalesApiClient.ReturnDetail detail = new SalesApiClient().returnDetail(
                            baseUrl(),
                            credential(),
                            deviceUuid,
                            snapshot(),
                            saleId);
                    activity.runOnUiThread(() -> {
                        busy = false;
                        // The user left this flow while the detail loaded, so it is not shown.
                        if (executor.isShutdown()) {
                            return;
                        }
                        renderDetail(detail);
                    });
                } catch (Exception exception) {
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        refreshButton.setEnabled(true);
                        stateText.setText(message);
                    });
                }
            });
        }

        /**
         * Builds the form from the detail. Only lines with a positive remaining quantity get a
         * row, and each row's widgets are kept in inputs in that order. With no rows, only a
         * message and a back button are shown. Otherwise it adds the reason field, a reference
         * field when the payment needs one, then confirm and cancel.
         */
        private void renderDetail(SalesApiClient.ReturnDetail detail) {
            pendingReturnKey = "";
            ScrollView root = new ScrollView(activity);
            root.setFillViewport(true);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(18), dp(22), dp(18), dp(30));
            content.setBackgroundColor(Color.parseColor("#F5F7FA"));
            root.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            content.addView(text("DEVOLUCIÓN " + detail.saleNumber, 23, true, "#102A43"));
            content.addView(text((detail.customerName.isEmpty() ? "Cliente general" : detail.customerName)
                            + "\nPago original: " + paymentLabel(detail.paymentMethod)
                            + "\nTotal original: $" + money(detail.total),
                    14, false, "#486581"), matchWrapTop(8));
            content.addView(text("Selecciona únicamente los productos que el cliente está regresando.",
                    13, false, "#627D98"), matchWrapTop(14));

            List<ReturnLineInput> inputs = new ArrayList<>();
            for (SalesApiClient.ReturnItem item : detail.items) {
                // Parsed leniently, so null, blank or unparseable text counts as 0 and the line is
                // skipped, just like an exhausted "0.000".
                BigDecimal remaining = decimal(item.remainingQuantity);
                if (remaining.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                LinearLayout itemCard = card();
                CheckBox select = new CheckBox(activity);
                select.setText(item.productName);
                select.setTextSize(16);
                select.setTextColor(Color.parseColor("#102A43"));
                select.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                itemCard.addView(select);

                // The SKU part appears only when present. The quantity is shown without trailing
                // zeros, e.g. "2.500" shows as "2.5".
                String sku = item.sku.isEmpty() ? "" : " · " + item.sku;
                itemCard.addView(text("Disponible para devolver: "
                                + quantity(item.remainingQuantity)
                                + " " + item.unitCode + sku,
                        13, false, "#627D98"), matchWrapTop(6));

                EditText quantityInput = editText("Cantidad a devolver");
                // The decimal flag allows fractional quantities; confirmReturn also accepts a
                // comma as the separator.
                quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Disabled until the row's checkbox is ticked.
                quantityInput.setEnabled(false);
                itemCard.addView(quantityInput, matchHeightTop(54, 9));

                CheckBox restock = new CheckBox(activity);
                restock.setText("Reingresar a inventario de la unidad");
                // Starts at the item's default but cannot be changed until the row is selected.
                // When restocking is not allowed, the box is forced off and hidden.
                restock.setChecked(item.defaultRestock);
                restock.setEnabled(false);
                if (!item.restockAllowed) {
                    restock.setChecked(false);
                    restock.setVisibility(View.GONE);
                }
                itemCard.addView(restock, matchWrapTop(5));

                if (item.restockAllowed) {
                    itemCard.addView(text("Desmarca esta opción si el producto regresó dañado y no debe volver al stock vendible.",
                            12, false, "#829AB1"), matchWrapTop(2));
                }

                // Restock is enabled only for allowed items, so a hidden box stays disabled.
                // Unticking a row clears its quantity and restores the default restock, so ticking
                // it again starts fresh.
                select.setOnCheckedChangeListener((buttonView, checked) -> {
                    quantityInput.setEnabled(checked);
                    if (item.restockAllowed) {
                        restock.setEnabled(checked);
                    }
                    if (!checked) {
                        quantityInput.setText("");
                        restock.setChecked(item.defaultRestock);
                    }
                });

                content.addView(itemCard, matchWrapTop(12));
                // Pairs the item with its widgets so confirmReturn can read the current values
                // when confirm is tapped.
                inputs.add(new ReturnLineInput(item, select, quantityInput, restock));
            }

            // Every line was already fully returned or unparseable, so no submission controls are
            // offered.
            if (inputs.isEmpty()) {
                content.addView(text("Esta venta ya no tiene productos pendientes de devolución.",
                        14, false, "#C62828"), matchWrapTop(16));

                Button backButton = button("VOLVER", "#627D98");
                backButton.setOnClickListener(v -> showList());
                content.addView(backButton, matchHeightTop(52, 18));
                activity.setContentView(root);
                return;
            }

            content.addView(text("Motivo de la devolución", 14, true, "#334E68"), matchWrapTop(18));
            EditText reason = editText("Ej. producto no solicitado, empaque dañado...");
            reason.setMinLines(2);
            content.addView(reason, matchWrapTop(7));

            EditText reference = null;
            // Shown only when the detail requires it; confirmReturn relies on this field existing
            // exactly in that case.
            if (detail.requiresExternalReference) {
                content.addView(text("Referencia del reembolso", 14, true, "#334E68"),
                        matchWrapTop(16));
                // The hint depends only on whether the payment is CARD, in any case; any other
                // method gets the transfer hint. paymentMethod must be non-null here.
                reference = editText(detail.paymentMethod.equalsIgnoreCase("CARD")
                        ? "Folio de devolución de tarjeta"
                        : "Referencia de transferencia");
                content.addView(reference, matchHeightTop(54, 7));
            }

            Button confirmButton = button("CONFIRMAR DEVOLUCIÓN", "#C62828");
            // A copy that does not change, because the lambda cannot capture reference, which is
            // reassigned above.
            EditText finalReference = reference;
            confirmButton.setOnClickListener(v -> confirmReturn(
                    detail,
                    inputs,
                    reason,
                    finalReference,
                    confirmButton));
            content.addView(confirmButton, matchHeightTop(56, 20));

            Button cancelButton = button("CANCELAR", "#627D98");
            cancelButton.setOnClickListener(v -> showList());
            content.addView(cancelButton, matchHeightTop(52, 10));

            activity.setContentView(root);
        }

        /**
         * Checks run in a fixed order: busy, reason, reference, then each ticked line in row
         * order. The first failure marks that field and stops, so nothing is sent. A reason must
         * be 5 to 300 characters after trimming: "roto" (4) is rejected and "caja rota" (9)
         * passes.
         */
        private void confirmReturn(SalesApiClient.ReturnDetail detail,
                                   List<ReturnLineInput> inputs,
                                   EditText reasonInput,
                                   EditText referenceInput,
                                   Button confirmButton) {
            if (busy) {
                return;
            }

            String reason = reasonInput.getText().toString().trim();
            if (reason.length() < 5 || reason.length() > 300) {
                reasonInput.setError("Escribe un motivo de 5 a 300 caracteres.");
                return;
            }

            String reference = referenceInput == null ? "" : referenceInput.getText().toString().trim();
            // referenceInput is non-null whenever requiresExternalReference is true, because
            // renderDetail created it under the same condition.
            if (detail.requiresExternalReference && reference.isEmpty()) {
                referenceInput.setError("Captura la referencia del reembolso.");
                return;
            }

            List<SalesApiClient.ReturnRequestItem> selected = new ArrayList<>();
            for (ReturnLineInput input : inputs) {
                if (!input.selected.isChecked()) {
                    continue;
                }

                // A comma becomes a dot, so "1,5" reads as 1.5. Empty text makes the BigDecimal
                // constructor throw, which reports an invalid quantity.
                String quantityText = input.quantity.getText().toString().trim().replace(',', '.');
                BigDecimal quantity;
                try {
                    quantity = new BigDecimal(quantityText);
                } catch (Exception exception) {
                    input.quantity.setError("Cantidad inválida.");
                    return;
                }

                BigDecimal max = decimal(input.item.remainingQuantity);
                // The quantity must be above zero, have at most three decimals, and not exceed the
                // remaining amount. With "2.000" remaining: "2" passes, "2.5" exceeds it, "0.0005"
                // has four decimals, and "-1" is not positive.
                if (quantity.compareTo(BigDecimal.ZERO) <= 0 || quantity.scale() > 3 || quantity.compareTo(max) > 0) {
                    input.quantity.setError("Usa una cantidad mayor a 0 y no mayor a "
                            + quantity(input.item.remainingQuantity));
                    return;
                }

                // The scale check above ensures setScale with UNNECESSARY never throws; "1.5" is
                // sent as "1.500". Restock is true only if the item allows it and its box is
                // ticked. Every line carries the same reason.
                selected.add(new SalesApiClient.ReturnRequestItem(
                        input.item.saleItemId,
                        quantity.setScale(3, RoundingMode.UNNECESSARY).toPlainString(),
                        input.item.restockAllowed && input.restock.isChecked(),
                        reason));
            }

            // Nothing ticked means no request, only a prompt.
            if (selected.isEmpty()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Selecciona productos")
                        .setMessage("Marca al menos un producto y captura la cantidad a devolver.")
                        .setPositiveButton("ACEPTAR", null)
                        .show();
                return;
            }

            // executeReturn runs only on CONFIRMAR. The validated list and strings are captured
            // now, so edits made while the dialog is open are not sent.
            new AlertDialog.Builder(activity)
                    .setTitle("Confirmar devolución")
                    .setMessage("La devolución afectará inventario y el ajuste financiero correspondiente a la venta "
                            + detail.saleNumber + ".\n\n¿Deseas continuar?")
                    .setNegativeButton("CANCELAR", null)
                    .setPositiveButton("CONFIRMAR", (dialog, which) -> executeReturn(
                            detail,
                            selected,
                            reason,
                            reference,
                            confirmButton))
                    .show();
        }

        /**
         * Marks busy and disables the button before queuing the call, so a second tap does
         * nothing. Success shows a non-cancelable summary whose only button returns to a reloaded
         * list. Failure restores the button and keeps the current request key for the next
         * attempt.
         */
        private void executeReturn(SalesApiClient.ReturnDetail detail,
                                   List<SalesApiClient.ReturnRequestItem> selected,
                                   String reason,
                                   String reference,
                                   Button confirmButton) {
            busy = true;
            confirmButton.setEnabled(false);
            confirmButton.setText("REGISTRANDO...");
            // Generated on the form's first confirmed submission and sent again on its retries.
            if (pendingReturnKey.isEmpty()) {
                pendingReturnKey = UUID.randomUUID().toString();
            }
            String requestKey = pendingReturnKey;

            executor.execute(() -> {
                try {
                    SalesApiClient.CustomerReturnResult result = new SalesApiClient().completeReturn(
                            baseUrl(),
                            credential(),
                            deviceUuid,
                            snapshot(),
                            detail.saleId,
                            selected,
                            reason,
                            reference,
                            "",
                            requestKey);
                    activity.runOnUiThread(() -> {
                        busy = false;
                        // Built from the server's result; the amount uses two decimals and the
                        // settlement code is translated.
                        String message = "Folio: " + result.returnNumber
                                + "\nVenta: " + result.saleNumber
                                + "\nImporte: $" + money(result.returnTotal)
                                + "\nAjuste: " + settlementLabel(result.settlementType);
                        new AlertDialog.Builder(activity)
                                .setTitle("Devolución registrada")
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("ACEPTAR", (dialog, which) -> showList())
                                .show();
                    });
                } catch (Exception exception) {
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        confirmButton.setEnabled(true);
                        confirmButton.setText("CONFIRMAR DEVOLUCIÓN");
                        new AlertDialog.Builder(activity)
                                .setTitle("No se registró la devolución")
                                .setMessage(message)
                                .setPositiveButton("ACEPTAR", null)
                                .show();
                    });
                }
            });
        }

        /**
         * Read from the secure store on every request, so a changed credential applies on the next
         * call; missing means empty.
         */
        private String credential() throws Exception {
            String value = secureStore.getString("credential");
            return value == null ? "" : value.trim();
        }

        /**
         * Read fresh each time like the credential; a store exception propagates to the worker's
         * catch.
         */
        private String baseUrl() throws Exception {
            String value = secureStore.getString("base_url");
            return value == null ? "" : value.trim();
        }

        /**
         * Rebuilt on each request from the device's build values, with the display name "POS Movil
         * - " followed by the model.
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
         * Falls back to the fixed version string when package info cannot be read or its version
         * name is null or blank.
         */
        private String appVersion() {
            try {
                String version = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0)
                        .versionName;
                return version == null || version.trim().isEmpty() ? "1.0.3" : version.trim();
            } catch (Exception exception) {
                return "1.0.3";
            }
        }

        /**
         * Maps raw errors to user text; the first matching rule wins, so order matters. Matching
         * uses an uppercase copy, but passthrough returns the original casing. Any code containing
         * "MISMATCH" gets the context message. "SALES_FAILED_TOKEN_INVALID" becomes the pairing
         * message. A bare code without spaces such as "SOME_CODE" gets the generic text.
         */
        private String safeError(String value) {
            // SalesApiClient prefixes the server's code; the server's own text is shown without it.
            String message = value == null ? "" : value.trim().replaceFirst("^SALES_FAILED_", "");
            String normalized = message.toUpperCase(Locale.ROOT);

            if (normalized.contains("TOKEN_INVALID") || normalized.contains("TOKEN_REQUIRED")) {
                return "La vinculación del dispositivo ya no es válida.";
            }
            if (normalized.contains("MOBILE_UNIT_INACTIVE")) {
                return "La unidad móvil está inactiva.";
            }
            if (normalized.contains("MOBILE_RETURN_PERMISSION_DENIED")) {
                return "El usuario no tiene permiso para registrar devoluciones.";
            }
            if (normalized.contains("MOBILE_CASH_SHIFT_REQUIRED")) {
                return "Debes iniciar jornada antes de registrar una devolución.";
            }
            if (normalized.contains("MOBILE_RETURN_LOCATION_MISMATCH")
                    || normalized.contains("MISMATCH")) {
                return "La venta pertenece a otro contexto de inventario o caja.";
            }
            if (normalized.contains("RETURNS_LIST_MISSING")
                    || normalized.contains("RETURN_DETAIL_MISSING")) {
                return "El servidor no devolvió la información de devoluciones esperada.";
            }
            if (normalized.contains("RETURN_REASON_INVALID")) {
                return "Indica un motivo válido para la devolución.";
            }
            if (normalized.contains("RETURN_ITEMS_REQUIRED")) {
                return "Selecciona al menos un producto para devolver.";
            }
            if (normalized.contains("RETURN_COMPLETE_RESPONSE")) {
                return "El servidor no confirmó correctamente la devolución.";
            }
            if (normalized.contains("NO HAY EFECTIVO SUFICIENTE")) {
                return "No hay efectivo suficiente en el turno para realizar el reembolso.";
            }
            if (normalized.contains("REFERENCIA DEL REEMBOLSO")) {
                return "Captura la referencia del reembolso de tarjeta o transferencia.";
            }
            // These server sentences already say which line failed, so they are shown as is.
            if (normalized.contains("EXCEDE LA CANTIDAD")
                    || normalized.contains("YA FUE DEVUELTA COMPLETAMENTE")) {
                return message;
            }
            // Text of 5 to 220 characters containing a space is treated as a readable sentence and
            // shown; anything else gets the generic message.
            if (message.length() >= 5 && message.length() <= 220 && message.contains(" ")) {
                return message;
            }
            return "No fue posible registrar la devolución. Actualiza la información e intenta nuevamente.";
        }

        /**
         * Known codes get Spanish labels; any other value is shown trimmed and uppercased, and
         * null shows as empty.
         */
        private String paymentLabel(String value) {
            String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
            switch (normalized) {
                case "CASH":
                    return "EFECTIVO";
                case "CARD":
                    return "TARJETA";
                case "TRANSFER":
                    return "TRANSFERENCIA";
                case "CREDIT":
                    return "CRÉDITO";
                default:
                    return normalized;
            }
        }

        /**
         * Same scheme as paymentLabel for the settlement type returned after a return.
         */
        private String settlementLabel(String value) {
            String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
            switch (normalized) {
                case "CASH_REFUND":
                    return "REEMBOLSO EN EFECTIVO";
                case "CARD_REFUND":
                    return "REEMBOLSO A TARJETA";
                case "TRANSFER_REFUND":
                    return "REEMBOLSO POR TRANSFERENCIA";
                case "CREDIT_ADJUSTMENT":
                    return "AJUSTE DE CRÉDITO";
                default:
                    return normalized;
            }
        }

        /**
         * Rounds half up to two decimals, e.g. "10.005" gives "10.01"; bad input gives "0.00".
         */
        private String money(String value) {
            return decimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }

        /**
         * Drops trailing zeros and avoids exponent form, e.g. "3.000" gives "3" and "2.500" gives
         * "2.5".
         */
        private String quantity(String value) {
            return decimal(value).stripTrailingZeros().toPlainString();
        }

        /**
         * Never throws: null, blank or unparseable text yields zero, which callers treat as
         * nothing remaining or a zero amount.
         */
        private BigDecimal decimal(String value) {
            try {
                return new BigDecimal(value == null || value.trim().isEmpty()
                        ? "0"
                        : value.trim());
            } catch (Exception exception) {
                return BigDecimal.ZERO;
            }
        }

        /**
         * The size is in sp, the default unit of setTextSize.
         */
        private TextView text(String value, float sizeSp, boolean bold, String color) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(sizeSp);
            view.setTextColor(Color.parseColor(color));
            if (bold) {
                view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            return view;
        }

        private EditText editText(String hint) {
            EditText view = new EditText(activity);
            view.setHint(hint);
            view.setTextSize(15);
            view.setTextColor(Color.parseColor("#102A43"));
            view.setHintTextColor(Color.parseColor("#9FB3C8"));
            view.setPadding(dp(12), dp(10), dp(12), dp(10));
            view.setBackground(rounded("#FFFFFF", "#BCCCDC", 1));
            return view;
        }

        private Button button(String label, String color) {
            Button button = new Button(activity);
            button.setText(label);
            button.setTextSize(14);
            button.setTextColor(Color.WHITE);
            // Labels keep the casing they are written in.
            button.setAllCaps(false);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setBackground(rounded(color, color, 1));
            return button;
        }

        private LinearLayout card() {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(15), dp(14), dp(15), dp(14));
            card.setBackground(rounded("#FFFFFF", "#D9E2EC", 1));
            return card;
        }

        /**
         * The corner radius and stroke width are given in dp and converted to pixels here.
         */
        private GradientDrawable rounded(String fill, String stroke, int strokeDp) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(fill));
            drawable.setCornerRadius(dp(12));
            drawable.setStroke(dp(strokeDp), Color.parseColor(stroke));
            return drawable;
        }

        /**
         * Full width and wrapped height, with a top margin in dp.
         */
        private LinearLayout.LayoutParams matchWrapTop(int marginDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(marginDp);
            return params;
        }

        /**
         * Full width with a fixed height; both the height and the top margin are in dp.
         */
        private LinearLayout.LayoutParams matchHeightTop(int heightDp, int marginDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(heightDp));
            params.topMargin = dp(marginDp);
            return params;
        }

        /**
         * Rounds to the nearest pixel, e.g. 18 dp at density 2.75 is 49.5 and becomes 50.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * One returnable sale line with the checkbox, quantity field and restock box drawn for it in
     * the current form.
     */
    private static final class ReturnLineInput {

        final SalesApiClient.ReturnItem item;
        final CheckBox selected;
        final EditText quantity;
        final CheckBox restock;

        ReturnLineInput(SalesApiClient.ReturnItem item,
                        CheckBox selected,
                        EditText quantity,
                        CheckBox restock) {
            this.item = item;
            this.selected = selected;
            this.quantity = quantity;
            this.restock = restock;
        }
    }
}
