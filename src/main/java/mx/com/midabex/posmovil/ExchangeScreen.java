/*
 * Runs a product exchange for a past sale in three stages: it fetches the original sale's
 * returnable detail, lets the user choose returned items with quantities, a reason and an optional
 * refund reference, and then builds a basket of new products from catalog searches. On
 * confirmation it opens a new sale on the server, adds every basket item, reads the sale back to
 * verify it, and finally calls completeExchange, which links the original sale, the new sale and
 * the returned items. Controller owns all state and builds every view in code. Network calls run
 * on one single-thread executor, and results come back through runOnUiThread. A busy flag blocks
 * overlapping actions, and the prepared sale id and request id survive a failed completion so that
 * a retry reuses them instead of opening another ticket.
 */
package mx.com.midabex.posmovil;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static entry point only; all work and state live in a Controller created per call to show.
 */
public final class ExchangeScreen {
    private ExchangeScreen() {
    }

    /**
     * Creates a fresh Controller, so no state carries over between exchanges, and starts it by
     * fetching the original sale; the caller must run this on the UI thread because it replaces
     * the activity's content view.
     */
    public static void show(
            MainActivity activity,
            SecureStore secureStore,
            String deviceUuid,
            ApiClient.ContextResult context,
            String businessName,
            int saleId
    ) {
        new Controller(
                activity,
                secureStore,
                deviceUuid,
                context,
                businessName,
                saleId
        ).loadOriginalSale();
    }

    /**
     * Holds one exchange session, including the chosen returns, the new-product basket, the
     * prepared server sale and the current views; each screen method rebuilds its views and
     * reassigns the view fields.
     */
    private static final class Controller {
        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        private final String businessName;
        private final int originalSaleId;
        /**
         * Background calls run one at a time in submission order; returnToReturns shuts it down,
         * so a Controller cannot start new work after leaving.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        /**
         * Set once the detail loads and read by every later stage; null only before loading or if
         * the server returned nothing.
         */
        private SalesApiClient.ReturnDetail originalDetail = null;
        /**
         * These four values are written together by continueToProducts only after every selected
         * line validates, so they never hold a half-checked selection.
         */
        private List<SalesApiClient.ReturnRequestItem> selectedReturnItems = new ArrayList<>();
        private String returnReason = "";
        private String externalReference = "";
        /**
         * The local prorated estimate of what is returned; it is used only for display and the
         * confirmation text, while the final amounts come from the server result.
         */
        private BigDecimal estimatedReturnTotal = BigDecimal.ZERO;

        /**
         * The basket survives moving back to the return screen and forward again, because
         * showProductSelection re-renders it instead of clearing it.
         */
        private final List<ExchangeProductLine> basket = new ArrayList<>();
        /**
         * These are rebuilt by renderBasket, one entry per basket line in the same order, and they
         * hold the quantity the user typed but has not yet synced into the line.
         */
        private final List<ExchangeProductInput> basketInputs = new ArrayList<>();

        private LinearLayout resultsContainer;
        private LinearLayout basketContainer;
        private EditText searchInput;
        private TextView searchState;
        private TextView basketTitle;
        private TextView totalsText;
        private Spinner paymentSpinner;
        private Button searchButton;
        private Button confirmExchangeButton;
        private ScrollView productSelectionScroll;
        private Button cancelExchangeButton;

        /**
         * True while a background call is in flight; most handlers return early on it to prevent
         * double submission.
         */
        private boolean busy = false;
        /**
         * This is nonzero once a new sale has been opened for this exchange; while it is set, the
         * basket, search and the back button are locked, so the ticket matches what will be
         * completed.
         */
        private int preparedSaleId = 0;
        /**
         * Becomes true only after items were added and the sale was read back with items, and a
         * confirm then skips preparation and retries only completeExchange.
         */
        private boolean preparedSaleReady = false;
        /**
         * Generated on the first confirm and kept through failed completions so each retry sends
         * the same request id; it is cleared on success, on failed preparation and on
         * cancellation.
         */
        private String pendingExchangeRequestId = "";

        Controller(
                MainActivity activity,
                SecureStore secureStore,
                String deviceUuid,
                ApiClient.ContextResult context,
                String businessName,
                int originalSaleId
        ) {
            this.activity = activity;
            this.secureStore = secureStore;
            this.deviceUuid = deviceUuid;
            this.context = context;
            // Normalised here so the value handed back to ReturnsScreen is never null.
            this.businessName = businessName == null ? "" : businessName.trim();
            this.originalSaleId = originalSaleId;
        }

        void loadOriginalSale() {
            // Ids below 1 are rejected before any network call, and the user is sent straight back
            // through the error dialog.
            if (originalSaleId < 1) {
                showErrorAndReturn("La venta original no es válida.");
                return;
            }

            // The loading screen replaces the previous content until renderReturnSelection or the
            // error dialog takes over.
            showLoading("Preparando cambio...");
            busy = true;
            executor.execute(() -> {
                try {
                    SalesApiClient api = new SalesApiClient();
                    // The blocking request runs off the UI thread, and only the result assignment
                    // and rendering are posted back, so originalDetail is written on the UI
                    // thread.
                    SalesApiClient.ReturnDetail detail = api.returnDetail(
                            baseUrl(),
                            credential(),
                            deviceUuid,
                            snapshot(),
                            originalSaleId
                    );
                    activity.runOnUiThread(() -> {
                        busy = false;
                        originalDetail = detail;
                        renderReturnSelection();
                    });
                } catch (Exception exception) {
                    // The message is translated on the background thread so the UI lambda captures
                    // only a finished string.
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        showErrorAndReturn(message);
                    });
                }
            });
        }

        /**
         * Rebuilds the selection screen from originalDetail each time, so returning from the
         * product screen shows fresh, unchecked cards rather than the earlier choices, although
         * those stay stored until the next continue.
         */
        private void renderReturnSelection() {
            if (originalDetail == null) {
                showErrorAndReturn("No fue posible recuperar la venta.");
                return;
            }

            ScrollView scrollView = new ScrollView(activity);
            scrollView.setFillViewport(true);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(18), dp(22), dp(18), dp(28));
            root.setBackgroundColor(Color.parseColor("#F5F7FA"));
            scrollView.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));

            root.addView(text("CAMBIO " + originalDetail.saleNumber, 24, true, "#102A43"), matchWrapTop(0));
            root.addView(text(
                    (originalDetail.customerName.isEmpty() ? "Cliente general" : originalDetail.customerName)
                            + "\nPago original: " + paymentLabel(originalDetail.paymentMethod)
                            + "\nTotal original: $" + money(originalDetail.total),
                    14,
                    false,
                    "#486581"
            ), matchWrapTop(8));

            root.addView(text("1. Selecciona los productos que el cliente regresa.", 14, true, "#334E68"), matchWrapTop(16));

            List<ReturnLineInput> returnInputs = new ArrayList<>();
            for (SalesApiClient.ReturnItem item : originalDetail.items) {
                // Lines with nothing left to return are skipped; an unparsable remaining quantity
                // counts as zero through decimal, so such a line is hidden too.
                if (decimal(item.remainingQuantity).compareTo(BigDecimal.ZERO) <= 0) continue;
                returnInputs.add(returnItemCard(root, item));
            }

            // When every line is exhausted the screen offers only a way back, and the reason,
            // reference and continue controls are never built.
            if (returnInputs.isEmpty()) {
                root.addView(text("Esta venta ya no tiene productos disponibles para cambio.", 14, false, "#C62828"), matchWrapTop(16));
                Button back = button("VOLVER", "#627D98");
                back.setOnClickListener(v -> returnToReturns());
                root.addView(back, matchHeightTop(52, 18));
                activity.setContentView(scrollView);
                return;
            }

            root.addView(text("Motivo del cambio", 14, true, "#334E68"), matchWrapTop(18));
            EditText reason = editText("Ej. talla, presentación o producto incorrecto");
            reason.setMinLines(2);
            root.addView(reason, matchWrapTop(7));

            EditText externalReferenceInput = null;
            // The reference field exists only when the server says it is needed;
            // continueToProducts relies on this pairing, so the field is non-null whenever
            // requiresExternalReference is true.
            if (originalDetail.requiresExternalReference) {
                root.addView(text("Referencia del reembolso original", 14, true, "#334E68"), matchWrapTop(16));
                externalReferenceInput = editText(
                        originalDetail.paymentMethod.equalsIgnoreCase("CARD")
                                ? "Folio de devolución de tarjeta"
                                : "Referencia de transferencia"
                );
                root.addView(externalReferenceInput, matchHeightTop(54, 7));
            }
            // An effectively final copy is needed because the lambda below cannot capture the
            // reassigned local.
            EditText externalReference = externalReferenceInput;

            Button continueButton = button("CONTINUAR A PRODUCTOS NUEVOS", "#155EEF");
            continueButton.setOnClickListener(v -> continueToProducts(returnInputs, reason, externalReference));
            root.addView(continueButton, matchHeightTop(56, 20));

            Button cancelButton = button("CANCELAR", "#627D98");
            cancelButton.setOnClickListener(v -> returnToReturns());
            root.addView(cancelButton, matchHeightTop(52, 10));

            activity.setContentView(scrollView);
        }

        /**
         * Builds one card per returnable line and registers it on root; the returned
         * ReturnLineInput is the only handle continueToProducts uses to read the user's choice.
         */
        private ReturnLineInput returnItemCard(LinearLayout root, SalesApiClient.ReturnItem item) {
            LinearLayout card = card();

            CheckBox selected = new CheckBox(activity);
            selected.setText(item.productName);
            selected.setTextSize(16);
            selected.setTextColor(Color.parseColor("#102A43"));
            selected.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            card.addView(selected);

            card.addView(text(
                    "Disponible para cambio: " + quantity(item.remainingQuantity) + " " + item.unitCode
                            + (item.sku.isEmpty() ? "" : " · " + item.sku),
                    13,
                    false,
                    "#627D98"
            ), matchWrapTop(6));

            EditText quantityInput = editText("Cantidad que regresa");
            quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The quantity stays disabled until the product checkbox is ticked, so unselected
            // lines cannot hold typed quantities.
            quantityInput.setEnabled(false);
            card.addView(quantityInput, matchHeightTop(54, 9));

            CheckBox restock = new CheckBox(activity);
            restock.setText("Reingresar a inventario de la unidad");
            restock.setChecked(item.defaultRestock);
            restock.setEnabled(false);
            // When restocking is not allowed, the box is forced unchecked and hidden, and the
            // listener below never enables it.
            if (!item.restockAllowed) {
                restock.setChecked(false);
                restock.setVisibility(View.GONE);
            }
            card.addView(restock, matchWrapTop(5));

            selected.setOnCheckedChangeListener((buttonView, checked) -> {
                quantityInput.setEnabled(checked);
                if (item.restockAllowed) restock.setEnabled(checked);
                // Unticking clears the quantity and restores the server's default restock choice,
                // so re-ticking starts clean.
                if (!checked) {
                    quantityInput.setText("");
                    restock.setChecked(item.defaultRestock);
                }
            });

            root.addView(card, matchWrapTop(12));
            return new ReturnLineInput(item, selected, quantityInput, restock);
        }

        /**
         * Validates the whole return form and stops at the first problem, marking the offending
         * field, and it stores the selection and moves on only when everything passes.
         */
        private void continueToProducts(
                List<ReturnLineInput> returnInputs,
                EditText reasonInput,
                EditText externalReferenceInput
        ) {
            String reason = reasonInput.getText().toString().trim();
            // The limits apply to the trimmed text, so five spaces followed by "abc" counts as
            // three characters and fails.
            if (reason.length() < 5 || reason.length() > 300) {
                reasonInput.setError("Escribe un motivo de 5 a 300 caracteres.");
                return;
            }

            String externalReference = externalReferenceInput == null
                    ? ""
                    : externalReferenceInput.getText().toString().trim();
            if (originalDetail.requiresExternalReference && externalReference.isEmpty()) {
                externalReferenceInput.setError("Captura la referencia del reembolso.");
                return;
            }

            List<SalesApiClient.ReturnRequestItem> selected = new ArrayList<>();
            BigDecimal estimated = BigDecimal.ZERO;
            for (ReturnLineInput input : returnInputs) {
                if (!input.selected.isChecked()) continue;
                BigDecimal quantity;
                try {
                    // A comma is accepted as the decimal separator, so "1,5" parses as 1.5, and
                    // empty or non-numeric text lands in the catch.
                    quantity = new BigDecimal(input.quantity.getText().toString().trim().replace(',', '.'));
                } catch (Exception exception) {
                    input.quantity.setError("Cantidad inválida.");
                    return;
                }
                BigDecimal maxQuantity = decimal(input.item.remainingQuantity);
                // Quantity must be positive, have at most three decimals and not exceed what
                // remains; "1.5000" has scale 4 and is rejected even though it equals 1.5.
                if (quantity.compareTo(BigDecimal.ZERO) <= 0 || quantity.scale() > 3 || quantity.compareTo(maxQuantity) > 0) {
                    input.quantity.setError("Usa una cantidad mayor a 0 y no mayor a " + quantity(input.item.remainingQuantity));
                    return;
                }
                // With scale at most 3, setScale with UNNECESSARY never throws; "2" is sent as
                // "2.000", and restock is sent true only if the line allows it and the box is
                // ticked.
                selected.add(new SalesApiClient.ReturnRequestItem(
                        input.item.saleItemId,
                        quantity.setScale(3, RoundingMode.UNNECESSARY).toPlainString(),
                        input.item.restockAllowed && input.restock.isChecked(),
                        reason
                ));
                // The line is valued by its share of the remaining amount: with 300.00 left for 3
                // units and 2 returned, 300.00 × 2 / 3 = 200.00, and with 100.00 for 3 units and 1
                // returned the result rounds to 33.33.
                BigDecimal lineTotal = decimal(input.item.remainingAmount);
                BigDecimal totalQuantity = decimal(input.item.remainingQuantity);
                if (quantity.compareTo(totalQuantity) != 0 && totalQuantity.compareTo(BigDecimal.ZERO) > 0) {
                    lineTotal = lineTotal.multiply(quantity).divide(totalQuantity, 2, RoundingMode.HALF_UP);
                } else if (quantity.compareTo(totalQuantity) != 0) {
                    lineTotal = BigDecimal.ZERO;
                }
                estimated = estimated.add(lineTotal);
            }

            // Reaching here with nothing selected means every card was left unticked, since any
            // invalid ticked line already returned above.
            if (selected.isEmpty()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Selecciona productos")
                        .setMessage("Marca al menos un producto y captura la cantidad que regresa.")
                        .setPositiveButton("ACEPTAR", null)
                        .show();
                return;
            }

            selectedReturnItems = selected;
            returnReason = reason;
            this.externalReference = externalReference;
            // Each prorated line is already at two decimals, so this mainly fixes the scale for
            // display, for example 200.00 + 33.33 = 233.33.
            estimatedReturnTotal = estimated.setScale(2, RoundingMode.HALF_UP);
            showProductSelection();
        }

        /**
         * Builds the second screen and reassigns all view fields to the new views; the existing
         * basket and any prepared-sale state are kept and re-rendered.
         */
        private void showProductSelection() {
            productSelectionScroll = new ScrollView(activity);
            productSelectionScroll.setFillViewport(true);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(16), dp(20), dp(16), dp(28));
            root.setBackgroundColor(Color.parseColor("#EEF3F8"));
            productSelectionScroll.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));

            root.addView(text("PRODUCTOS DEL CAMBIO", 23, true, "#102A43"), matchWrapTop(0));
            root.addView(text(
                    "Venta original: " + originalDetail.saleNumber
                            + "\nValor estimado que regresa: $" + money(estimatedReturnTotal.toPlainString()),
                    14,
                    false,
                    "#486581"
            ), matchWrapTop(7));

            searchInput = editText("Buscar producto, SKU o código");
            root.addView(searchInput, matchHeightTop(54, 18));
            searchButton = button("BUSCAR PRODUCTOS", "#155EEF");
            searchButton.setOnClickListener(v -> searchProducts());
            root.addView(searchButton, matchHeightTop(52, 8));

            searchState = text("Escribe el nombre, SKU o código del producto y pulsa BUSCAR PRODUCTOS.", 13, false, "#627D98");
            root.addView(searchState, matchWrapTop(10));

            basketTitle = text("PRODUCTOS AGREGADOS (0)", 14, true, "#334E68");
            root.addView(basketTitle, matchWrapTop(18));
            basketContainer = new LinearLayout(activity);
            basketContainer.setOrientation(LinearLayout.VERTICAL);
            root.addView(basketContainer, matchWrapTop(6));
            totalsText = text("", 16, true, "#102A43");
            root.addView(totalsText, matchWrapTop(14));
            Button recalculate = button("ACTUALIZAR DIFERENCIA", "#486581");
            // The button validates typed quantities with visible errors and redraws the basket
            // only when all are valid, which also refreshes the totals.
            recalculate.setOnClickListener(v -> {
                if (syncBasketFromInputs(true)) renderBasket();
            });
            root.addView(recalculate, matchHeightTop(50, 10));

            root.addView(text("RESULTADOS DE BÚSQUEDA", 14, true, "#334E68"), matchWrapTop(20));
            resultsContainer = new LinearLayout(activity);
            resultsContainer.setOrientation(LinearLayout.VERTICAL);
            root.addView(resultsContainer, matchWrapTop(6));

            root.addView(text("Método de pago de la nueva venta", 14, true, "#334E68"), matchWrapTop(18));
            paymentSpinner = new Spinner(activity);
            // The label order must match defaultPaymentPosition and selectedPaymentMethod: 0 cash,
            // 1 card, 2 transfer and, only when the original sale was on credit, 3 credit.
            List<String> paymentLabels = new ArrayList<>();
            paymentLabels.add("EFECTIVO");
            paymentLabels.add("TARJETA");
            paymentLabels.add("TRANSFERENCIA");
            if (originalDetail.paymentMethod.equalsIgnoreCase("CREDIT")) {
                paymentLabels.add("CRÉDITO");
            }
            ArrayAdapter<String> paymentAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, paymentLabels);
            paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            paymentSpinner.setAdapter(paymentAdapter);
            paymentSpinner.setSelection(defaultPaymentPosition(originalDetail.paymentMethod, paymentLabels.size()));
            root.addView(paymentSpinner, matchHeightTop(54, 7));

            confirmExchangeButton = button("REVISAR Y CONFIRMAR CAMBIO", "#087B67");
            confirmExchangeButton.setOnClickListener(v -> confirmExchange());
            root.addView(confirmExchangeButton, matchHeightTop(58, 20));

            Button back = button("VOLVER A PRODUCTOS DEVUELTOS", "#627D98");
            // Going back is refused while a call runs or a new ticket exists, so the return
            // selection cannot change after the new sale was opened.
            back.setOnClickListener(v -> {
                if (busy) return;
                if (preparedSaleId > 0) {
                    showPreparedSaleWarning();
                    return;
                }
                renderReturnSelection();
            });
            root.addView(back, matchHeightTop(52, 10));

            cancelExchangeButton = button("CANCELAR CAMBIO", "#C62828");
            cancelExchangeButton.setOnClickListener(v -> cancelExchange());
            root.addView(cancelExchangeButton, matchHeightTop(52, 10));

            activity.setContentView(productSelectionScroll);
            // Rendering after setContentView fills the new basket container, and the search
            // results start empty each time the screen is built.
            renderBasket();
            resultsContainer.removeAllViews();
        }

        /**
         * Starts a catalog search for the trimmed text; an empty query clears results and returns
         * without any network call.
         */
        private void searchProducts() {
            if (busy) return;
            String query = searchInput == null ? "" : searchInput.getText().toString().trim();
            if (query.isEmpty()) {
                resultsContainer.removeAllViews();
                searchState.setText("Escribe el nombre, SKU o código del producto que deseas buscar.");
                searchInput.requestFocus();
                return;
            }

            // The search controls stay disabled until the posted callback re-enables them on both
            // success and failure.
            busy = true;
            searchButton.setEnabled(false);
            searchInput.setEnabled(false);
            searchState.setText("Buscando...");
            executor.execute(() -> {
                try {
                    CatalogApiClient.CatalogResult result = new CatalogApiClient().search(
                            baseUrl(),
                            credential(),
                            deviceUuid,
                            snapshot(),
                            query,
                            0
                    );
                    activity.runOnUiThread(() -> {
                        busy = false;
                        searchButton.setEnabled(true);
                        searchInput.setEnabled(true);
                        renderProducts(result.products);
                    });
                } catch (Exception exception) {
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        searchButton.setEnabled(true);
                        searchInput.setEnabled(true);
                        searchState.setText(message);
                    });
                }
            });
        }

        /**
         * Replaces the result list; at most 15 cards are shown, so 40 matches display 15 cards and
         * a message asking to refine the search.
         */
        private void renderProducts(List<CatalogApiClient.Product> products) {
            resultsContainer.removeAllViews();
            if (products == null || products.isEmpty()) {
                searchState.setText("No se encontraron productos.");
                return;
            }

            int maxRows = Math.min(products.size(), 15);
            searchState.setText(products.size() > maxRows
                    ? products.size() + " productos encontrados. Mostrando los primeros " + maxRows + ". Refina la búsqueda para ver otros resultados."
                    : products.size() + (products.size() == 1 ? " producto encontrado" : " productos encontrados"));
            for (int index = 0; index < maxRows; index++) {
                CatalogApiClient.Product product = products.get(index);
                LinearLayout card = card();
                card.addView(text(product.name, 15, true, "#102A43"));
                card.addView(text(
                        "$" + money(product.salePrice)
                                + (product.unitCode.isEmpty() ? "" : " / " + product.unitCode)
                                + (product.primaryBarcode == null || product.primaryBarcode.trim().isEmpty()
                                ? ""
                                : "\nCódigo: " + product.primaryBarcode.trim()),
                        13,
                        false,
                        "#486581"
                ), matchWrapTop(5));
                // Stock is shown only for inventory-tracked products, which are the only ones
                // syncBasketFromInputs checks against stock.
                if (product.tracksInventory) {
                    card.addView(text("Stock: " + quantity(product.stockQuantity)
                            + (product.unitCode.isEmpty() ? "" : " " + product.unitCode), 12, false, "#087B67"), matchWrapTop(4));
                }
                Button add = button("+ AGREGAR", "#155EEF");
                add.setOnClickListener(v -> addProductLocal(product));
                card.addView(add, matchHeightTop(46, 9));
                resultsContainer.addView(card, matchWrapTop(8));
            }
        }

        /**
         * Adds one unit of the product to the basket, merging by product id, then clears the
         * search and scrolls to the basket header.
         */
        private void addProductLocal(CatalogApiClient.Product product) {
            // While an operation runs, the exchange may be preparing its ticket from the basket.
            if (busy) return;
            // Once a new ticket exists the basket is frozen, because the server sale already holds
            // the earlier items.
            if (preparedSaleId > 0 || preparedSaleReady) {
                showPreparedSaleWarning();
                return;
            }

            // A typed quantity that fails validation refuses the add without any message, because
            // the check runs with showDialog false.
            if (!basket.isEmpty() && !syncBasketFromInputs(false)) {
                return;
            }

            ExchangeProductLine existing = null;
            for (ExchangeProductLine line : basket) {
                if (line.product.id == product.id) {
                    existing = line;
                    break;
                }
            }
            if (existing == null) {
                basket.add(new ExchangeProductLine(product, "1"));
            } else {
                // Adds one to the synced value and drops trailing zeros, so "2.000" becomes "3"
                // and "1.500" becomes "2.5".
                existing.quantity = decimal(existing.quantity).add(BigDecimal.ONE).stripTrailingZeros().toPlainString();
            }
            renderBasket();

            // Limpia la búsqueda y lleva la pantalla al encabezado de PRODUCTOS AGREGADOS.
            if (searchInput != null) {
                searchInput.setText("");
            }
            if (resultsContainer != null) {
                resultsContainer.removeAllViews();
            }
            if (searchState != null) {
                searchState.setText("Agregado: " + product.name + ". Busca otro producto si lo necesitas.");
            }
            if (productSelectionScroll != null && basketTitle != null) {
                // Scrolling is posted so it runs after the new basket rows are laid out and getTop
                // reflects their position.
                basketTitle.post(() -> {
                    productSelectionScroll.smoothScrollTo(
                            0,
                            Math.max(0, basketTitle.getTop() - dp(10))
                    );
                });
            }
        }

        /**
         * Discards and rebuilds every basket row and input from the basket lines; text typed but
         * not synced into a line is lost, so callers sync first when edits matter.
         */
        private void renderBasket() {
            if (basketTitle != null) basketTitle.setText("PRODUCTOS AGREGADOS (" + basket.size() + ")");
            basketContainer.removeAllViews();
            basketInputs.clear();
            if (basket.isEmpty()) {
                basketContainer.addView(text("Aún no has agregado productos nuevos.", 13, false, "#627D98"));
                refreshTotalsText();
                return;
            }

            for (ExchangeProductLine line : basket) {
                LinearLayout row = card();
                row.addView(text(line.product.name, 15, true, "#102A43"));
                row.addView(text("Precio: $" + money(line.product.salePrice)
                        + (line.product.unitCode.isEmpty() ? "" : " / " + line.product.unitCode), 13, false, "#627D98"), matchWrapTop(5));
                EditText quantity = editText("Cantidad");
                quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                quantity.setText(line.quantity);
                row.addView(quantity, matchHeightTop(52, 8));
                Button remove = button("QUITAR", "#C62828");
                remove.setOnClickListener(v -> {
                    if (busy) return;
                    if (preparedSaleId > 0 || preparedSaleReady) {
                        showPreparedSaleWarning();
                        return;
                    }
                    // Typed quantities are synced first, as in addProductLocal, so the other
                    // lines keep their unsaved edits when renderBasket rebuilds the inputs.
                    syncBasketFromInputs(false);
                    basket.remove(line);
                    renderBasket();
                });
                row.addView(remove, matchHeightTop(46, 8));
                basketContainer.addView(row, matchWrapTop(8));
                // Inputs are added in basket order, keeping basketInputs aligned with basket for
                // syncBasketFromInputs.
                basketInputs.add(new ExchangeProductInput(line, quantity));
            }
            refreshTotalsText();
        }

        /**
         * Checks every typed basket quantity and writes each valid one back into its line in
         * normalised form, returning false at the first failure; lines before the failure keep
         * their new values, and showDialog only decides whether errors are shown.
         */
        private boolean syncBasketFromInputs(boolean showDialog) {
            if (basket.isEmpty()) {
                if (showDialog) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Agrega productos")
                            .setMessage("Selecciona al menos un producto nuevo para realizar el cambio.")
                            .setPositiveButton("ACEPTAR", null)
                            .show();
                }
                return false;
            }
            for (ExchangeProductInput input : basketInputs) {
                BigDecimal quantity;
                try {
                    // The same comma-to-dot parsing as the return quantities applies here, so
                    // "0,5" becomes 0.5.
                    quantity = new BigDecimal(input.quantity.getText().toString().trim().replace(',', '.'));
                } catch (Exception exception) {
                    if (showDialog) input.quantity.setError("Cantidad inválida.");
                    return false;
                }
                if (quantity.compareTo(BigDecimal.ZERO) <= 0 || quantity.scale() > 3) {
                    if (showDialog) input.quantity.setError("Usa una cantidad mayor a 0 con hasta 3 decimales.");
                    return false;
                }
                // Only tracked products are limited by stock, using the stock figure from the
                // search result in which the product was added.
                if (input.line.product.tracksInventory && quantity.compareTo(decimal(input.line.product.stockQuantity)) > 0) {
                    if (showDialog) input.quantity.setError("La cantidad supera el stock disponible.");
                    return false;
                }
                // Stores a three-decimal string, so "2" becomes "2.000"; basketTotal and the
                // new-item requests read this value.
                input.line.quantity = quantity.setScale(3, RoundingMode.UNNECESSARY).toPlainString();
            }
            refreshTotalsText();
            return true;
        }

        /**
         * Sums quantity × sale price over the basket and rounds once at the end, so 1.5 × 19.99 =
         * 29.985 becomes 29.99.
         */
        private BigDecimal basketTotal() {
            BigDecimal total = BigDecimal.ZERO;
            for (ExchangeProductLine line : basket) {
                total = total.add(decimal(line.quantity).multiply(decimal(line.product.salePrice)));
            }
            return total.setScale(2, RoundingMode.HALF_UP);
        }

        private void refreshTotalsText() {
            if (totalsText == null) return;
            BigDecimal newTotal = basketTotal();
            // A positive difference is collected and a negative one is returned; for example,
            // 250.00 in new products minus 233.33 returned gives 16.67 to collect.
            BigDecimal difference = newTotal.subtract(estimatedReturnTotal).setScale(2, RoundingMode.HALF_UP);
            String label = difference.compareTo(BigDecimal.ZERO) > 0
                    ? "Diferencia estimada a cobrar: $" + money(difference.toPlainString())
                    : difference.compareTo(BigDecimal.ZERO) < 0
                    ? "Diferencia estimada a devolver: $" + money(difference.abs().toPlainString())
                    : "Sin diferencia";
            totalsText.setText("Valor estimado que regresa: $" + money(estimatedReturnTotal.toPlainString())
                    + "\nProductos nuevos: $" + money(newTotal.toPlainString())
                    + "\n" + label);
        }

        private void confirmExchange() {
            // Resyncing happens only when no ticket exists yet; with a prepared ticket the frozen
            // basket is used as it is, because quantities cannot change after preparation.
            if (busy || (preparedSaleId < 1 && !syncBasketFromInputs(true)) || basket.isEmpty()) return;
            // The requests and payment method are captured now, so the dialog's confirm button
            // sends exactly what the dialog showed.
            List<NewItemRequest> requests = new ArrayList<>();
            for (ExchangeProductLine line : basket) {
                requests.add(new NewItemRequest(line.product.id, line.quantity));
            }
            BigDecimal newTotal = basketTotal();
            BigDecimal difference = newTotal.subtract(estimatedReturnTotal).setScale(2, RoundingMode.HALF_UP);
            String differenceText = difference.compareTo(BigDecimal.ZERO) > 0
                    ? "Diferencia estimada a cobrar: $" + money(difference.toPlainString())
                    : difference.compareTo(BigDecimal.ZERO) < 0
                    ? "Diferencia estimada a devolver: $" + money(difference.abs().toPlainString())
                    : "Sin diferencia";
            String paymentMethod = selectedPaymentMethod();
            new AlertDialog.Builder(activity)
                    .setTitle("Confirmar cambio")
                    .setMessage("Venta original: " + originalDetail.saleNumber
                            + "\nValor estimado que regresa: $" + money(estimatedReturnTotal.toPlainString())
                            + "\nProductos nuevos: $" + money(newTotal.toPlainString())
                            + "\n" + differenceText
                            + "\nPago nueva venta: " + paymentLabel(paymentMethod)
                            + "\n\n¿Deseas continuar?")
                    .setNegativeButton("CANCELAR", null)
                    .setPositiveButton("CONFIRMAR", (dialog, which) -> executeExchange(requests, paymentMethod))
                    .show();
        }

        /**
         * Runs the whole exchange off the UI thread: unless a ticket is already verified, it opens
         * a new sale, adds the items and verifies them, then completes the exchange with the
         * server.
         */
        private void executeExchange(List<NewItemRequest> requests, String paymentMethod) {
            busy = true;
            confirmExchangeButton.setEnabled(false);
            searchButton.setEnabled(false);
            // The label tells the user whether this attempt only retries completion on an already
            // prepared ticket.
            confirmExchangeButton.setText(preparedSaleReady ? "REINTENTANDO..." : "PROCESANDO CAMBIO...");
            if (pendingExchangeRequestId.isEmpty()) {
                pendingExchangeRequestId = UUID.randomUUID().toString();
            }
            final String requestId = pendingExchangeRequestId;

            executor.execute(() -> {
                try {
                    SalesApiClient api = new SalesApiClient();
                    String url = baseUrl();
                    String credential = credential();
                    PairingClient.DeviceSnapshot snapshot = snapshot();
                    // On a retry this is the verified ticket from the earlier attempt; otherwise
                    // it is replaced by the id of the sale opened below.
                    int exchangeSaleId = preparedSaleId;

                    if (!preparedSaleReady) {
                        // An exchange refuses to start while the device has any open sale, and the
                        // thrown code becomes a specific message through safeError.
                        List<SalesApiClient.Sale> openSales = api.openSales(url, credential, deviceUuid, snapshot);
                        if (openSales != null && !openSales.isEmpty()) {
                            throw new IllegalStateException("EXCHANGE_OPEN_SALE_EXISTS");
                        }

                        // Every open, add and cancel call gets its own fresh random id, unlike
                        // completeExchange, which reuses requestId.
                        exchangeSaleId = api.openSale(
                                url,
                                credential,
                                deviceUuid,
                                snapshot,
                                UUID.randomUUID().toString()
                        ).id;
                        // The ticket is recorded as soon as it exists, so the UI locks basket
                        // edits even before the items are added.
                        preparedSaleId = exchangeSaleId;
                        try {
                            for (NewItemRequest request : requests) {
                                api.addItem(
                                        url,
                                        credential,
                                        deviceUuid,
                                        snapshot,
                                        exchangeSaleId,
                                        request.productId,
                                        request.quantity,
                                        UUID.randomUUID().toString()
                                );
                            }
                            // The sale is read back and must contain at least one item before it
                            // counts as ready; otherwise preparation fails with its own code.
                            SalesApiClient.SaleDetail verified = api.saleDetail(
                                    url,
                                    credential,
                                    deviceUuid,
                                    snapshot,
                                    exchangeSaleId
                            );
                            if (verified == null || verified.sale == null || verified.items == null || verified.items.isEmpty()) {
                                throw new IllegalStateException("EXCHANGE_NEW_SALE_EMPTY");
                            }
                            preparedSaleReady = true;
                        } catch (Exception prepareException) {
                            try {
                                api.cancelSale(
                                        url,
                                        credential,
                                        deviceUuid,
                                        snapshot,
                                        exchangeSaleId,
                                        "Cambio cancelado durante preparación.",
                                        UUID.randomUUID().toString()
                                );
                            } catch (Exception ignored) {
                            }
                            preparedSaleId = 0;
                            preparedSaleReady = false;
                            pendingExchangeRequestId = "";
                            throw prepareException;
                        }
                    }

                    // The original sale, the new ticket, the stored return selection, reason and
                    // reference, the chosen payment method and the original customer name go in
                    // one call; the stable requestId is sent with it.
                    SalesApiClient.CustomerExchangeResult result = api.completeExchange(
                            url,
                            credential,
                            deviceUuid,
                            snapshot,
                            originalDetail.saleId,
                            exchangeSaleId,
                            selectedReturnItems,
                            returnReason,
                            externalReference,
                            "",
                            paymentMethod,
                            originalDetail.customerName,
                            requestId
                    );
                    // Success clears every prepared-state field before the result dialog, so
                    // nothing is left to retry or cancel.
                    activity.runOnUiThread(() -> {
                        busy = false;
                        preparedSaleId = 0;
                        preparedSaleReady = false;
                        pendingExchangeRequestId = "";
                        showExchangeSuccess(result);
                    });
                } catch (Exception exception) {
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        confirmExchangeButton.setEnabled(true);
                        // Search stays disabled while a ticket exists, because the basket can no
                        // longer change.
                        searchButton.setEnabled(preparedSaleId < 1);
                        confirmExchangeButton.setText(preparedSaleReady ? "REINTENTAR CAMBIO" : "REVISAR Y CONFIRMAR CAMBIO");
                        new AlertDialog.Builder(activity)
                                .setTitle("No se completó el cambio")
                                .setMessage(message)
                                .setPositiveButton("ACEPTAR", null)
                                .show();
                    });
                }
            });
        }

        /**
         * The summary uses the server's amounts and direction rather than the local estimate; a
         * direction other than CHARGE or REFUND shows as no difference.
         */
        private void showExchangeSuccess(SalesApiClient.CustomerExchangeResult result) {
            BigDecimal difference = decimal(result.difference);
            String differenceText = "CHARGE".equalsIgnoreCase(result.differenceDirection)
                    ? "Diferencia a cobrar: $" + money(difference.abs().toPlainString())
                    : "REFUND".equalsIgnoreCase(result.differenceDirection)
                    ? "Diferencia a devolver: $" + money(difference.abs().toPlainString())
                    : "Sin diferencia";
            String message = "Cambio: " + result.returnNumber
                    + "\nVenta original: " + result.saleNumber
                    + "\nVenta nueva: " + result.exchangeSaleNumber
                    + "\nValor devuelto: $" + money(result.returnTotal)
                    + "\nNueva venta: $" + money(result.exchangeSaleTotal)
                    + "\n" + differenceText;
            new AlertDialog.Builder(activity)
                    .setTitle("Cambio registrado")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("ACEPTAR", (dialog, which) -> returnToReturns())
                    .show();
        }

        /**
         * Without a prepared ticket, cancelling just leaves; with one, the user must confirm an
         * attempt to cancel that ticket first.
         */
        private void cancelExchange() {
            if (busy) return;
            if (preparedSaleId < 1) {
                returnToReturns();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Cancelar cambio")
                    .setMessage("Se intentará cancelar el ticket nuevo que quedó abierto.")
                    .setNegativeButton("VOLVER", null)
                    .setPositiveButton("CANCELAR CAMBIO", (dialog, which) -> cancelPreparedSale())
                    .show();
        }

        /**
         * Cancels the prepared ticket captured at call time, and leaves the screen only if the
         * server accepts; on failure the ticket stays recorded so the user can retry or check it
         * in sales.
         */
        private void cancelPreparedSale() {
            if (busy || preparedSaleId < 1) return;
            busy = true;
            cancelExchangeButton.setEnabled(false);
            final int cancelSaleId = preparedSaleId;
            executor.execute(() -> {
                try {
                    SalesApiClient api = new SalesApiClient();
                    api.cancelSale(
                            baseUrl(),
                            credential(),
                            deviceUuid,
                            snapshot(),
                            cancelSaleId,
                            "Cambio cancelado por el usuario.",
                            UUID.randomUUID().toString()
                    );
                    activity.runOnUiThread(() -> {
                        busy = false;
                        preparedSaleId = 0;
                        preparedSaleReady = false;
                        pendingExchangeRequestId = "";
                        returnToReturns();
                    });
                } catch (Exception exception) {
                    String message = safeError(exception.getMessage());
                    activity.runOnUiThread(() -> {
                        busy = false;
                        cancelExchangeButton.setEnabled(true);
                        new AlertDialog.Builder(activity)
                                .setTitle("No se pudo cancelar el ticket")
                                .setMessage(message + "\n\nRevisa el ticket en VENTAS antes de continuar.")
                                .setPositiveButton("ACEPTAR", null)
                                .show();
                    });
                }
            });
        }

        /**
         * This is shared by every action that would change the basket or selection after a ticket
         * was opened.
         */
        private void showPreparedSaleWarning() {
            new AlertDialog.Builder(activity)
                    .setTitle("Cambio en proceso")
                    .setMessage("Ya existe un ticket nuevo preparado para este cambio. Reintenta el cambio o usa CANCELAR CAMBIO.")
                    .setPositiveButton("ACEPTAR", null)
                    .show();
        }

        private void showLoading(String message) {
            ScrollView scrollView = new ScrollView(activity);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(18), dp(24), dp(18), dp(28));
            root.setBackgroundColor(Color.parseColor("#F5F7FA"));
            root.addView(text("CAMBIOS Y DEVOLUCIONES", 24, true, "#102A43"));
            root.addView(text(message, 14, false, "#627D98"), matchWrapTop(14));
            scrollView.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));
            activity.setContentView(scrollView);
        }

        /**
         * The dialog cannot be dismissed, so its only exit is back to ReturnsScreen.
         */
        private void showErrorAndReturn(String message) {
            new AlertDialog.Builder(activity)
                    .setTitle("No fue posible iniciar el cambio")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("VOLVER", (dialog, which) -> returnToReturns())
                    .show();
        }

        /**
         * shutdownNow discards queued tasks and interrupts a running one, so this Controller is
         * finished once the returns screen is shown.
         */
        private void returnToReturns() {
            executor.shutdownNow();
            ReturnsScreen.show(activity, secureStore, deviceUuid, context, businessName);
        }

        /**
         * Maps the original payment method to a spinner position; credit maps to 3 only when the
         * list has four entries, so a credit original with the trimmed value "credit " selects
         * position 3, and an unknown method selects cash.
         */
        private int defaultPaymentPosition(String method, int maxPosition) {
            String normalized = method == null ? "" : method.trim().toUpperCase(java.util.Locale.ROOT);
            if ("CARD".equals(normalized)) return 1;
            if ("TRANSFER".equals(normalized)) return 2;
            if ("CREDIT".equals(normalized) && maxPosition > 3) return 3;
            return 0;
        }

        /**
         * Maps the selected label back by prefix: "TRANSFERENCIA" starts with "TRANSFER",
         * "CRÉDITO" starts with "CR", and anything else, including no selection, becomes CASH.
         */
        private String selectedPaymentMethod() {
            if (paymentSpinner == null || paymentSpinner.getSelectedItem() == null) return "CASH";
            String value = String.valueOf(paymentSpinner.getSelectedItem()).trim().toUpperCase(java.util.Locale.ROOT);
            if (value.startsWith("TARJETA")) return "CARD";
            if (value.startsWith("TRANSFER")) return "TRANSFER";
            if (value.startsWith("CR")) return "CREDIT";
            return "CASH";
        }

        /**
         * A missing stored value becomes an empty string rather than null; the throws clause comes
         * from SecureStore.getString.
         */
        private String credential() throws Exception {
            return trim(secureStore.getString("credential"));
        }

        private String baseUrl() throws Exception {
            return trim(secureStore.getString("base_url"));
        }

        /**
         * A new snapshot is built on each call from the device's Build fields and app version, and
         * it is sent with every request.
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
         * Returns the installed version name, or the fixed fallback when the lookup fails or the
         * name is blank.
         */
        private String appVersion() {
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                if (packageInfo.versionName != null && !packageInfo.versionName.trim().isEmpty()) {
                    return packageInfo.versionName.trim();
                }
            } catch (Exception ignored) {
            }
            return "1.0.3";
        }

        private String trim(String value) {
            return value == null ? "" : value.trim();
        }

        /**
         * Maps an exception message to user text by checking substrings in a fixed order where the
         * first match wins, so a message containing both STOCK and CREDIT gets the stock text.
         */
        private String safeError(String raw) {
            // SalesApiClient prefixes the server's code; the server's own text is shown without it.
            String clean = raw == null ? "" : raw.trim().replaceFirst("^SALES_FAILED_", "");
            String upper = clean.toUpperCase(java.util.Locale.ROOT);
            if (upper.contains("TOKEN_INVALID") || upper.contains("TOKEN_REQUIRED")) {
                return "La vinculación del dispositivo ya no es válida.";
            }
            if (upper.contains("EXCHANGE_OPEN_SALE_EXISTS")) {
                return "Ya existe un ticket abierto. Ciérralo o cancélalo en VENTAS antes de iniciar el cambio.";
            }
            if (upper.contains("MOBILE_CASH_SHIFT_REQUIRED")) {
                return "Debes iniciar jornada antes de registrar el cambio.";
            }
            if (upper.contains("MOBILE_RETURN_PERMISSION_DENIED")) {
                return "El usuario no tiene permiso para registrar cambios o devoluciones.";
            }
            if (upper.contains("LOCATION_MISMATCH") || upper.contains("CONTEXT_MISMATCH")) {
                return "La venta pertenece a otro contexto de inventario o caja.";
            }
            if (upper.contains("STOCK")) {
                return "No hay existencias suficientes para uno de los productos nuevos.";
            }
            if (upper.contains("PAYMENT_METHOD")) {
                return "Selecciona un método de pago válido.";
            }
            if (upper.contains("CREDIT")) {
                return "No fue posible aplicar el cambio a crédito. Revisa el cliente y su crédito disponible.";
            }
            if (upper.contains("NO HAY EFECTIVO SUFICIENTE")) {
                return "No hay efectivo suficiente en el turno para devolver la diferencia.";
            }
            if (upper.contains("EXCHANGE_RESPONSE") || upper.contains("MOBILE_EXCHANGE_RESPONSE")) {
                return "El servidor no confirmó correctamente el cambio. Reintenta con el mismo cambio antes de crear otro.";
            }
            // Unmatched text is shown as it is only if it looks like a sentence, meaning 5 to 220
            // characters with a space; a bare code such as "EXCHANGE_NEW_SALE_EMPTY" falls through
            // to the generic message.
            if (clean.length() >= 5 && clean.length() <= 220 && clean.contains(" ")) {
                return clean;
            }
            return "No fue posible completar el cambio. Revisa la conexión e intenta nuevamente.";
        }

        /**
         * Translates a server method code to its label; an unknown code is shown uppercased and
         * trimmed, and null shows as empty.
         */
        private String paymentLabel(String method) {
            String value = method == null ? "" : method.trim().toUpperCase(java.util.Locale.ROOT);
            switch (value) {
                case "CASH":
                    return "EFECTIVO";
                case "CARD":
                    return "TARJETA";
                case "TRANSFER":
                    return "TRANSFERENCIA";
                case "CREDIT":
                    return "CRÉDITO";
                default:
                    return value;
            }
        }

        /**
         * Formats to two decimals with half-up rounding, so "12.5" gives "12.50", and unparsable
         * input gives "0.00".
         */
        private String money(String raw) {
            return decimal(raw).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }

        /**
         * Drops trailing zeros without exponent form, so "2.500" gives "2.5" and "10.000" gives
         * "10".
         */
        private String quantity(String raw) {
            return decimal(raw).stripTrailingZeros().toPlainString();
        }

        /**
         * Null, blank or unparsable text becomes zero instead of throwing; no comma conversion
         * happens here, so "1,5" reads as zero.
         */
        private BigDecimal decimal(String raw) {
            try {
                return new BigDecimal(raw == null || raw.trim().isEmpty() ? "0" : raw.trim());
            } catch (Exception exception) {
                return BigDecimal.ZERO;
            }
        }

        private TextView text(String value, int sp, boolean bold, String color) {
            TextView textView = new TextView(activity);
            textView.setText(value);
            textView.setTextSize(sp);
            textView.setTextColor(Color.parseColor(color));
            if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            return textView;
        }

        private EditText editText(String hint) {
            EditText editText = new EditText(activity);
            editText.setHint(hint);
            editText.setTextSize(15);
            editText.setTextColor(Color.parseColor("#102A43"));
            editText.setHintTextColor(Color.parseColor("#9FB3C8"));
            editText.setPadding(dp(12), dp(10), dp(12), dp(10));
            editText.setBackground(rounded("#FFFFFF", "#BCCCDC", 1));
            return editText;
        }

        private Button button(String label, String color) {
            Button button = new Button(activity);
            button.setText(label);
            button.setTextSize(14);
            button.setTextColor(Color.WHITE);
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
         * The corner radius and stroke width are in dp and converted to pixels for the current
         * screen.
         */
        private GradientDrawable rounded(String fillColor, String strokeColor, int strokeDp) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(fillColor));
            drawable.setCornerRadius(dp(12));
            drawable.setStroke(dp(strokeDp), Color.parseColor(strokeColor));
            return drawable;
        }

        private LinearLayout.LayoutParams matchWrapTop(int top) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = dp(top);
            return params;
        }

        private LinearLayout.LayoutParams matchHeightTop(int height, int top) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(height)
            );
            params.topMargin = dp(top);
            return params;
        }

        /**
         * Converts dp to pixels with rounding; at density 2.75, dp(18) gives 49.5, which rounds to
         * 50.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Links one returnable sale line to the three widgets on its card, so continueToProducts can
     * read the user's choice back.
     */
    private static final class ReturnLineInput {
        final SalesApiClient.ReturnItem item;
        final CheckBox selected;
        final EditText quantity;
        final CheckBox restock;

        ReturnLineInput(SalesApiClient.ReturnItem item, CheckBox selected, EditText quantity, CheckBox restock) {
            this.item = item;
            this.selected = selected;
            this.quantity = quantity;
            this.restock = restock;
        }
    }

    /**
     * A frozen copy of one basket line taken at confirm time, so later UI changes cannot alter
     * what executeExchange sends.
     */
    private static final class NewItemRequest {
        final int productId;
        final String quantity;

        NewItemRequest(int productId, String quantity) {
            this.productId = productId;
            this.quantity = quantity;
        }
    }

    /**
     * One basket entry; quantity is a mutable string that is "1" when added, incremented by
     * addProductLocal and normalised to three decimals by syncBasketFromInputs.
     */
    private static final class ExchangeProductLine {
        final CatalogApiClient.Product product;
        String quantity;

        ExchangeProductLine(CatalogApiClient.Product product, String quantity) {
            this.product = product;
            this.quantity = quantity;
        }
    }

    /**
     * Pairs a basket line with its on-screen quantity field; the pairs are recreated on every
     * renderBasket and are valid only until the next one.
     */
    private static final class ExchangeProductInput {
        final ExchangeProductLine line;
        final EditText quantity;

        ExchangeProductInput(ExchangeProductLine line, EditText quantity) {
            this.line = line;
            this.quantity = quantity;
        }
    }
}
