/*
 * Builds an Android screen in code where a route user starts and finishes a visit to one customer,
 * and keeps the buttons in step with the server's view of the current visit. show checks the
 * customer, builds the layout, then calls loadCurrent. Each network call (current, start, finish)
 * runs on one background thread and posts its outcome back through runOnUiThread, where a render
 * method updates the texts and calls setActions. A busy flag set before each call blocks
 * overlapping actions, and a closed flag set when returning to the route screen makes late
 * callbacks do nothing. Start and finish request ids survive failures, so a retry resends the same
 * id until a success or a refreshed state clears it.
 */
package mx.com.midabex.posmovil;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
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
 * Visit lifecycle screen for one route customer.
 * Handles starting and finishing a visit.
 */
public final class VisitScreen {

    private VisitScreen() {
        // Static entry point only.
    }

    /**
     * Creates a fresh Controller on each call, so every display has its own executor, flags and
     * pending ids. context must be non-null because its unit fields are read while the layout is
     * built.
     */
    public static void show(
        MainActivity activity,
        SecureStore secureStore,
        String deviceUuid,
        ApiClient.ContextResult context,
        String businessName,
        RouteApiClient.Customer customer
    ) {
        new Controller(activity, secureStore, deviceUuid, context, businessName, customer).show();
    }

    /**
     * Owns the views and visit state for one displayed screen. Its mutable fields are changed only
     * on the UI thread; the background lambdas read only final fields and captured locals.
     */
    private static final class Controller {
        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        private final RouteApiClient.Customer customer;
        /**
         * A single thread runs requests one at a time in submission order. backToRoute stops it
         * with shutdownNow, which interrupts a call in progress.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private TextView stateText;
        private TextView detailText;
        private EditText notesInput;
        private Button refreshButton;
        private Button startButton;
        private Button finishButton;
        private Button backButton;
        /**
         * Last visit the server reported as active, which may belong to another customer; null
         * when none is known. The error renderers use it to decide whether finish stays enabled.
         */
        private VisitApiClient.Visit activeVisit;

        /**
         * Created on the first start or finish attempt and reused across failures. Cleared on
         * success, or when a refresh shows the outcome is already settled.
         */
        private String pendingStartRequestId;
        private String pendingFinishRequestId;
        /**
         * True from dispatching a request until its UI callback renders; every user action returns
         * early while it is set.
         */
        private boolean busy = false;
        /**
         * Set once in backToRoute and never reset; every UI callback checks it and drops its
         * result if the screen was left.
         */
        private boolean closed = false;

        Controller(
            MainActivity activity,
            SecureStore secureStore,
            String deviceUuid,
            ApiClient.ContextResult context,
            String businessName,
            RouteApiClient.Customer customer
        ) {
            this.activity = activity;
            this.secureStore = secureStore;
            this.deviceUuid = deviceUuid;
            this.context = context;
            // Normalising null to an empty trimmed string lets show test isEmpty without a null
            // check, and passes the same value back to MyRouteScreen.
            this.businessName = businessName == null ? "" : businessName.trim();
            this.customer = customer;
        }

        void show() {
            // routeCustomerId is compared against every reported visit and sent with start, so ids
            // below 1 are rejected before any view is built.
            if (customer == null || customer.routeCustomerId < 1 || customer.id < 1) {
                throw new IllegalArgumentException("VISIT_CUSTOMER_INVALID");
            }

            ScrollView root = new ScrollView(activity);
            // Stretches the body to the full height even when the content is shorter than the
            // screen.
            root.setFillViewport(true);
            root.setBackgroundColor(Color.parseColor("#F5F7FA"));

            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(20), dp(28), dp(20), dp(36));
            root.addView(body, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ));

            TextView title = text("VISITA DE CLIENTE", 26, true, "#102A43");
            body.addView(title, matchWrap());

            if (!businessName.isEmpty()) {
                TextView business = text(businessName, 15, false, "#627D98");
                body.addView(business, matchWrapTop(4));
            }

            // Shows the unit code alone, or "code · name" when the name is not blank; for example
            // code U1 with name " Norte " gives "U1 · Norte".
            String unit = context.mobileUnitCode;
            if (context.mobileUnitName != null && !context.mobileUnitName.trim().isEmpty()) {
                unit += " · " + context.mobileUnitName.trim();
            }
            TextView unitText = text(unit, 15, true, "#334E68");
            body.addView(unitText, matchWrapTop(16));

            LinearLayout customerCard = new LinearLayout(activity);
            customerCard.setOrientation(LinearLayout.VERTICAL);
            customerCard.setPadding(dp(16), dp(14), dp(16), dp(14));
            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setColor(Color.WHITE);
            cardBackground.setCornerRadius(dp(12));
            cardBackground.setStroke(dp(1), Color.parseColor("#D9E2EC"));
            customerCard.setBackground(cardBackground);

            customerCard.addView(text("PARADA " + customer.stopOrder, 12, true, "#486581"), matchWrap());
            customerCard.addView(text(customer.name, 20, true, "#102A43"), matchWrapTop(5));
            // customerNumber, address and phone are tested with isEmpty directly, so the Customer
            // must carry non-null strings; empty ones are simply left off the card.
            if (!customer.customerNumber.isEmpty()) {
                customerCard.addView(text(customer.customerNumber, 13, false, "#627D98"), matchWrapTop(3));
            }
            if (!customer.address.isEmpty()) {
                customerCard.addView(text(customer.address, 15, false, "#334E68"), matchWrapTop(10));
            }
            if (!customer.phone.isEmpty()) {
                customerCard.addView(text(customer.phone, 15, false, "#334E68"), matchWrapTop(6));
            }
            body.addView(customerCard, matchWrapTop(20));

            // stateText and detailText are the two lines every render method rewrites; they must
            // exist before loadCurrent runs.
            stateText = text("Consultando visita...", 18, true, "#486581");
            body.addView(stateText, matchWrapTop(22));

            detailText = text("", 14, false, "#627D98");
            body.addView(detailText, matchWrapTop(8));

            notesInput = new EditText(activity);
            notesInput.setHint("Notas de la visita (opcional)");
            notesInput.setTextSize(15);
            notesInput.setMinLines(2);
            notesInput.setMaxLines(4);
            // The multi-line flag lets Enter add line breaks; the text is trimmed and capped at
            // 500 characters only when finishing.
            notesInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            body.addView(notesInput, matchWrapTop(18));

            refreshButton = button("ACTUALIZAR ESTADO");
            refreshButton.setOnClickListener(view -> loadCurrent());
            body.addView(refreshButton, matchHeightTop(52, 18));

            startButton = button("INICIAR VISITA");
            startButton.setOnClickListener(view -> startVisit());
            body.addView(startButton, matchHeightTop(54, 10));

            finishButton = button("FINALIZAR VISITA");
            finishButton.setOnClickListener(view -> finishVisit());
            body.addView(finishButton, matchHeightTop(54, 10));

            backButton = button("VOLVER A MI RUTA");
            backButton.setOnClickListener(view -> backToRoute());
            body.addView(backButton, matchHeightTop(52, 16));

            activity.setContentView(root);
            // Start and finish stay disabled until the server state is known; loadCurrent then
            // marks the screen busy.
            setActions(false, false);
            loadCurrent();
        }

        /**
         * Reads credentials on the UI thread first; if they are missing, the load error is
         * rendered without sending any request.
         */
        private void loadCurrent() {
            if (busy || closed) {
                return;
            }
            final Credentials credentials;
            try {
                credentials = credentials();
            } catch (Exception exception) {
                renderLoadError(exception);
                return;
            }

            setBusy(true);
            stateText.setText("Consultando visita...");
            // The request runs on the executor, and both the result and any exception are handed
            // back to the UI thread, where a closed screen ignores them.
            executor.execute(() -> {
                try {
                    VisitApiClient.CurrentResult result =
                        new VisitApiClient().current(credentials.baseUrl, credentials.credential, deviceUuid);
                    activity.runOnUiThread(() -> {
                        if (closed) {
                            return;
                        }
                        renderCurrent(result);
                    });
                } catch (Exception exception) {
                    activity.runOnUiThread(() -> {
                        if (closed) {
                            return;
                        }
                        renderLoadError(exception);
                    });
                }
            });
        }

        private void startVisit() {
            // Any known active visit blocks a new start, even one that belongs to another
            // customer.
            if (busy || closed || activeVisit != null) {
                return;
            }
            final Credentials credentials;
            try {
                credentials = credentials();
            } catch (Exception exception) {
                renderOperationError("No fue posible iniciar la visita.", exception);
                return;
            }

            // Reuse the pending request id so a retried start stays idempotent.
            if (pendingStartRequestId == null || pendingStartRequestId.trim().isEmpty()) {
                pendingStartRequestId = UUID.randomUUID().toString();
            }
            final String requestId = pendingStartRequestId;
            setBusy(true);
            stateText.setText("Iniciando visita...");
            executor.execute(() -> {
                try {
                    VisitApiClient.Visit visit = new VisitApiClient().start(
                        credentials.baseUrl,
                        credentials.credential,
                        deviceUuid,
                        customer.routeCustomerId,
                        requestId
                    );
                    activity.runOnUiThread(() -> {
                        if (closed) {
                            return;
                        }
                        // Clearing the id means the next start gets a new one; activeVisit comes
                        // from the server response, not from local state.
                        pendingStartRequestId = null;
                        activeVisit = visit;
                        renderActiveVisit(visit);
                    });
                } catch (Exception exception) {
                    activity.runOnUiThread(() -> {
                        if (closed) {
                            return;
                        }
                        renderOperationError("No fue posible iniciar la visita.", exception);
                    });
                }
            });
        }

        private void finishVisit() {
            // Finishing is allowed only for an OPEN visit of this same customer; any other case
            // returns silently, matching the disabled button.
            if (busy || closed || activeVisit == null || !"OPEN".equals(activeVisit.status)
                || activeVisit.routeCustomerId != customer.routeCustomerId) {
                return;
            }
            final String notes = notesInput.getText().toString().trim();
            // A note over 500 characters after trimming only shows a message; no request id is
            // created and nothing is sent.
            if (notes.length() > 500) {
                stateText.setText("Las notas no pueden exceder 500 caracteres.");
                return;
            }

            final Credentials credentials;
            try {
                credentials = credentials();
            } catch (Exception exception) {
                renderOperationError("No fue posible finalizar la visita.", exception);
                return;
            }

            // Same reuse rule as start: a finish retried after a failure keeps the id of the
            // attempt that did not confirm.
            if (pendingFinishRequestId == null || pendingFinishRequestId.trim().isEmpty()) {
                pendingFinishRequestId = UUID.randomUUID().toString();
            }
            final String requestId = pendingFinishRequestId;
            setBusy(true);
            stateText.setText("Finalizando visita...");
            executor.execute(() -> {
                try {
                    VisitApiClient.Visit visit = new VisitApiClient().finish(
                        credentials.baseUrl,
                        credentials.credential,
                        deviceUuid,
                        requestId,
                        notes
                    );
                    activity.runOnUiThread(() -> {
                        if (closed) {
                            return;
                        }
                        // Success clears the visit, its id and the notes, and re-enables start so
                        // a new visit can begin.
                        pendingFinishRequestId = null;
                        activeVisit = null;
                        notesInput.setText("");
                        // busy must be cleared before setActions, which returns early while busy
                        // is true.
                        setBusy(false);
                        stateText.setText("Visita finalizada");
                        String completedText = customer.name;
                        // endedAt must be non-null; an empty value just omits the finish time
                        // line.
                        if (!visit.endedAt.isEmpty()) {
                            completedText += "\nFinalizada: " + visit.endedAt;
                        }
                        detailText.setText(completedText);
                        setActions(true, false);
                    });
                } catch (Exception exception) {
                    activity.runOnUiThread(() -> {
                        if (closed) {
                            return;
                        }
                        renderOperationError("No fue posible finalizar la visita.", exception);
                    });
                }
            });
        }

        /**
         * A null result counts as "no active visit". In that case any pending finish id is
         * dropped, because nothing is left to finish and a later finish gets a fresh id.
         */
        private void renderCurrent(VisitApiClient.CurrentResult result) {
            setBusy(false);
            if (result == null || !result.active) {
                activeVisit = null;
                if (pendingFinishRequestId != null) {
                    pendingFinishRequestId = null;
                }
                stateText.setText("Sin visita activa");
                detailText.setText("Puedes iniciar la visita para este cliente.");
                setActions(true, false);
                return;
            }

            // Stored even when the visit belongs to another customer, which is what makes
            // startVisit refuse to start.
            activeVisit = result.visit;
            // Seeing this customer's visit active means an earlier start went through, so its
            // pending id is no longer needed for a retry.
            if (result.visit != null && result.visit.routeCustomerId == customer.routeCustomerId) {
                pendingStartRequestId = null;
            }
            renderActiveVisit(result.visit);
        }

        private void renderActiveVisit(VisitApiClient.Visit visit) {
            // Clears busy first so the setActions calls below are not ignored.
            setBusy(false);
            if (visit == null) {
                renderLoadError(new IllegalStateException("VISIT_MISSING"));
                return;
            }
            // Only a visit for this same route customer enables finish; a visit for another
            // customer disables both start and finish.
            if (visit.routeCustomerId == customer.routeCustomerId) {
                stateText.setText("Visita en curso");
                String info = customer.name;
                if (!customer.customerNumber.isEmpty()) {
                    info += "\n" + customer.customerNumber;
                }
                if (!visit.startedAt.isEmpty()) {
                    info += "\nIniciada: " + visit.startedAt;
                }
                detailText.setText(info);
                setActions(false, true);
            } else {
                stateText.setText("Hay una visita activa con otro cliente");
                // Falls back to a generic label when the other visit has no customer name; the
                // stop number is shown only when positive.
                String other = visit.customerName.isEmpty() ? "Otra parada de la ruta" : visit.customerName;
                if (!visit.customerNumber.isEmpty()) {
                    other += "\n" + visit.customerNumber;
                }
                if (visit.stopOrder > 0) {
                    other += "\nParada " + visit.stopOrder;
                }
                detailText.setText(other);
                setActions(false, false);
            }
        }

        /**
         * Unlike renderOperationError, a failed load leaves start disabled when no open visit is
         * known, since the server state is unknown. Finish stays enabled only for a cached OPEN
         * visit of this customer.
         */
        private void renderLoadError(Exception exception) {
            setBusy(false);
            stateText.setText("No fue posible consultar la visita.");
            detailText.setText(friendlyError(exception));
            if (activeVisit != null && "OPEN".equals(activeVisit.status)) {
                setActions(false, activeVisit.routeCustomerId == customer.routeCustomerId);
            } else {
                setActions(false, false);
            }
        }

        /**
         * After a failed start or finish with no open visit known, start is re-enabled so the user
         * can retry with the kept request id.
         */
        private void renderOperationError(String title, Exception exception) {
            setBusy(false);
            stateText.setText(title);
            detailText.setText(friendlyError(exception));
            if (activeVisit != null && "OPEN".equals(activeVisit.status)) {
                setActions(false, activeVisit.routeCustomerId == customer.routeCustomerId);
            } else {
                setActions(true, false);
            }
        }

        /**
         * Maps the exception message to a Spanish text. A null exception or message maps to the
         * default, and the message is trimmed before matching. Codes not listed here, such as
         * VISIT_AUTH_CONTEXT_MISSING and VISIT_MISSING, also get the default.
         */
        private String friendlyError(Exception exception) {
            String code = exception == null || exception.getMessage() == null
                ? "" : exception.getMessage().trim();
            switch (code) {
                case "MOBILE_DEVICE_TOKEN_REQUIRED":
                case "MOBILE_DEVICE_TOKEN_INVALID":
                    return "La autorización del dispositivo ya no es válida.";
                case "MOBILE_VISIT_CONTEXT_MISMATCH":
                    return "Cambió el contexto de la unidad. Vuelve a Mi Ruta.";
                case "MOBILE_VISIT_ROUTE_CUSTOMER_NOT_FOUND":
                    return "El cliente ya no está disponible en la ruta.";
                case "MOBILE_VISIT_ALREADY_OPEN":
                    return "Ya existe una visita activa.";
                case "MOBILE_VISIT_NOT_OPEN":
                    return "No existe una visita activa para finalizar.";
                case "MOBILE_REQUEST_ID_CONFLICT":
                    return "La operación no pudo confirmarse. Actualiza el estado.";
                default:
                    return "Actualiza el estado e intenta nuevamente.";
            }
        }

        /**
         * Reads both values from secureStore on every action, so a change in stored credentials
         * takes effect on the next request. Blank values throw, and stored values are trimmed.
         */
        private Credentials credentials() throws Exception {
            String credential = secureStore.getString("credential");
            String baseUrl = secureStore.getString("base_url");
            if (credential == null || credential.trim().isEmpty()
                || baseUrl == null || baseUrl.trim().isEmpty()) {
                throw new IllegalStateException("VISIT_AUTH_CONTEXT_MISSING");
            }
            return new Credentials(baseUrl.trim(), credential.trim());
        }

        /**
         * Setting busy disables every action. Clearing it re-enables only refresh and back,
         * leaving start, finish and notes to the setActions call that each render path makes
         * afterwards.
         */
        private void setBusy(boolean value) {
            busy = value;
            refreshButton.setEnabled(!value);
            backButton.setEnabled(!value);
            if (value) {
                startButton.setEnabled(false);
                finishButton.setEnabled(false);
                notesInput.setEnabled(false);
            }
        }

        /**
         * Ignored while busy, so callers clear busy first. The notes field is enabled exactly when
         * finish is.
         */
        private void setActions(boolean canStart, boolean canFinish) {
            if (busy) {
                return;
            }
            refreshButton.setEnabled(true);
            backButton.setEnabled(true);
            startButton.setEnabled(canStart);
            finishButton.setEnabled(canFinish);
            notesInput.setEnabled(canFinish);
        }

        private void backToRoute() {
            // Blocked while busy, so the user cannot leave while a request is still running.
            if (busy || closed) {
                return;
            }
            // closed is set before shutdown so a callback already queued on the UI thread is
            // dropped instead of touching this screen.
            closed = true;
            executor.shutdownNow();
            MyRouteScreen.show(activity, secureStore, deviceUuid, context, businessName);
        }

        private Button button(String label) {
            Button button = new Button(activity);
            button.setText(label);
            // Labels are already uppercase literals, so they are shown exactly as written.
            button.setAllCaps(false);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            return button;
        }

        /**
         * A null value shows as empty text; colorHex goes to Color.parseColor, which throws on a
         * malformed colour.
         */
        private TextView text(String value, float sizeSp, boolean bold, String colorHex) {
            TextView view = new TextView(activity);
            view.setText(value == null ? "" : value);
            view.setTextSize(sizeSp);
            view.setTextColor(Color.parseColor(colorHex));
            view.setGravity(Gravity.START);
            if (bold) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }
            return view;
        }

        private LinearLayout.LayoutParams matchWrap() {
            return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
        }

        private LinearLayout.LayoutParams matchWrapTop(int topDp) {
            LinearLayout.LayoutParams params = matchWrap();
            params.topMargin = dp(topDp);
            return params;
        }

        private LinearLayout.LayoutParams matchHeightTop(int heightDp, int topDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(heightDp)
            );
            params.topMargin = dp(topDp);
            return params;
        }

        /**
         * Converts density-independent units to pixels with rounding; for example 20 at density
         * 2.75 gives 55.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        /**
         * Immutable pair read once on the UI thread and captured by the background lambdas, so the
         * worker thread never touches secureStore.
         */
        private static final class Credentials {
            final String baseUrl;
            final String credential;

            Credentials(String baseUrl, String credential) {
                this.baseUrl = baseUrl;
                this.credential = credential;
            }
        }
    }
}
