/*
 * Builds the screen that closes the device's open mobile cash shift and drives the server calls
 * for it. The Controller builds the views in show, then refresh fetches the current shift on a
 * single-thread executor and posts the result back with runOnUiThread, where renderCurrent decides
 * whether editing and closing are allowed. Pressing the close button runs askConfirmation, which
 * validates the counted cash and opens a dialog. The dialog then calls performClose, whose result
 * goes to renderClosed or renderError. The busy flag, the last fetched result and the pending
 * close fields are read and written only inside UI-thread code.
 */
package mx.com.midabex.posmovil;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static entry point only; the private constructor keeps it from being instantiated.
 */
public final class CashCloseScreen {
    private CashCloseScreen() {
    }

    /**
     * Each call builds a new Controller, so every visit to the screen starts with its own
     * executor, an empty pending close and no cached shift.
     */
    public static void show(
        final MainActivity activity,
        final SecureStore secureStore,
        final String deviceUuid,
        final ApiClient.ContextResult context,
        final String businessName
    ) {
        new Controller(activity, secureStore, deviceUuid, context, businessName).show();
    }

    /**
     * Owns the views and all mutable state of one screen instance; worker threads only perform the
     * network call and hand results back through runOnUiThread.
     */
    private static final class Controller {
        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        /**
         * One worker thread, so a refresh and a close are executed in submission order and never
         * run at the same time; the back button calls shutdownNow on it.
         */
        private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

        private TextView stateText;
        private TextView summaryText;
        private EditText countedInput;
        private EditText notesInput;
        private Button closeButton;
        private Button refreshButton;

        /**
         * Set before a request is submitted and cleared in its UI-thread callback, so refresh and
         * performClose return early while a call is in flight.
         */
        private boolean busy = false;
        /**
         * Last successful current-shift result; askConfirmation, renderError and setBusy read it
         * to decide whether closing is allowed, and renderClosed clears it so a second close needs
         * a fresh refresh.
         */
        private CashApiClient.CurrentResult current;
        /**
         * The request ID together with the counted cash and notes it was created for; kept after a
         * failed close so a retry can reuse the ID, and cleared on success, when no shift is open,
         * and on the error codes renderError treats as permanent.
         */
        private String pendingRequestId = null;
        private String pendingCountedCash = null;
        private String pendingNotes = null;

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
            // Normalizing null to an empty string lets show test isEmpty without a null check.
            this.businessName =
                businessName == null ? "" : businessName.trim();
        }

        void show() {
            ScrollView root = new ScrollView(activity);
            root.setFillViewport(true);
            root.setBackgroundColor(Color.parseColor("#F5F7FA"));

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(20), dp(28), dp(20), dp(36));
            root.addView(
                layout,
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            );

            layout.addView(
                text("CIERRE DEL DÍA", 28, true, "#102A43"),
                matchWrap()
            );
            if (!businessName.isEmpty()) {
                layout.addView(
                    text(businessName, 15, false, "#627D98"),
                    matchWrapTop(4)
                );
            }
            // Joins the unit code and the trimmed name with " · " only when the name is non-blank;
            // code "U1" with name " Ruta " gives "U1 · Ruta".
            String unit = context.mobileUnitCode;
            if (context.mobileUnitName != null
                && !context.mobileUnitName.trim().isEmpty()) {
                unit += " · " + context.mobileUnitName.trim();
            }
            layout.addView(
                text(unit, 14, false, "#486581"),
                matchWrapTop(4)
            );
            layout.addView(
                text("Caja y cierre del turno móvil", 14, false, "#627D98"),
                matchWrapTop(8)
            );

            stateText = text("Consultando turno...", 18, true, "#102A43");
            layout.addView(stateText, matchWrapTop(28));

            summaryText = text("", 15, false, "#486581");
            summaryText.setPadding(dp(14), dp(14), dp(14), dp(14));
            summaryText.setBackground(rounded("#FFFFFF", 10));
            layout.addView(summaryText, matchWrapTop(10));

            layout.addView(
                text("EFECTIVO CONTADO", 13, true, "#829AB1"),
                matchWrapTop(24)
            );
            // Starts disabled; only renderCurrent or renderError turn it on, and only when the
            // server reported that the shift can be closed.
            countedInput = new EditText(activity);
            countedInput.setHint("0.00");
            countedInput.setTextSize(22);
            countedInput.setSingleLine(true);
            countedInput.setInputType(
                InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
            );
            countedInput.setPadding(dp(14), dp(10), dp(14), dp(10));
            countedInput.setEnabled(false);
            layout.addView(
                countedInput,
                matchHeightTop(58, 8)
            );

            layout.addView(
                text("NOTAS DE CIERRE", 13, true, "#829AB1"),
                matchWrapTop(22)
            );
            notesInput = new EditText(activity);
            notesInput.setText("Cierre de turno desde POS Móvil");
            notesInput.setHint("Notas opcionales");
            notesInput.setTextSize(15);
            notesInput.setMinLines(2);
            notesInput.setMaxLines(4);
            notesInput.setPadding(dp(14), dp(10), dp(14), dp(10));
            // Caps typed notes at 500 characters, the same limit askConfirmation checks before
            // sending.
            notesInput.setFilters(
                new InputFilter[]{
                    new InputFilter.LengthFilter(500)
                }
            );
            notesInput.setEnabled(false);
            layout.addView(
                notesInput,
                matchHeightTop(96, 8)
            );

            // Disabled plus 0.55 alpha is the dimmed state used throughout; every enable of this
            // button also resets alpha to 1.
            closeButton = button("CONFIRMAR CIERRE", "#C62828");
            closeButton.setEnabled(false);
            closeButton.setAlpha(0.55f);
            closeButton.setOnClickListener(view -> askConfirmation());
            layout.addView(closeButton, matchHeightTop(58, 18));

            refreshButton = button("ACTUALIZAR ESTADO", "#486581");
            refreshButton.setOnClickListener(view -> refresh());
            layout.addView(refreshButton, matchHeightTop(54, 10));

            Button back = button("VOLVER A INICIO", "#627D98");
            // Shuts the executor down before leaving, so queued tasks are dropped, then replaces
            // the content with the context screen.
            back.setOnClickListener(view -> {
                executor.shutdownNow();
                ContextScreen.show(activity, secureStore, deviceUuid);
            });
            layout.addView(back, matchHeightTop(54, 10));

            activity.setContentView(root);
            // Called right after the content is set, so the "Consultando turno..." placeholder is
            // replaced by the fetched state or an error.
            refresh();
        }

        /**
         * Credentials are read from secureStore on the worker thread. current is assigned only on
         * success, so after a failed refresh renderError still sees the previous result and can
         * re-enable editing.
         */
        private void refresh() {
            if (busy) {
                return;
            }
            busy = true;
            setBusy(true);
            stateText.setText("Consultando turno...");
            executor.execute(() -> {
                try {
                    CashApiClient.CurrentResult result =
                        new CashApiClient().current(
                            secureStore.getString("base_url"),
                            secureStore.getString("credential"),
                            deviceUuid
                        );
                    activity.runOnUiThread(() -> {
                        busy = false;
                        current = result;
                        renderCurrent(result);
                    });
                } catch (final Exception error) {
                    activity.runOnUiThread(() -> {
                        busy = false;
                        renderError(error, false);
                    });
                }
            });
        }

        /**
         * Three outcomes: with no open shift (open false or shift null) everything is locked and
         * the pending close is dropped; when canClose is true the inputs are enabled and the
         * button reads "REINTENTAR CIERRE" if a failed close left a pending ID; otherwise the
         * close is blocked with a reason.
         */
        private void renderCurrent(CashApiClient.CurrentResult result) {
            refreshButton.setEnabled(true);
            if (!result.open || result.shift == null) {
                stateText.setText("NO HAY TURNO ABIERTO");
                stateText.setTextColor(Color.parseColor("#627D98"));
                summaryText.setText(
                    "Este usuario no tiene un turno móvil abierto."
                );
                countedInput.setEnabled(false);
                notesInput.setEnabled(false);
                closeButton.setEnabled(false);
                closeButton.setAlpha(0.55f);
                pendingRequestId = null;
                pendingCountedCash = null;
                pendingNotes = null;
                return;
            }

            CashApiClient.Shift shift = result.shift;
            summaryText.setText(summary(shift, result));

            if (result.canClose) {
                stateText.setText("TURNO LISTO PARA CIERRE");
                stateText.setTextColor(Color.parseColor("#2E7D32"));
                countedInput.setEnabled(true);
                notesInput.setEnabled(true);
                closeButton.setEnabled(true);
                closeButton.setAlpha(1f);
                closeButton.setText(
                    pendingRequestId == null
                        ? "CONFIRMAR CIERRE"
                        : "REINTENTAR CIERRE"
                );
            } else {
                String reason;
                // The reason checks run in order, so visitOpen true with openSalesCount 3 reports
                // only the open visit.
                if (result.visitOpen) {
                    reason =
                        "Existe una visita móvil abierta.";
                } else if (result.openSalesCount > 0) {
                    reason =
                        "Existen ventas abiertas en este turno.";
                } else {
                    reason =
                        "El servidor todavía no permite cerrar el turno.";
                }
                stateText.setText("CIERRE BLOQUEADO");
                stateText.setTextColor(Color.parseColor("#C62828"));
                countedInput.setEnabled(false);
                notesInput.setEnabled(false);
                closeButton.setEnabled(false);
                closeButton.setAlpha(0.55f);
                // Appended after summary() has set the text, so the reason follows the totals; the
                // pending close is kept here, so a retry can reuse its ID once closing is allowed
                // again.
                summaryText.append("\n\nMotivo: " + reason);
            }
        }

        /**
         * The guard also covers a tap that arrives after renderClosed cleared current. counted and
         * notes are captured when the dialog is built, so edits made while it is open do not
         * change what performClose sends.
         */
        private void askConfirmation() {
            if (busy || current == null || !current.canClose
                || current.shift == null) {
                return;
            }

            String counted;
            try {
                counted = normalizeMoney(countedInput.getText().toString());
            } catch (Exception error) {
                stateText.setText("Captura un efectivo contado válido.");
                stateText.setTextColor(Color.parseColor("#C62828"));
                return;
            }

            String notes = notesInput.getText().toString().trim();
            // Mirrors the 500-character input filter; the text is checked after trimming.
            if (notes.length() > 500) {
                stateText.setText("Las notas son demasiado largas.");
                stateText.setTextColor(Color.parseColor("#C62828"));
                return;
            }

            // Difference is counted minus expected; counted "1500.00" against expected "1480.50"
            // shows "19.50", and a shortage shows a negative value such as "-20.00".
            String expected = current.shift.expectedCash;
            String difference = moneyDifference(counted, expected);
            String message =
                "Turno: " + current.shift.shiftNumber + "\n"
                    + "Efectivo esperado: $" + expected + "\n"
                    + "Efectivo contado: $" + counted + "\n"
                    + "Diferencia: $" + difference + "\n\n"
                    + "¿Confirmar el cierre del turno?";

            new AlertDialog.Builder(activity)
                .setTitle("Confirmar cierre")
                .setMessage(message)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton(
                    "CERRAR TURNO",
                    (dialog, which) -> performClose(counted, notes)
                )
                .show();
        }

        /**
         * Submits the close. The first attempt creates a request ID and freezes the counted cash
         * and notes with it. Until that pending state is cleared, a retry with the same values
         * sends the same ID, so the server can treat it as the same close. Edited values get a
         * new ID, so what is sent is what the dialog showed.
         */
        private void performClose(String countedCash, String notes) {
            // Rechecks busy because this runs from the dialog callback, after the busy check in
            // askConfirmation.
            if (busy) {
                return;
            }

            String requestId = pendingRequestId;
            // A failed close of "100.00" retried with "100.00" and the same notes reuses the ID;
            // retrying with "120.00" creates a new one and replaces all three pending fields.
            if (requestId == null || !countedCash.equals(pendingCountedCash)
                || !notes.equals(pendingNotes)) {
                requestId = UUID.randomUUID().toString();
                pendingRequestId = requestId;
                pendingCountedCash = countedCash;
                pendingNotes = notes;
            }

            busy = true;
            setBusy(true);
            stateText.setText("Cerrando turno...");
            stateText.setTextColor(Color.parseColor("#102A43"));

            // Copied into a final local because requestId may be reassigned above and the lambda
            // needs an effectively final value.
            final String closeRequestId = requestId;
            executor.execute(() -> {
                try {
                    CashApiClient.CloseResult result =
                        new CashApiClient().close(
                            secureStore.getString("base_url"),
                            secureStore.getString("credential"),
                            deviceUuid,
                            countedCash,
                            notes,
                            closeRequestId
                        );
                    // Clearing the pending fields before rendering means any later close starts
                    // with a fresh ID.
                    activity.runOnUiThread(() -> {
                        pendingRequestId = null;
                        pendingCountedCash = null;
                        pendingNotes = null;
                        busy = false;
                        renderClosed(result);
                    });
                } catch (final Exception error) {
                    // The pending fields are left untouched here; renderError decides whether to
                    // keep them based on the error code.
                    activity.runOnUiThread(() -> {
                        busy = false;
                        renderError(error, true);
                    });
                }
            });
        }

        /**
         * Nulling current keeps askConfirmation, setBusy and renderError from re-enabling the
         * inputs; an empty countedCash or differenceAmount is shown as "0.00", and closedAt is
         * added only when non-empty.
         */
        private void renderClosed(CashApiClient.CloseResult result) {
            current = null;
            CashApiClient.Shift shift = result.shift;
            stateText.setText("CIERRE CONFIRMADO");
            stateText.setTextColor(Color.parseColor("#2E7D32"));
            String text =
                "Turno: " + shift.shiftNumber + " · " + shift.status + "\n"
                    + "Ventas: " + shift.salesCount + "\n"
                    + "Ventas totales: $" + shift.salesTotal + "\n"
                    + "Ventas efectivo: $" + shift.cashSalesTotal + "\n"
                    + "Efectivo esperado: $" + shift.expectedCash + "\n"
                    + "Efectivo contado: $"
                    + (shift.countedCash.isEmpty() ? "0.00" : shift.countedCash)
                    + "\n"
                    + "Diferencia: $"
                    + (
                        shift.differenceAmount.isEmpty()
                            ? "0.00"
                            : shift.differenceAmount
                    );
            if (!shift.closedAt.isEmpty()) {
                text += "\nCerrado: " + shift.closedAt;
            }
            summaryText.setText(text);
            countedInput.setEnabled(false);
            notesInput.setEnabled(false);
            closeButton.setText("TURNO CERRADO");
            closeButton.setEnabled(false);
            closeButton.setAlpha(0.55f);
            // Refresh stays available so the user can fetch the state after the close.
            refreshButton.setEnabled(true);
        }

        /**
         * The exception message is used as an error code. Codes in the permanent list drop the
         * pending close so the next attempt gets a new ID. Any other close failure, such as an
         * HTTP_ code, "MOBILE_CASH_CLOSE_FAILED" or an empty message, keeps the ID and invites a
         * retry.
         */
        private void renderError(Exception error, boolean closeAttempt) {
            String code = error.getMessage() == null
                ? ""
                : error.getMessage().trim();
            stateText.setText(errorMessage(code));
            stateText.setTextColor(Color.parseColor("#C62828"));
            refreshButton.setEnabled(true);

            boolean permanent =
                "COUNTED_CASH_INVALID".equals(code)
                    || "MOBILE_CASH_CLOSE_NOTES_INVALID".equals(code)
                    || "MOBILE_CASH_SHIFT_REQUIRED".equals(code)
                    || "MOBILE_CASH_SHIFT_CONTEXT_MISMATCH".equals(code)
                    || "MOBILE_CASH_CLOSE_VISIT_OPEN".equals(code)
                    || "MOBILE_CASH_CLOSE_OPEN_SALES".equals(code)
                    || "MOBILE_CASH_CLOSE_MERCHANDISE_PENDING".equals(code);

            if (closeAttempt && permanent) {
                pendingRequestId = null;
                pendingCountedCash = null;
                pendingNotes = null;
                closeButton.setText("CONFIRMAR CIERRE");
            }
            if (closeAttempt && !permanent && pendingRequestId != null) {
                stateText.append(
                    "\nPuedes reintentar el mismo cierre de forma segura."
                );
                closeButton.setText("REINTENTAR CIERRE");
            }

            // Editing comes back only when the last good result still allows closing; otherwise
            // the inputs stay disabled as setBusy(true) left them, and the close button is dimmed.
            if (current != null && current.open && current.canClose) {
                countedInput.setEnabled(true);
                notesInput.setEnabled(true);
                closeButton.setEnabled(true);
                closeButton.setAlpha(1f);
            } else {
                closeButton.setEnabled(false);
                closeButton.setAlpha(0.55f);
            }
        }

        /**
         * Exact codes are checked first, then any "HTTP_" prefix, then empty; "HTTP_500" gives the
         * communication message and "TIMEOUT" gives the generic text followed by ": TIMEOUT".
         */
        private String errorMessage(String code) {
            if ("MOBILE_CASH_CLOSE_MERCHANDISE_PENDING".equals(code)) {
                return "Primero debes completar y confirmar el corte de mercancía.";
            }
            if ("MOBILE_CASH_CLOSE_VISIT_OPEN".equals(code)) {
                return "Existe una visita móvil abierta. Ciérrala antes de cerrar el día.";
            }
            if ("MOBILE_CASH_CLOSE_OPEN_SALES".equals(code)) {
                return "Existen ventas abiertas. Complétalas o cancélalas antes del cierre.";
            }
            if ("MOBILE_CASH_SHIFT_REQUIRED".equals(code)) {
                return "No existe un turno móvil abierto.";
            }
            if ("COUNTED_CASH_INVALID".equals(code)) {
                return "El efectivo contado no es válido.";
            }
            if ("MOBILE_CASH_CLOSE_NOTES_INVALID".equals(code)) {
                return "Las notas de cierre no son válidas.";
            }
            if ("MOBILE_CASH_CLOSE_FAILED".equals(code)) {
                return "El servidor no pudo completar el cierre.";
            }
            if (code.startsWith("HTTP_")) {
                return "No fue posible comunicarse correctamente con el servidor.";
            }
            if (code.isEmpty()) {
                return "No fue posible completar la operación.";
            }
            return "No fue posible completar la operación: " + code;
        }

        /**
         * Amounts are the shift's strings shown as received with a "$" prefix; open sales and the
         * visit flag come from the result rather than the shift.
         */
        private String summary(
            CashApiClient.Shift shift,
            CashApiClient.CurrentResult result
        ) {
            return "Turno: " + shift.shiftNumber + " · " + shift.status + "\n"
                + "Fondo inicial: $" + shift.openingAmount + "\n"
                + "Ventas completadas: " + shift.salesCount + "\n"
                + "Ventas totales: $" + shift.salesTotal + "\n"
                + "Efectivo: $" + shift.cashSalesTotal + "\n"
                + "Tarjeta: $" + shift.cardSalesTotal + "\n"
                + "Transferencia: $" + shift.transferSalesTotal + "\n"
                + "Crédito: $" + shift.creditSalesTotal + "\n"
                + "Ingresos de caja: $" + shift.incomeTotal + "\n"
                + "Egresos de caja: $" + shift.expenseTotal + "\n"
                + "Efectivo esperado: $" + shift.expectedCash + "\n"
                + "Ventas abiertas: " + result.openSalesCount + "\n"
                + "Visita abierta: " + (result.visitOpen ? "SÍ" : "NO");
        }

        /**
         * Trims, turns a comma into a dot, then accepts 0 or up to ten digits without a leading
         * zero, plus one or two decimals: " 12,5" becomes "12.50", while "012", "1.234" and "-5"
         * throw COUNTED_CASH_INVALID. setScale(2) never has to round because the pattern allows at
         * most two decimals.
         */
        private String normalizeMoney(String raw) {
            String value = raw == null ? "" : raw.trim().replace(',', '.');
            if (!value.matches("^(?:0|[1-9][0-9]{0,9})(?:\\.[0-9]{1,2})?$")) {
                throw new IllegalArgumentException("COUNTED_CASH_INVALID");
            }
            BigDecimal parsed = new BigDecimal(value);
            if (parsed.signum() < 0) {
                throw new IllegalArgumentException("COUNTED_CASH_INVALID");
            }
            return parsed.setScale(2).toPlainString();
        }

        /**
         * setScale(2) without a rounding mode throws when expected has more than two decimals, and
         * a null or non-numeric expected also throws; each case is caught and shown as "0.00".
         */
        private String moneyDifference(String counted, String expected) {
            try {
                return new BigDecimal(counted)
                    .subtract(new BigDecimal(expected))
                    .setScale(2)
                    .toPlainString();
            } catch (Exception ignored) {
                return "0.00";
            }
        }

        /**
         * Always disables and dims the close button whatever the value; renderCurrent and
         * renderError re-enable it. The inputs stay editable only when not busy and current allows
         * closing.
         */
        private void setBusy(boolean value) {
            refreshButton.setEnabled(!value);
            closeButton.setEnabled(false);
            closeButton.setAlpha(0.55f);
            boolean canEdit =
                !value && current != null && current.open && current.canClose;
            countedInput.setEnabled(canEdit);
            notesInput.setEnabled(canEdit);
        }

        /**
         * Text sizes are passed straight to setTextSize, which treats them as sp.
         */
        private TextView text(
            String value,
            int size,
            boolean bold,
            String color
        ) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(Color.parseColor(color));
            view.setGravity(Gravity.START);
            if (bold) {
                view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            return view;
        }

        private Button button(String value, String color) {
            Button button = new Button(activity);
            button.setText(value);
            button.setTextColor(Color.WHITE);
            button.setTextSize(14);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setBackground(rounded(color, 10));
            return button;
        }

        /**
         * The radius is given in dp and converted to pixels.
         */
        private GradientDrawable rounded(String color, int radius) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(color));
            drawable.setCornerRadius(dp(radius));
            return drawable;
        }

        private LinearLayout.LayoutParams matchWrap() {
            return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        private LinearLayout.LayoutParams matchWrapTop(int topDp) {
            LinearLayout.LayoutParams params = matchWrap();
            params.topMargin = dp(topDp);
            return params;
        }

        /**
         * Fixed height in dp for inputs and buttons, full width, with a top margin in dp.
         */
        private LinearLayout.LayoutParams matchHeightTop(int heightDp, int topDp) {
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(heightDp)
                );
            params.topMargin = dp(topDp);
            return params;
        }

        /**
         * Multiplies by the display density and rounds; 20 dp at density 2.75 gives 55 px.
         */
        private int dp(int value) {
            return Math.round(
                value * activity.getResources().getDisplayMetrics().density
            );
        }
    }
}
