/*
 * Builds a code-only Android screen for opening a mobile cash shift. The static entry point
 * creates a Controller, which lays out the views and then asks the server at once for the current
 * shift. Network calls run on one single-thread executor and post their results back with
 * runOnUiThread. The busy flag stops a refresh and an open request from overlapping. Opening needs
 * a confirmation dialog, and the request id is kept across failed attempts with the same amount
 * and notes, so a retry sends the same id. Server error codes become Spanish messages in the state
 * text.
 */
package mx.com.midabex.posmovil;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ViewGroup;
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
 * Pantalla para iniciar una jornada de caja móvil.
 */
public final class CashOpenScreen {
    /**
     * Private, so the screen is reached only through the static show method.
     */
    private CashOpenScreen() {
    }

    public static void show(
        MainActivity activity,
        SecureStore secureStore,
        String deviceUuid,
        ApiClient.ContextResult context,
        String businessName
    ) {
        // Each call builds a new Controller with its own executor and views; nothing is kept from
        // an earlier display.
        new Controller(activity, secureStore, deviceUuid, context, businessName).show();
    }

    /**
     * The view fields are assigned in show, so refresh, renderCurrent, performOpen and the render
     * methods assume show has already run; only setBusy tolerates missing views.
     */
    private static final class Controller {
        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        /**
         * One worker thread runs every network call in submission order, so a refresh and an open
         * never run in parallel; only the back button shuts it down.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private EditText openingAmountInput;
        private EditText notesInput;
        private TextView stateText;
        private TextView shiftText;
        private Button openButton;
        private Button refreshButton;

        /**
         * Read and written only on the UI thread in this class (click handlers and runOnUiThread
         * blocks); while true, refresh, confirmOpen and performOpen return without doing anything.
         */
        private volatile boolean busy = false;
        // Se reutiliza el mismo id mientras se reintenta la apertura con los mismos datos.
        private String pendingRequestId;
        /**
         * These hold the amount and notes that pendingRequestId was created for; performOpen
         * compares them with the new values to decide whether to reuse the id.
         */
        private String pendingOpeningAmount;
        private String pendingNotes;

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
            // A null name becomes empty, so show can decide with isEmpty alone whether to add the
            // business line.
            this.businessName = businessName == null ? "" : businessName.trim();
        }

        void show() {
            ScrollView scrollView = new ScrollView(activity);
            // Lets the content stretch to the full screen height when it is shorter than the
            // viewport.
            scrollView.setFillViewport(true);
            scrollView.setBackgroundColor(Color.parseColor("#F5F7FA"));

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(20), dp(28), dp(20), dp(36));
            // FrameLayout parameters are used because ScrollView lays out its single child as a
            // FrameLayout does.
            scrollView.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            TextView title = text("INICIAR JORNADA", 28, true, "#102A43");
            root.addView(title, matchWrap());
            if (!businessName.isEmpty()) {
                root.addView(text(businessName, 16, false, "#627D98"), matchWrapTop(4));
            }

            String unitCode = context.mobileUnitCode;
            String unitName = context.mobileUnitName == null ? "" : context.mobileUnitName.trim();
            // For example, code "U1" with name "Norte" shows "U1 · Norte", while a blank name
            // shows the code alone.
            String unitText = unitName.isEmpty() ? unitCode : unitCode + " · " + unitName;
            root.addView(text(unitText, 16, true, "#334E68"), matchWrapTop(18));
            root.addView(text("Apertura de caja móvil", 13, false, "#829AB1"), matchWrapTop(6));

            stateText = text("Consultando estado...", 16, true, "#102A43");
            root.addView(stateText, matchWrapTop(26));
            shiftText = text("", 15, false, "#334E68");
            root.addView(shiftText, matchWrapTop(10));

            openingAmountInput = new EditText(activity);
            openingAmountInput.setHint("Fondo inicial");
            // Starts at "0.00", so the empty check in confirmOpen fails only if the user clears
            // the field.
            openingAmountInput.setText("0.00");
            openingAmountInput.setSingleLine(true);
            // The keyboard is numeric, but the amount stays text: it is trimmed and sent as typed,
            // with no parsing on the device.
            openingAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            openingAmountInput.setTextSize(17f);
            root.addView(openingAmountInput, matchHeightTop(58, 22));

            notesInput = new EditText(activity);
            notesInput.setHint("Notas de apertura (opcional)");
            notesInput.setMinLines(2);
            notesInput.setMaxLines(4);
            notesInput.setTextSize(16f);
            root.addView(notesInput, matchHeightTop(92, 12));

            openButton = button("CONFIRMAR INICIO DE JORNADA", "#1565C0");
            openButton.setOnClickListener(v -> confirmOpen());
            root.addView(openButton, matchHeightTop(62, 18));

            refreshButton = button("ACTUALIZAR ESTADO", "#486581");
            refreshButton.setOnClickListener(v -> refresh());
            root.addView(refreshButton, matchHeightTop(54, 10));

            Button backButton = button("VOLVER A INICIO", "#627D98");
            // Stopping the executor interrupts any running request and refuses new ones before
            // ContextScreen replaces the content.
            backButton.setOnClickListener(v -> {
                executor.shutdownNow();
                ContextScreen.show(activity, secureStore, deviceUuid);
            });
            root.addView(backButton, matchHeightTop(54, 10));

            activity.setContentView(scrollView);
            // This first query decides whether the form is usable; until its result arrives,
            // setBusy(true) keeps the inputs and buttons disabled.
            refresh();
        }

        private void refresh() {
            if (busy) return;
            busy = true;
            setBusy(true);
            stateText.setText("Consultando estado...");
            stateText.setTextColor(Color.parseColor("#102A43"));

            // The base URL and credential are read from secureStore on the worker thread for every
            // request, not cached in the controller.
            executor.execute(() -> {
                try {
                    CashApiClient.CurrentResult result = new CashApiClient().current(
                        secureStore.getString("base_url"),
                        secureStore.getString("credential"),
                        deviceUuid
                    );
                    activity.runOnUiThread(() -> {
                        // On success setBusy(false) is not called, because renderCurrent sets
                        // every control's enabled state itself.
                        busy = false;
                        renderCurrent(result);
                    });
                } catch (Exception e) {
                    // The message is mapped on the worker thread, so only the final string is
                    // passed to the UI thread.
                    String error = safeError(e.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        setBusy(false);
                        stateText.setText(error);
                        stateText.setTextColor(Color.parseColor("#B71C1C"));
                    });
                }
            });
        }

        private void renderCurrent(CashApiClient.CurrentResult result) {
            // All four conditions must hold to show the shift as open; any other reply, including
            // a null result or a shift in another status, falls through to the ready-to-open
            // state.
            if (result != null && result.open && result.shift != null
                && "OPEN".equals(result.shift.status)) {
                stateText.setText("JORNADA YA INICIADA");
                stateText.setTextColor(Color.parseColor("#2E7D32"));
                shiftText.setText(
                    "Turno: " + result.shift.shiftNumber
                        + " · " + result.shift.status
                        + "\nFondo inicial: $" + result.shift.openingAmount
                );
                // With a shift already open, the form stays locked and only the refresh button
                // remains usable.
                openingAmountInput.setEnabled(false);
                notesInput.setEnabled(false);
                openButton.setEnabled(false);
                openButton.setText("TURNO ABIERTO");
                refreshButton.setEnabled(true);
                return;
            }

            // Reached when no open shift was reported, so the register from the pairing context is
            // shown and the form is unlocked.
            stateText.setText("LISTO PARA INICIAR JORNADA");
            stateText.setTextColor(Color.parseColor("#2E7D32"));
            shiftText.setText("Caja: " + context.registerName + " (" + context.registerCode + ")");
            openingAmountInput.setEnabled(true);
            notesInput.setEnabled(true);
            openButton.setEnabled(true);
            openButton.setText("CONFIRMAR INICIO DE JORNADA");
            refreshButton.setEnabled(true);
        }

        private void confirmOpen() {
            if (busy) return;
            // Both values are captured when the button is pressed; the dialog passes these copies
            // on, so edits made while the dialog is up are not sent.
            String openingAmount = openingAmountInput.getText().toString().trim();
            String notes = notesInput.getText().toString().trim();
            if (openingAmount.isEmpty()) {
                openingAmountInput.setError("Captura el fondo inicial.");
                return;
            }

            // performOpen runs only from the positive button; cancelling leaves the state and any
            // pending request id unchanged.
            new AlertDialog.Builder(activity)
                .setTitle("Iniciar jornada")
                .setMessage("Se abrirá la caja móvil con fondo inicial de $" + openingAmount + ".")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Iniciar", (dialog, which) -> performOpen(openingAmount, notes))
                .show();
        }

        private void performOpen(String openingAmount, String notes) {
            // Checked again because a refresh may have started while the dialog was open.
            if (busy) return;
            // For example, a first try with "100.00" and empty notes creates id A; if it fails, a
            // retry with the same values sends A again, but changing the amount to "150.00"
            // creates a new id B.
            if (pendingRequestId == null
                || !openingAmount.equals(pendingOpeningAmount)
                || !notes.equals(pendingNotes)) {
                pendingRequestId = UUID.randomUUID().toString();
                pendingOpeningAmount = openingAmount;
                pendingNotes = notes;
            }
            // A local copy, so the worker uses this attempt's id even if the fields change before
            // it runs.
            String requestId = pendingRequestId;
            busy = true;
            setBusy(true);
            stateText.setText("Iniciando jornada...");
            stateText.setTextColor(Color.parseColor("#102A43"));

            executor.execute(() -> {
                try {
                    CashApiClient.OpenResult result = new CashApiClient().open(
                        secureStore.getString("base_url"),
                        secureStore.getString("credential"),
                        deviceUuid,
                        openingAmount,
                        notes,
                        requestId
                    );
                    activity.runOnUiThread(() -> {
                        // The pending data is cleared only when the server answers without an
                        // exception, so the next open gets a fresh id; after an exception it is
                        // kept for the retry.
                        pendingRequestId = null;
                        pendingOpeningAmount = null;
                        pendingNotes = null;
                        busy = false;
                        renderOpened(result);
                    });
                } catch (Exception e) {
                    String error = safeError(e.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        setBusy(false);
                        stateText.setText(error);
                        stateText.setTextColor(Color.parseColor("#B71C1C"));
                    });
                }
            });
        }

        private void renderOpened(CashApiClient.OpenResult result) {
            CashApiClient.Shift shift = result == null ? null : result.shift;
            // A reply without an OPEN shift shows an error and unlocks the form; the pending id
            // was already cleared, so a new attempt uses a new id.
            if (shift == null || !"OPEN".equals(shift.status)) {
                stateText.setText("No fue posible confirmar la jornada.");
                stateText.setTextColor(Color.parseColor("#B71C1C"));
                setBusy(false);
                return;
            }

            stateText.setText("JORNADA INICIADA");
            stateText.setTextColor(Color.parseColor("#2E7D32"));
            shiftText.setText(
                "Turno: " + shift.shiftNumber
                    + " · " + shift.status
                    + "\nFondo inicial: $" + shift.openingAmount
            );
            // Same locked state as when renderCurrent finds a shift that is already open.
            openingAmountInput.setEnabled(false);
            notesInput.setEnabled(false);
            openButton.setEnabled(false);
            openButton.setText("TURNO ABIERTO");
            refreshButton.setEnabled(true);
        }

        /**
         * The null checks let this run even before show has created the views.
         */
        private void setBusy(boolean value) {
            if (openButton != null) openButton.setEnabled(!value);
            if (refreshButton != null) refreshButton.setEnabled(!value);
            if (openingAmountInput != null) openingAmountInput.setEnabled(!value);
            if (notesInput != null) notesInput.setEnabled(!value);
        }

        private String safeError(String error) {
            // A null or blank message falls to the default branch as an empty string and gets the
            // generic text.
            String normalized = error == null ? "" : error.trim();
            switch (normalized) {
                case "MOBILE_CASH_SHIFT_ALREADY_OPEN":
                    return "Ya existe un turno de caja abierto.";
                case "MOBILE_REGISTER_IN_USE":
                    return "La caja está ocupada por otro usuario.";
                case "MOBILE_UNIT_INACTIVE":
                    return "La unidad móvil está inactiva.";
                case "MOBILE_DEVICE_TOKEN_REQUIRED":
                // Both token codes share one message, since either means the device session must
                // be renewed.
                case "MOBILE_DEVICE_TOKEN_INVALID":
                    return "La sesión del dispositivo ya no es válida.";
                case "MOBILE_CASH_OPENING_AMOUNT_INVALID":
                // Three codes share the invalid-amount message.
                case "OPENING_AMOUNT_INVALID":
                case "COUNTED_CASH_INVALID":
                    return "El fondo inicial es inválido.";
                case "MOBILE_CASH_OPEN_NOTES_INVALID":
                    return "Las notas de apertura son demasiado largas.";
                case "MOBILE_CASH_OPEN_VISIT_OPEN":
                    return "Hay una visita abierta. Ciérrala antes de iniciar una nueva jornada.";
                case "MOBILE_REQUEST_ID_CONFLICT":
                    return "La solicitud ya fue utilizada con datos diferentes.";
                case "MOBILE_CASH_OPEN_FAILED":
                    return "No fue posible iniciar la jornada.";
                default:
                    // An unknown message is appended, so "timeout" becomes "No fue posible iniciar
                    // la jornada: timeout".
                    return normalized.isEmpty()
                        ? "No fue posible consultar o iniciar la jornada."
                        : "No fue posible iniciar la jornada: " + normalized;
            }
        }

        private Button button(String value, String backgroundColor) {
            Button button = new Button(activity);
            button.setText(value);
            // The labels are already written in capitals, so automatic upper-casing is turned off.
            button.setAllCaps(false);
            button.setTextSize(16f);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTextColor(Color.WHITE);
            button.setGravity(android.view.Gravity.CENTER);

            // A rounded, solid-colour drawable replaces the default button background, with a 12
            // dp corner radius.
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor(backgroundColor));
            background.setCornerRadius(dp(12));
            button.setBackground(background);
            return button;
        }

        private TextView text(String value, int sizeSp, boolean bold, String color) {
            TextView textView = new TextView(activity);
            textView.setText(value);
            // The int overload of setTextSize treats the value as sp.
            textView.setTextSize(sizeSp);
            textView.setTextColor(Color.parseColor(color));
            if (bold) textView.setTypeface(Typeface.DEFAULT_BOLD);
            return textView;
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

        private LinearLayout.LayoutParams matchHeightTop(int heightDp, int topDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(heightDp)
            );
            params.topMargin = dp(topDp);
            return params;
        }

        private int dp(int value) {
            // Converts dp to pixels with rounding; for example, at density 2.625, 20 dp is 52.5
            // and rounds to 53 px.
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
