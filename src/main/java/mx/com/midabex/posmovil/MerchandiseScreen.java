/*
 * Builds the merchandise cut screen for the paired mobile unit and drives it from server state.
 * show() lays out the views and then calls refresh(). refresh() and confirmCut() run their network
 * calls on one background thread and post results back to the UI thread. There renderCurrent() or
 * renderError() sets the texts and decides which controls are enabled. The busy flag keeps a
 * second request from starting while one is in flight, and pendingRequestId with pendingNotes
 * carries a single confirmation across retries until the server reports it confirmed.
 */
package mx.com.midabex.posmovil;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static entry point only. The private constructor blocks instantiation, and each show() call
 * builds a fresh Controller with its own executor and view references.
 */
public final class MerchandiseScreen {
    private MerchandiseScreen() {}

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
     * Holds the views and request state for one displayed instance of the screen. Every field
     * except the executor's work is touched only on the UI thread.
     */
    private static final class Controller {
        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        /**
         * A single worker thread, so a confirmation, its follow-up status read and any later
         * refresh run strictly one after another instead of overlapping.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private TextView stateText, detailText;
        private LinearLayout itemsContainer;
        private EditText notesInput;
        private Button confirmButton, refreshButton;
        /**
         * Set on the UI thread before a task is queued and cleared inside the runOnUiThread
         * callback. Until the answer is rendered, both refresh() and confirmCut() return
         * immediately.
         */
        private boolean busy = false;
        /**
         * Non-null from the first confirm attempt until both calls succeed or the server reports a
         * confirmed or confirmed-with-stock state. While it is set, every confirm sends this same
         * id and pendingNotes.
         */
        private String pendingRequestId = null;
        private String pendingNotes = null;

        Controller(MainActivity activity, SecureStore secureStore, String deviceUuid,
                   ApiClient.ContextResult context, String businessName) {
            this.activity = activity;
            this.secureStore = secureStore;
            this.deviceUuid = deviceUuid;
            this.context = context;
            // Normalised to a non-null, trimmed value so show() can test isEmpty() without a null
            // check.
            this.businessName = businessName == null ? "" : businessName.trim();
        }

        /**
         * The view fields are assigned here, so any later call that touches stateText,
         * confirmButton or itemsContainer depends on this running first.
         */
        void show() {
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Color.parseColor("#F5F7FA"));
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(20), dp(28), dp(20), dp(36));
            scroll.addView(layout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            layout.addView(text("CORTE DE MERCANCÍA", 28, true, "#102A43"), matchWrap());
            if (!businessName.isEmpty())
                layout.addView(text(businessName, 15, false, "#627D98"), matchWrapTop(4));

            String unitText = context.mobileUnitCode;
            if (context.mobileUnitName != null && !context.mobileUnitName.trim().isEmpty())
                unitText += " · " + context.mobileUnitName.trim();
            layout.addView(text(unitText, 16, true, "#334E68"), matchWrapTop(18));
            layout.addView(text("Revisa la mercancía pendiente y confirma el corte de la unidad móvil.", 14, false, "#627D98"), matchWrapTop(8));

            stateText = text("Consultando estado...", 18, true, "#102A43");
            layout.addView(stateText, matchWrapTop(28));
            detailText = text("", 14, false, "#486581");
            layout.addView(detailText, matchWrapTop(8));

            layout.addView(text("MERCANCÍA PENDIENTE", 13, true, "#829AB1"), matchWrapTop(26));
            itemsContainer = new LinearLayout(activity);
            itemsContainer.setOrientation(LinearLayout.VERTICAL);
            layout.addView(itemsContainer, matchWrapTop(8));

            layout.addView(text("NOTAS DEL CORTE", 13, true, "#829AB1"), matchWrapTop(24));
            notesInput = new EditText(activity);
            notesInput.setText("Confirmación de corte desde POS Móvil");
            notesInput.setHint("Notas opcionales");
            notesInput.setTextSize(15);
            notesInput.setMinLines(2);
            notesInput.setMaxLines(4);
            notesInput.setPadding(dp(14), dp(10), dp(14), dp(10));
            notesInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
            layout.addView(notesInput, matchHeightTop(96, 8));

            confirmButton = button("CONFIRMAR CORTE", "#1565C0");
            // Confirm stays disabled until renderCurrent sees status READY with canConfirm, or
            // renderError offers a retry.
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.55f);
            confirmButton.setOnClickListener(v -> confirmCut());
            layout.addView(confirmButton, matchHeightTop(58, 18));

            refreshButton = button("ACTUALIZAR ESTADO", "#486581");
            refreshButton.setOnClickListener(v -> refresh());
            layout.addView(refreshButton, matchHeightTop(54, 10));

            Button backButton = button("VOLVER A INICIO", "#627D98");
            backButton.setOnClickListener(v -> {
                // Stops this screen's worker before switching, so no queued request runs after
                // leaving.
                executor.shutdownNow();
                HomeScreen.show(activity, secureStore, deviceUuid, context, businessName);
            });
            layout.addView(backButton, matchHeightTop(54, 10));

            activity.setContentView(scroll);
            // Called last because setWorkingState and the render methods use views that are only
            // created above.
            refresh();
        }

        private void refresh() {
            if (busy) return;
            busy = true;
            setWorkingState("Consultando estado...");
            // The stored URL and credential are read on the worker thread as well. An exception
            // from those reads or from the call ends in renderError(error, false).
            executor.execute(() -> {
                try {
                    MerchandiseApiClient.CurrentResult result = new MerchandiseApiClient().current(
                            secureStore.getString("base_url"),
                            secureStore.getString("credential"),
                            deviceUuid
                    );
                    activity.runOnUiThread(() -> {
                        busy = false;
                        renderCurrent(result);
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        busy = false;
                        renderError(error, false);
                    });
                }
            });
        }

        private void confirmCut() {
            if (busy) return;

            // The request id and notes are kept until a confirmation succeeds,
            // so a retry resends the same operation.
            String notes = notesInput.getText().toString().trim();
            // A blank notes field falls back to the same default text that the field starts with.
            if (notes.isEmpty()) notes = "Confirmación de corte desde POS Móvil";
            String requestId = pendingRequestId;
            // Example: the first tap creates id A with notes N. If the call fails, renderError
            // keeps A, and the next tap sends A and N again rather than a new id. This also holds
            // if a refresh in between re-enables the notes field, because pendingNotes is not
            // replaced while an id is pending.
            if (requestId == null) {
                requestId = UUID.randomUUID().toString();
                pendingRequestId = requestId;
                pendingNotes = notes;
            }
            final String retryRequestId = requestId;
            final String retryNotes = pendingNotes;
            // The notes field is locked too, so the visible text can't drift from the notes being
            // sent.
            busy = true;
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.55f);
            refreshButton.setEnabled(false);
            notesInput.setEnabled(false);
            stateText.setText("Confirmando corte...");

            // Confirm and the status read share one try block. If confirm succeeds but current()
            // throws, the failure path still runs, and the retry resends the same request id.
            executor.execute(() -> {
                try {
                    MerchandiseApiClient api = new MerchandiseApiClient();
                    api.confirm(
                            secureStore.getString("base_url"),
                            secureStore.getString("credential"),
                            deviceUuid,
                            retryNotes,
                            retryRequestId
                    );
                    MerchandiseApiClient.CurrentResult current = api.current(
                            secureStore.getString("base_url"),
                            secureStore.getString("credential"),
                            deviceUuid
                    );
                    activity.runOnUiThread(() -> {
                        // The pending operation is forgotten only after both calls succeed.
                        pendingRequestId = null;
                        pendingNotes = null;
                        busy = false;
                        renderCurrent(current);
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        busy = false;
                        renderError(error, true);
                    });
                }
            });
        }

        /**
         * Checks run in a fixed order: CONFIRMED_WITH_STOCK first, then confirmed, then READY with
         * canConfirm; anything else is blocked. Example: status READY with canConfirm false falls
         * through to the blocked branch and shows the default message.
         */
        private void renderCurrent(MerchandiseApiClient.CurrentResult result) {
            refreshButton.setEnabled(true);
            // The list is rebuilt from scratch on every render, so rows from an earlier response
            // never stay behind.
            itemsContainer.removeAllViews();
            if (result.remainingItems.isEmpty()) {
                TextView empty = text("No hay mercancía pendiente de devolución.", 14, false, "#627D98");
                itemsContainer.addView(empty, matchWrap());
            } else {
                for (MerchandiseApiClient.Item item : result.remainingItems) {
                    String itemText = item.name;
                    if (item.sku != null && !item.sku.isEmpty()) itemText += "\n" + item.sku;
                    itemText += "\nCantidad: " + item.quantity;
                    TextView row = text(itemText, 15, true, "#243B53");
                    row.setPadding(dp(14), dp(12), dp(14), dp(12));
                    row.setBackground(rounded("#FFFFFF", 10));
                    itemsContainer.addView(row, matchWrapTop(8));
                }
            }

            String detail = result.cashShift == null
                    ? "Sin turno cerrado disponible"
                    : "Turno: " + result.cashShift.shiftNumber + " · " + result.cashShift.status;
            // The route line appears only when both source and destination are present.
            if (result.source != null && result.destination != null) {
                detail += "\nOrigen: " + result.source.code + " → Destino: " + result.destination.code;
            }
            detail += "\nProductos pendientes: " + result.remainingProductCount;
            detail += "\nUnidades pendientes: " + result.remainingUnitsTotal;
            detail += "\nProductos vendidos en el turno: " + result.soldItemCount;
            detailText.setText(detail);

            // Tested before the confirmed branch, so stock found after confirmation wins over the
            // confirmed display even when result.confirmed is true.
            if ("CONFIRMED_WITH_STOCK".equals(result.status)) {
                stateText.setText("REVISIÓN REQUERIDA");
                stateText.setTextColor(Color.parseColor("#B71C1C"));
                detailText.append("\nSe detectó mercancía después de la confirmación. No continúes con el cierre hasta revisar el inventario.");
                confirmButton.setText("CORTE BLOQUEADO");
                confirmButton.setEnabled(false);
                confirmButton.setAlpha(0.55f);
                notesInput.setEnabled(false);
                // Clears the pending operation so no further confirm reuses it; the button is
                // locked in any case.
                pendingRequestId = null;
                pendingNotes = null;
                return;
            }

            // Either the boolean or the status string is enough to show the confirmed state.
            if (result.confirmed || "CONFIRMED".equals(result.status)) {
                stateText.setText("CORTE CONFIRMADO");
                stateText.setTextColor(Color.parseColor("#2E7D32"));
                String confirmationDetail = "\nConfirmación: " +
                        (result.confirmationStatus.isEmpty()
                                ? "Confirmado"
                                : result.confirmationStatus);
                if (!result.confirmationAt.isEmpty())
                    confirmationDetail += "\nFecha: " + result.confirmationAt;
                // The audit id is shown only when positive, so 0 or a negative value leaves the
                // line out.
                if (result.confirmationAuditId > 0)
                    confirmationDetail += "\nFolio interno: " + result.confirmationAuditId;
                detailText.append(confirmationDetail);
                confirmButton.setText("CORTE YA CONFIRMADO");
                confirmButton.setEnabled(false);
                confirmButton.setAlpha(0.55f);
                notesInput.setEnabled(false);
                pendingRequestId = null;
                pendingNotes = null;
                return;
            }

            // Resets the colour, because the error and stock branches leave stateText red.
            stateText.setTextColor(Color.parseColor("#102A43"));
            if ("READY".equals(result.status) && result.canConfirm) {
                notesInput.setEnabled(true);
                confirmButton.setEnabled(true);
                confirmButton.setAlpha(1f);
                // returnRequired changes only the labels; the same confirmCut() runs either way.
                if (result.returnRequired) {
                    stateText.setText("MERCANCÍA PENDIENTE");
                    confirmButton.setText("DEVOLVER Y CONFIRMAR");
                } else {
                    stateText.setText("LISTO PARA CONFIRMAR");
                    confirmButton.setText("CONFIRMAR CORTE");
                }
                return;
            }

            // Covers every state not handled above, including READY with canConfirm false.
            notesInput.setEnabled(false);
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.55f);
            confirmButton.setText("CORTE NO DISPONIBLE");
            stateText.setText(blockedMessage(result));
        }

        /**
         * Maps a blocking server status to user text; any unlisted status gets the generic
         * message.
         */
        private String blockedMessage(MerchandiseApiClient.CurrentResult result) {
            switch (result.status) {
                case "VISIT_OPEN":
                    return "Finaliza la visita activa antes del corte.";
                case "CASH_OPEN":
                    return "Primero debes cerrar la caja.";
                case "OPEN_SALES":
                    return "Hay ventas abiertas pendientes.";
                case "NO_CLOSED_SHIFT":
                    return "No existe un turno cerrado para confirmar.";
                case "CONFIRMED_WITH_STOCK":
                    return "Se detectó mercancía después de la confirmación. Requiere revisión.";
                default:
                    return "El corte todavía no está disponible.";
            }
        }

        /**
         * With retry true, confirm is re-enabled so the same pending operation can be resent, and
         * the notes stay locked. With retry false, confirm stays off until a later refresh renders
         * READY.
         */
        private void renderError(Exception error, boolean retry) {
            refreshButton.setEnabled(true);
            String message = friendlyError(error);
            stateText.setText(message);
            stateText.setTextColor(Color.parseColor("#B71C1C"));
            if (retry) {
                confirmButton.setEnabled(true);
                confirmButton.setAlpha(1f);
                confirmButton.setText("REINTENTAR CONFIRMACIÓN");
                notesInput.setEnabled(false);
                detailText.setText("No se recibió una confirmación concluyente. El reintento conservará la misma operación.");
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setAlpha(0.55f);
                notesInput.setEnabled(false);
            }
        }

        /**
         * Treats the exception message, trimmed, as a server error code. A null message becomes an
         * empty string and falls to the default text.
         */
        private String friendlyError(Exception error) {
            String code = error.getMessage() == null ? "" : error.getMessage().trim();
            switch (code) {
                case "MOBILE_MERCHANDISE_VISIT_OPEN":
                    return "Finaliza la visita activa antes del corte.";
                case "MOBILE_MERCHANDISE_CASH_STILL_OPEN":
                    return "Primero debes cerrar la caja.";
                case "MOBILE_MERCHANDISE_OPEN_SALES":
                    return "Hay ventas abiertas pendientes.";
                case "MOBILE_MERCHANDISE_CLOSED_SHIFT_REQUIRED":
                    return "No existe un turno cerrado para confirmar.";
                case "MOBILE_MERCHANDISE_TRANSFER_SERVICE_UNAVAILABLE":
                    return "El servicio de devolución no está disponible.";
                case "MOBILE_MERCHANDISE_POST_CONFIRMATION_STOCK":
                    return "Se detectó mercancía posterior al corte. Requiere revisión.";
                default:
                    return "No fue posible actualizar el corte de mercancía.";
            }
        }

        /**
         * Leaves notesInput as it was; only the buttons and state text change while a request
         * runs.
         */
        private void setWorkingState(String message) {
            stateText.setText(message);
            stateText.setTextColor(Color.parseColor("#102A43"));
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.55f);
            refreshButton.setEnabled(false);
        }

        private TextView text(String value, int size, boolean bold, String color) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(Color.parseColor(color));
            if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
            return view;
        }

        private Button button(String label, String color) {
            Button button = new Button(activity);
            button.setText(label);
            button.setAllCaps(false);
            button.setTextSize(15);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            button.setBackground(rounded(color, 12));
            return button;
        }

        private GradientDrawable rounded(String color, int radius) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(Color.parseColor(color));
            d.setCornerRadius(dp(radius));
            return d;
        }

        private LinearLayout.LayoutParams matchWrap() {
            return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        private LinearLayout.LayoutParams matchWrapTop(int top) {
            LinearLayout.LayoutParams p = matchWrap();
            p.topMargin = dp(top);
            return p;
        }

        private LinearLayout.LayoutParams matchHeightTop(int height, int top) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(height));
            p.topMargin = dp(top);
            return p;
        }

        /**
         * Converts dp to pixels using the screen density. Example: at density 1.5, dp(3) gives
         * 4.5, which Math.round makes 5.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
