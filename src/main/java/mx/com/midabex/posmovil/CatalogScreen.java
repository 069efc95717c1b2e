/*
 * Builds a point-of-sale catalog screen in code and runs it. The screen covers product search by
 * text or camera barcode, a server-side open ticket whose items can be added, changed and removed,
 * cash payment, cancellation, and receipt printing over Bluetooth. CatalogScreen.show creates a
 * Controller, which builds the view tree, starts a catalog search and then loads any ticket
 * already open for the device. Each network call runs on a one-task executor and posts its outcome
 * back through runOnUiThread. The loading flag guards searches and saleBusy guards ticket
 * operations, so a search does not start while a ticket operation runs.
 */
package mx.com.midabex.posmovil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pantalla de catálogo: búsqueda, escáner de códigos, ticket abierto remoto,
 * cobro en efectivo, cancelación e impresión Bluetooth del ticket.
 */
public final class CatalogScreen {
    /**
     * Private constructor, so the screen is entered only through the static show method.
     */
    private CatalogScreen() {}

    /**
     * Each call builds a new Controller, so per-screen state starts empty every time the screen is
     * shown: the active ticket, the selected category and the last completed receipt. Only the
     * printer name, address and paper width carry over, because they are read back from
     * SecureStore.
     */
    public static void show(
            MainActivity activity,
            SecureStore store,
            String deviceUuid,
            ApiClient.ContextResult context,
            String businessName
    ) {
        new Controller(activity, store, deviceUuid, context, businessName).show();
    }

    /**
     * Owns every view reference and every piece of mutable state for one screen instance. Click
     * handlers and the methods they call run on the main thread. Network and Bluetooth work runs
     * on background threads, which hand their results back through activity.runOnUiThread, where
     * the fields and views are updated.
     */
    private static final class Controller {

        /**
         * SecureStore key for the chosen printer's display name. A printer counts as selected only
         * when this key and the address key both exist, the name is not blank and the address
         * passes isBluetoothMac.
         */
        private static final String BT_PRINTER_NAME_KEY = "bluetooth_printer_name_v1";

        /**
         * Key for the printer's address. selectBluetoothPrinter saves it trimmed and upper-cased.
         * It is read again before every print, so a printer chosen between two prints is used by
         * the second one.
         */
        private static final String BT_PRINTER_ADDRESS_KEY = "bluetooth_printer_address_v1";

        /**
         * Key for the paper width, stored as the string "58" or "80". getSelectedPaperWidth turns
         * a missing key or any other stored value into 0, and every print path treats 0 as not
         * configured.
         */
        private static final String BT_PRINTER_PAPER_WIDTH_KEY = "bluetooth_printer_paper_width_v1";

        private final MainActivity activity;
        private final SecureStore secureStore;
        private final String deviceUuid;
        private final ApiClient.ContextResult context;
        /**
         * Trimmed in the constructor and never null. When it is empty, the top bar shows the
         * fallback title. The receipt mapper and HomeScreen receive the trimmed value.
         */
        private final String businessName;

        private EditText searchInput;
        private Button searchButton;
        private Button bluetoothPrintersButton;
        private TextView bluetoothPrintersState;
        private LinearLayout bluetoothDevicesContainer;
        private TextView bluetoothSelectedPrinterState;
        private Button bluetoothTestPrintButton;
        private Button reprintLastReceiptButton;
        private TextView reprintLastReceiptState;
        private TextView bluetoothPaperWidthState;

        private Button scannerButton;
        private Button closeScannerButton;
        private LinearLayout scannerPanel;
        private PreviewView scannerPreview;
        private TextView scannerState;
        /**
         * Non-null exactly while the camera scanner is open. closeScanner sets it to null before
         * closing the scanner, and several callbacks test it so they can ignore results that
         * arrive after the camera was closed.
         */
        private BarcodeCameraScanner cameraScanner;
        /**
         * True while a scanned code is being looked up. Further detections are dropped until the
         * lookup's callback clears the flag or closeScanner resets it.
         */
        private boolean scannerLookupBusy = false;

        private TextView searchState;
        private TextView resultCount;
        private LinearLayout categoriesContainer;
        private LinearLayout resultsContainer;
        private TextView ticketState;
        private TextView ticketSummary;
        private LinearLayout ticketItemsContainer;
        private EditText amountReceivedInput;
        private Button completeCashButton;
        private TextView paymentChangeText;
        private EditText cancelReasonInput;
        private Button cancelTicketButton;

        /**
         * Category filter sent with each search, where 0 means all categories. renderCategories
         * overwrites it with the selectedCategoryId the server returns, so the highlighted button
         * matches the filter reported with the results.
         */
        private int selectedCategoryId = 0;
        /**
         * Set after a successful cash sale, so refreshCashChangePreview keeps the completion
         * summary visible instead of recomputing it. renderTicket clears it when a new ticket is
         * shown. The automatic-print callback appends its status line only while the flag is still
         * set.
         */
        private boolean completedChangePinned = false;
        /**
         * True while a catalog search is in flight. search() and the category buttons return
         * immediately while it is set.
         */
        private boolean loading = false;
        /**
         * True while a ticket operation (load, add, quantity update, remove, complete or cancel)
         * is in flight. It blocks those operations, searches, category changes, opening the
         * scanner, scanned lookups and the back button. Each operation clears it in both its
         * success and failure callbacks.
         */
        private boolean saleBusy = false;
        /**
         * Server id of the ticket being edited; a value below 1 means no open ticket. It is set
         * from the sale id in each detail the server returns. It is reset to 0 after completion,
         * after cancellation, and when the initial load finds no open sale.
         */
        private int activeSaleId = 0;
        /**
         * Last detail passed to renderTicket. The change preview computes against its total, the
         * cash completion checks that its sale id still equals activeSaleId, and the receipt
         * mapper reads it.
         */
        private SalesApiClient.SaleDetail activeSaleDetail = null;

        /**
         * Receipt from the most recent successful cash sale on this screen, kept in memory for
         * reprinting. It stays null when receipt mapping failed, and a null value keeps the
         * reprint button disabled.
         */
        private EscPosReceiptBuilder.Receipt lastCompletedReceipt = null;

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
            // Normalizing here lets the rest of the controller call isEmpty on businessName
            // without a null check; for example, " Tienda " becomes "Tienda".
            this.businessName = businessName == null ? "" : businessName.trim();
        }

        void show() {
            // The whole screen is one vertical scroll. fillViewport stretches the root to at least
            // the visible height when the content is short.
            final ScrollView scrollView = new ScrollView(activity);
            scrollView.setFillViewport(true);
            // ADJUST_RESIZE shrinks the window when the soft keyboard opens. The focus listeners
            // on the cash and reason inputs therefore scroll against the ScrollView's height as it
            // is when they run.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
            scrollView.setBackgroundColor(Color.parseColor("#EEF3F8"));

            final LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(12), dp(14), dp(12), dp(24));
            scrollView.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));

            // An empty business name falls back to the app title, so the top bar always has text.
            final String safeBusinessName =
                    businessName.isEmpty() ? "POS MÓVIL" : businessName;
            final TextView topBar = text(
                    safeBusinessName,
                    23f,
                    true,
                    "#FFFFFF"
            );
            topBar.setPadding(dp(16), dp(14), dp(16), dp(14));
            topBar.setBackground(panelBackground("#173B65", "#173B65", 16));
            topBar.setElevation(dp(2));
            root.addView(topBar, matchWrap());

            final Button backButton = new Button(activity);
            backButton.setText("VOLVER A INICIO");
            backButton.setContentDescription("VOLVER_A_INICIO");
            backButton.setAllCaps(false);
            backButton.setTypeface(Typeface.DEFAULT_BOLD);
            styleButton(backButton, "#486581", "#FFFFFF", 12);
            // Leaving is refused while saleBusy is set; a search in flight does not block it. An
            // open camera is closed first, which releases the scanner before HomeScreen replaces
            // the content view.
            backButton.setOnClickListener(view -> {
                if (saleBusy) {
                    searchState.setText("Espera a que termine la operación actual.");
                    return;
                }
                if (cameraScanner != null) {
                    closeScanner();
                }
                HomeScreen.show(
                        activity,
                        secureStore,
                        deviceUuid,
                        context,
                        businessName
                );
            });
            root.addView(backButton, matchHeightTop(48, 10));

            // Shows "Name (CODE)" when the branch has a code, and the name alone otherwise. The
            // register label below follows the same rule. The user label prefers the cashier's
            // full name and falls back to the username.
            final String branchLabel = context.branchCode.isEmpty()
                    ? context.branchName
                    : context.branchName + " (" + context.branchCode + ")";
            final TextView branch = text(
                    "Sucursal: " + branchLabel,
                    14f,
                    false,
                    "#486581"
            );
            root.addView(branch, matchWrapTop(7));

            final String registerLabel = context.registerCode.isEmpty()
                    ? context.registerName
                    : context.registerName + " (" + context.registerCode + ")";
            final TextView register = text(
                    "Caja: " + registerLabel,
                    14f,
                    false,
                    "#486581"
            );
            root.addView(register, matchWrapTop(4));

            final String userLabel = context.cashierFullName.isEmpty()
                    ? context.cashierUsername
                    : context.cashierFullName;
            final TextView user = text(
                    "Usuario: " + userLabel,
                    14f,
                    false,
                    "#486581"
            );
            root.addView(user, matchWrapTop(4));

            // The availability badge is fixed text; nothing later in this class changes it.
            final TextView status = text(
                    "●  Venta disponible",
                    13f,
                    true,
                    "#067647"
            );
            status.setPadding(dp(12), dp(7), dp(12), dp(7));
            status.setBackground(panelBackground("#DFF7E8", "#A6E8C2", 20));
            root.addView(status, matchWrapTop(8));

            final TextView catalogTitle = text(
                    "CATÁLOGO",
                    19f,
                    true,
                    "#102A43"
            );
            root.addView(catalogTitle, matchWrapTop(24));


            // The Bluetooth controls sit above the search box: probing paired devices, choosing
            // one, choosing the paper width, a test print, and reprinting the last receipt.
            bluetoothPrintersButton = new Button(activity);
            bluetoothPrintersButton.setText("IMPRESORAS BLUETOOTH");
            bluetoothPrintersButton.setContentDescription("IMPRESORAS_BLUETOOTH");
            root.addView(bluetoothPrintersButton, matchHeightTop(50, 16));

            bluetoothPrintersState = text(
                    "Bluetooth sin revisar.",
                    13f,
                    false,
                    "#627D98"
            );
            bluetoothPrintersState.setContentDescription("ESTADO_IMPRESORAS_BLUETOOTH");
            root.addView(bluetoothPrintersState, matchWrapTop(6));

            // Probing runs synchronously on the main thread. The device buttons are rebuilt from
            // the text of the probe's message.
            bluetoothPrintersButton.setOnClickListener(view -> probeBluetoothPrinters());


            bluetoothSelectedPrinterState = text(
                    "Sin impresora seleccionada.",
                    13f,
                    true,
                    "#486581"
            );
            bluetoothSelectedPrinterState.setContentDescription(
                    "IMPRESORA_BLUETOOTH_SELECCIONADA"
            );
            root.addView(bluetoothSelectedPrinterState, matchWrapTop(8));

            bluetoothDevicesContainer = new LinearLayout(activity);
            bluetoothDevicesContainer.setOrientation(LinearLayout.VERTICAL);
            bluetoothDevicesContainer.setContentDescription("LISTA_DISPOSITIVOS_BLUETOOTH");
            root.addView(bluetoothDevicesContainer, matchWrapTop(6));

            bluetoothPaperWidthState = text(
                    "Ancho de papel: no configurado.",
                    13f,
                    true,
                    "#486581"
            );
            bluetoothPaperWidthState.setContentDescription("ANCHO_PAPEL_BLUETOOTH");
            root.addView(bluetoothPaperWidthState, matchWrapTop(12));

            final Button paper58Button = new Button(activity);
            paper58Button.setText("USAR PAPEL 58 MM");
            paper58Button.setContentDescription("USAR_PAPEL_58_MM");
            // The two width buttons pass the only values that selectBluetoothPaperWidth accepts.
            paper58Button.setOnClickListener(view -> selectBluetoothPaperWidth(58));
            root.addView(paper58Button, matchHeightTop(48, 6));

            final Button paper80Button = new Button(activity);
            paper80Button.setText("USAR PAPEL 80 MM");
            paper80Button.setContentDescription("USAR_PAPEL_80_MM");
            paper80Button.setOnClickListener(view -> selectBluetoothPaperWidth(80));
            root.addView(paper80Button, matchHeightTop(48, 6));

            // Called right after bluetoothPaperWidthState exists, because
            // renderBluetoothPaperWidth does nothing while that view is null.
            renderBluetoothPaperWidth();

            bluetoothTestPrintButton = new Button(activity);
            bluetoothTestPrintButton.setText("IMPRIMIR PRUEBA BLUETOOTH");
            bluetoothTestPrintButton.setContentDescription("IMPRIMIR_PRUEBA_BLUETOOTH");
            bluetoothTestPrintButton.setOnClickListener(view -> printBluetoothTestTicket());
            root.addView(bluetoothTestPrintButton, matchHeightTop(50, 12));


            reprintLastReceiptButton = new Button(activity);
            reprintLastReceiptButton.setText("REIMPRIMIR ÚLTIMO TICKET");
            reprintLastReceiptButton.setContentDescription("REIMPRIMIR_ULTIMO_TICKET");
            // Starts disabled. refreshReprintLastReceiptUi decides its state below, and on a fresh
            // screen it stays disabled because lastCompletedReceipt is null.
            reprintLastReceiptButton.setEnabled(false);
            reprintLastReceiptButton.setOnClickListener(view -> prepareReprintLastReceipt());
            root.addView(reprintLastReceiptButton, matchHeightTop(50, 12));

            reprintLastReceiptState = text(
                    "No hay un ticket completado para reimprimir.",
                    13f,
                    false,
                    "#627D98"
            );
            reprintLastReceiptState.setContentDescription(
                    "ESTADO_REIMPRESION_ULTIMO_TICKET"
            );
            root.addView(reprintLastReceiptState, matchWrapTop(6));
            // Both renders run only after every Bluetooth view they touch has been created.
            // renderSelectedBluetoothPrinter uses bluetoothSelectedPrinterState without a null
            // check.
            renderSelectedBluetoothPrinter();
            refreshReprintLastReceiptUi();

            searchInput = new EditText(activity);
            searchInput.setSingleLine(true);
            searchInput.setHint("Buscar producto, SKU o código");
            searchInput.setTextSize(16f);
            searchInput.setTextColor(Color.parseColor("#17324D"));
            searchInput.setHintTextColor(Color.parseColor("#7B8DA3"));
            searchInput.setPadding(dp(14), 0, dp(14), 0);
            searchInput.setBackground(panelBackground("#FFFFFF", "#B8C7D9", 14));
            // IME_ACTION_SEARCH gives the keyboard a search key, which the editor-action listener
            // near the end of show handles.
            searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            root.addView(searchInput, matchHeightTop(54, 10));

            final LinearLayout actionsRow = new LinearLayout(activity);
            actionsRow.setOrientation(LinearLayout.HORIZONTAL);

            searchButton = new Button(activity);
            searchButton.setText("BUSCAR");
            styleButton(searchButton, "#155EEF", "#FFFFFF", 12);
            searchButton.setTextSize(14f);
            // The search and scan buttons share the row equally, each with zero width and weight
            // 1. The 4 dp end margin here and the 4 dp start margin on the scan button leave an 8
            // dp gap.
            final LinearLayout.LayoutParams searchParams =
                    new LinearLayout.LayoutParams(0, dp(48), 1f);
            searchParams.setMarginEnd(dp(4));
            actionsRow.addView(searchButton, searchParams);

            scannerButton = new Button(activity);
            scannerButton.setText("ESCANEAR CÓDIGO");
            scannerButton.setContentDescription("ESCANEAR_CODIGO_CAMARA");
            scannerButton.setOnClickListener(view -> requestScanner());
            styleButton(scannerButton, "#087B67", "#FFFFFF", 12);
            scannerButton.setTextSize(13f);
            final LinearLayout.LayoutParams scannerButtonParams =
                    new LinearLayout.LayoutParams(0, dp(48), 1f);
            scannerButtonParams.setMarginStart(dp(4));
            actionsRow.addView(scannerButton, scannerButtonParams);
            root.addView(actionsRow, matchWrapTop(8));

            // The camera panel stays hidden until requestScanner or openScanner shows it, and
            // closeScanner hides it again.
            scannerPanel = new LinearLayout(activity);
            scannerPanel.setOrientation(LinearLayout.VERTICAL);
            scannerPanel.setPadding(dp(10), dp(10), dp(10), dp(10));
            scannerPanel.setBackground(panelBackground("#FFFFFF", "#B8C7D9", 14));
            scannerPanel.setVisibility(View.GONE);

            scannerPreview = new PreviewView(activity);
            scannerPreview.setContentDescription("VISTA_CAMARA_CODIGO");
            final LinearLayout.LayoutParams previewParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(210)
                    );
            previewParams.topMargin = dp(6);
            scannerPanel.addView(scannerPreview, previewParams);

            scannerState = text(
                    "Apunta la cámara al código de barras.",
                    14f,
                    false,
                    "#486581"
            );
            scannerPanel.addView(scannerState, matchWrapTop(6));

            closeScannerButton = new Button(activity);
            closeScannerButton.setText("CERRAR CÁMARA");
            closeScannerButton.setContentDescription("CERRAR_CAMARA");
            closeScannerButton.setOnClickListener(view -> closeScanner());
            scannerPanel.addView(closeScannerButton, matchHeightTop(46, 6));
            root.addView(scannerPanel, matchWrapTop(8));

            root.addView(text("CATEGORÍAS", 15f, true, "#243B53"), matchWrapTop(14));
            // Category buttons sit in one horizontal row that scrolls sideways. renderCategories
            // refills the row after every successful search.
            final HorizontalScrollView categoriesScroller =
                    new HorizontalScrollView(activity);
            categoriesScroller.setHorizontalScrollBarEnabled(false);
            categoriesContainer = new LinearLayout(activity);
            categoriesContainer.setOrientation(LinearLayout.HORIZONTAL);
            categoriesScroller.addView(categoriesContainer);
            root.addView(categoriesScroller, matchHeightTop(58, 6));

            searchState = text(
                    "Escribe un nombre, SKU o código de barras.",
                    14f,
                    false,
                    "#627D98"
            );
            root.addView(searchState, matchWrapTop(10));

            resultCount = text("Resultados", 17f, true, "#243B53");
            root.addView(resultCount, matchWrapTop(20));

            resultsContainer = new LinearLayout(activity);
            resultsContainer.setOrientation(LinearLayout.VERTICAL);
            root.addView(resultsContainer, matchWrapTop(6));

            final TextView ticketTitle = text(
                    "TICKET / COBRO",
                    18f,
                    true,
                    "#102A43"
            );
            root.addView(ticketTitle, matchWrapTop(28));

            ticketState = text(
                    "Sin ticket abierto",
                    13f,
                    true,
                    "#66788A"
            );
            root.addView(ticketState, matchWrapTop(7));

            // This starting text matches what the completion and cancellation paths restore when
            // they clear the ticket.
            ticketSummary = text(
                    "0 productos\nTOTAL  $0.00",
                    21f,
                    true,
                    "#FFFFFF"
            );
            ticketSummary.setGravity(Gravity.CENTER);
            ticketSummary.setPadding(dp(14), dp(12), dp(14), dp(12));
            ticketSummary.setBackground(panelBackground("#173B65", "#173B65", 14));
            root.addView(ticketSummary, matchWrapTop(7));

            ticketItemsContainer = new LinearLayout(activity);
            ticketItemsContainer.setOrientation(LinearLayout.VERTICAL);
            root.addView(ticketItemsContainer, matchWrapTop(6));

            // Accepts digits and a decimal point. The input stays hidden and disabled until
            // renderTicket shows a ticket with at least one item.
            amountReceivedInput = new EditText(activity);
            amountReceivedInput.setSingleLine(true);
            amountReceivedInput.setInputType(
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
            );
            amountReceivedInput.setHint("Efectivo recibido");
            amountReceivedInput.setContentDescription("IMPORTE_RECIBIDO");
            amountReceivedInput.setTextColor(Color.parseColor("#17324D"));
            amountReceivedInput.setHintTextColor(Color.parseColor("#7B8DA3"));
            amountReceivedInput.setTextSize(24f);
            amountReceivedInput.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            amountReceivedInput.setGravity(Gravity.CENTER);
            amountReceivedInput.setPadding(dp(12), 0, dp(12), 0);
            amountReceivedInput.setBackground(panelBackground("#FFFFFF", "#B8C7D9", 14));
            amountReceivedInput.setSelectAllOnFocus(true);
            amountReceivedInput.setEnabled(false);
            amountReceivedInput.setVisibility(View.GONE);
            root.addView(amountReceivedInput, matchHeightTop(62, 12));

            // On focus, scrolls so the change box below the input sits above the keyboard. The
            // scroll runs 320 ms later and reads the ScrollView height at that moment. At density
            // 2, with the box bottom at 1800 px and a visible height of 900 px, dp(110) is 220, so
            // the target is 1800 − 900 + 220 = 1120. Math.max keeps the target from going negative
            // when the content is short.
            amountReceivedInput.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    return;
                }
                // The lambda reads paymentChangeText only when it runs. That is why it works even
                // though the view is created a few lines after this listener is attached.
                scrollView.postDelayed(() -> {
                    final int targetY = Math.max(
                            0,
                            paymentChangeText.getBottom()
                                    - scrollView.getHeight()
                                    + dp(110)
                    );
                    scrollView.smoothScrollTo(0, targetY);
                }, 320);
            });

            paymentChangeText = text(
                    "CAMBIO: $0.00",
                    20f,
                    true,
                    "#173B65"
            );
            paymentChangeText.setGravity(Gravity.CENTER);
            paymentChangeText.setPadding(dp(12), dp(10), dp(12), dp(10));
            paymentChangeText.setBackground(panelBackground("#EDF4FF", "#C9DDFB", 12));
            paymentChangeText.setVisibility(View.GONE);
            root.addView(paymentChangeText, matchWrapTop(8));

            // Every change to the cash text reruns the change preview, including the setText calls
            // made by renderTicket and by the completion and cancel paths.
            amountReceivedInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after
                ) {}

                @Override
                public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count
                ) {}

                @Override
                public void afterTextChanged(Editable s) {
                    refreshCashChangePreview();
                }
            });

            // Hidden and disabled until a ticket with items is rendered; renderTicket also puts
            // the ticket total into its label.
            completeCashButton = new Button(activity);
            completeCashButton.setText("COBRAR");
            completeCashButton.setTextSize(18f);
            completeCashButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            completeCashButton.setAllCaps(false);
            styleButton(completeCashButton, "#0B7A53", "#FFFFFF", 16);
            completeCashButton.setContentDescription("COBRAR_EFECTIVO");
            completeCashButton.setEnabled(false);
            completeCashButton.setVisibility(View.GONE);
            completeCashButton.setOnClickListener(view ->
                    completeCurrentCashSale()
            );
            root.addView(completeCashButton, matchHeightTop(58, 8));

            // Reason text for cancelling. It is enabled for any rendered ticket, including an
            // empty one, and cancelCurrentSale checks that it is 1 to 300 characters long after
            // trimming.
            cancelReasonInput =
                    new EditText(activity);
            cancelReasonInput.setSingleLine(true);
            cancelReasonInput.setHint("Motivo de cancelación");
            cancelReasonInput.setTextColor(Color.parseColor("#17324D"));
            cancelReasonInput.setHintTextColor(Color.parseColor("#7B8DA3"));
            cancelReasonInput.setTextSize(14f);
            cancelReasonInput.setPadding(dp(12), 0, dp(12), 0);
            cancelReasonInput.setBackground(
                    panelBackground("#FFFFFF", "#D4DFEB", 12)
            );
            cancelReasonInput.setContentDescription("MOTIVO_CANCELACION");
            cancelReasonInput.setEnabled(false);
            root.addView(cancelReasonInput, matchHeightTop(50, 12));

            // Same delayed scroll as the cash input, with a 150 dp margin. That margin covers the
            // 6 dp gap and the 46 dp cancel button placed under the reason field.
            cancelReasonInput.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    return;
                }
                scrollView.postDelayed(() -> {
                    final int targetY = Math.max(
                            0,
                            cancelReasonInput.getBottom()
                                    - scrollView.getHeight()
                                    + dp(150)
                    );
                    scrollView.smoothScrollTo(0, targetY);
                }, 320);
            });

            cancelTicketButton = new Button(activity);
            cancelTicketButton.setText("Cancelar ticket");
            cancelTicketButton.setAllCaps(false);
            styleButton(cancelTicketButton, "#FDECEC", "#B42318", 12);
            cancelTicketButton.setContentDescription("CANCELAR_TICKET");
            cancelTicketButton.setEnabled(false);
            cancelTicketButton.setOnClickListener(view ->
                    cancelCurrentSale()
            );
            root.addView(cancelTicketButton, matchHeightTop(46, 6));

            searchButton.setOnClickListener(view -> search());
            // Searches on the keyboard's search action or on a hardware Enter key-down. Returning
            // true consumes the event. Enter key-up and other actions return false and are left to
            // the default handling.
            searchInput.setOnEditorActionListener((view, actionId, event) -> {
                final boolean enter = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    search();
                    return true;
                }
                return false;
            });

            // The content view is attached before the first search and ticket load start, so their
            // callbacks update views that are on screen.
            activity.setContentView(scrollView);
            searchInput.requestFocus();
            // search must run before loadExistingTicket. loadExistingTicket sets saleBusy
            // synchronously, and search returns at once while saleBusy is set, so the reverse
            // order would skip the initial catalog load.
            search();
            loadExistingTicket();
        }

        /**
         * Asks the server for this device's open sales. No sale clears the ticket area, and one
         * sale is fetched in full and rendered. More than one throws MULTIPLE_OPEN_SALES, which
         * safeError turns into the message shown in ticketState. saleBusy is held for the whole
         * round trip.
         */
        private void loadExistingTicket() {
            if (saleBusy) {
                return;
            }
            saleBusy = true;
            ticketState.setText("Cargando ticket...");

            // A new single-thread executor for each call; it is shut down in finally, so its
            // worker thread ends after this one task.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // The credential and server address are read from SecureStore on the worker
                    // thread for every request, not cached in the controller.
                    final String token = secureStore.getString("credential");
                    final String baseUrl = secureStore.getString("base_url");
                    final PairingClient.DeviceSnapshot snapshot = snapshot();
                    final SalesApiClient api = new SalesApiClient();

                    final List<SalesApiClient.Sale> openSales = api.openSales(
                            baseUrl,
                            token,
                            deviceUuid,
                            snapshot
                    );
                    if (openSales.size() > 1) {
                        throw new IllegalStateException("MULTIPLE_OPEN_SALES");
                    }
                    if (openSales.isEmpty()) {
                        // Puts the ticket area into its no-ticket state. The cash input and charge
                        // button need no change, since they start hidden in show.
                        activity.runOnUiThread(() -> {
                            activeSaleId = 0;
                            saleBusy = false;
                            ticketState.setText("Sin ticket abierto");
                            ticketSummary.setText("0 productos\nTOTAL  $0.00");
                            ticketItemsContainer.removeAllViews();
                            cancelReasonInput.setText("");
                            cancelReasonInput.setEnabled(false);
                            cancelTicketButton.setEnabled(false);
                            cancelTicketButton.setContentDescription("CANCELAR_TICKET");
                        });
                        return;
                    }
                    // Only the id comes from the list; the items and totals come from a separate
                    // detail request.
                    final int saleId = openSales.get(0).id;
                    final SalesApiClient.SaleDetail detail = api.saleDetail(
                            baseUrl,
                            token,
                            deviceUuid,
                            snapshot,
                            saleId
                    );
                    activity.runOnUiThread(() -> {
                        activeSaleId = detail.sale.id;
                        saleBusy = false;
                        renderTicket(detail);
                    });
                } catch (Exception error) {
                    // safeError maps the exception message to one of its fixed Spanish texts, so
                    // the raw message is not shown.
                    final String message = safeError(error.getMessage());
                    activity.runOnUiThread(() -> {
                        saleBusy = false;
                        ticketState.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });

        }

        /**
         * Same validity test as renderSelectedBluetoothPrinter, returned as a boolean. Any
         * exception from SecureStore counts as no printer.
         */
        private boolean hasSelectedBluetoothPrinter() {
            try {
                if (!secureStore.contains(BT_PRINTER_NAME_KEY)
                        || !secureStore.contains(BT_PRINTER_ADDRESS_KEY)) {
                    return false;
                }

                final String savedName = secureStore.getString(
                        BT_PRINTER_NAME_KEY
                );
                final String savedAddress = secureStore.getString(
                        BT_PRINTER_ADDRESS_KEY
                );
                return savedName != null
                        && !savedName.trim().isEmpty()
                        && isBluetoothMac(savedAddress);
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Enables reprint only when there is a completed receipt, a valid printer and a 58 or 80
         * mm width. The status names the first missing piece in that order. For example, with a
         * receipt but neither printer nor width, it asks for a printer, and the width is mentioned
         * only once a printer is set. It does nothing while either view is null.
         */
        private void refreshReprintLastReceiptUi() {
            if (reprintLastReceiptButton == null || reprintLastReceiptState == null) {
                return;
            }

            final boolean hasCompletedReceipt = lastCompletedReceipt != null;
            final boolean hasPrinter = hasSelectedBluetoothPrinter();
            final int paperWidth = getSelectedPaperWidth();
            final boolean hasPaperWidth = paperWidth == 58 || paperWidth == 80;

            reprintLastReceiptButton.setEnabled(
                    hasCompletedReceipt && hasPrinter && hasPaperWidth
            );

            if (!hasCompletedReceipt) {
                reprintLastReceiptState.setText(
                        "No hay un ticket completado para reimprimir."
                );
                return;
            }

            if (!hasPrinter) {
                reprintLastReceiptState.setText(
                        "Selecciona una impresora Bluetooth para reimprimir."
                );
                return;
            }

            if (!hasPaperWidth) {
                reprintLastReceiptState.setText(
                        "Selecciona el ancho de papel para reimprimir."
                );
                return;
            }

            reprintLastReceiptState.setText(
                    "Último ticket listo para reimpresión en " + paperWidth + " mm."
            );
        }

        /**
         * Maps the stored width to 58, 80 or 0. Only the exact strings "58" and "80" count; a
         * missing key, other text such as " 58" or "57", or a store error all give 0.
         */
        private int getSelectedPaperWidth() {
            try {
                if (!secureStore.contains(BT_PRINTER_PAPER_WIDTH_KEY)) {
                    return 0;
                }

                final String savedWidth = secureStore.getString(
                        BT_PRINTER_PAPER_WIDTH_KEY
                );

                if ("58".equals(savedWidth)) {
                    return 58;
                }

                if ("80".equals(savedWidth)) {
                    return 80;
                }

                return 0;
            } catch (Exception ignored) {
                return 0;
            }
        }

        private void renderBluetoothPaperWidth() {
            if (bluetoothPaperWidthState == null) {
                return;
            }

            final int paperWidth = getSelectedPaperWidth();
            if (paperWidth != 58 && paperWidth != 80) {
                bluetoothPaperWidthState.setText(
                        "Ancho de papel: no configurado."
                );
                return;
            }

            bluetoothPaperWidthState.setText(
                    "Ancho de papel seleccionado: " + paperWidth + " mm"
            );
        }

        /**
         * Rejects any width but 58 or 80, then saves the width and refreshes the width label and
         * the reprint state. A waiting reprint therefore becomes available as soon as both a
         * printer and a width exist.
         */
        private void selectBluetoothPaperWidth(int paperWidth) {
            if (paperWidth != 58 && paperWidth != 80) {
                bluetoothPrintersState.setText("Ancho de papel inválido.");
                return;
            }

            try {
                secureStore.putString(
                        BT_PRINTER_PAPER_WIDTH_KEY,
                        String.valueOf(paperWidth)
                );
                renderBluetoothPaperWidth();
                refreshReprintLastReceiptUi();
                bluetoothPrintersState.setText(
                        "Ancho de papel guardado: " + paperWidth + " mm."
                );
            } catch (Exception ignored) {
                bluetoothPrintersState.setText(
                        "No fue posible guardar el ancho de papel."
                );
            }
        }

        /**
         * Checks the printer, address and width on the main thread. It then builds and sends a
         * test ticket on a named background thread, keeping the test button disabled until the
         * send finishes.
         */
        private void printBluetoothTestTicket() {
            if (!hasSelectedBluetoothPrinter()) {
                bluetoothPrintersState.setText(
                        "Selecciona primero una impresora Bluetooth."
                );
                return;
            }

            // The address is read again even though hasSelectedBluetoothPrinter just checked it;
            // the worker thread captures the value read here.
            final String selectedMac;
            try {
                selectedMac = secureStore.getString(
                        BT_PRINTER_ADDRESS_KEY
                );
            } catch (Exception ignored) {
                bluetoothPrintersState.setText(
                        "No fue posible leer la impresora seleccionada."
                );
                return;
            }

            if (!isBluetoothMac(selectedMac)) {
                bluetoothPrintersState.setText(
                        "La dirección Bluetooth guardada no es válida."
                );
                return;
            }

            final int paperWidth = getSelectedPaperWidth();
            if (paperWidth != 58 && paperWidth != 80) {
                bluetoothPrintersState.setText(
                        "Selecciona primero el ancho de papel."
                );
                return;
            }

            bluetoothTestPrintButton.setEnabled(false);
            bluetoothPrintersState.setText("Conectando con la impresora...");

            // The defaults describe a failure. If building or sending throws, success stays false
            // and the status shows UNEXPECTED_PRINT_ERROR.
            new Thread(() -> {
                boolean success = false;
                int bytesSent = 0;
                String errorCode = "UNEXPECTED_PRINT_ERROR";

                try {
                    final byte[] ticket =
                            EscPosReceiptBuilder.buildTestTicket(paperWidth);
                    final BluetoothSppTransport.SendResult result =
                            BluetoothSppTransport.send(
                                    activity,
                                    selectedMac,
                                    ticket
                            );
                    success = result.ok;
                    bytesSent = result.bytesSent;
                    errorCode = result.error;
                } catch (Exception ignored) {
                }

                // Copied into final locals because the runOnUiThread lambda can capture only
                // effectively final variables, and the three variables above are reassigned.
                final boolean finalSuccess = success;
                final int finalBytesSent = bytesSent;
                final String finalErrorCode = errorCode;

                activity.runOnUiThread(() -> {
                    // Re-enabled on both outcomes, so a failed test can be tried again.
                    bluetoothTestPrintButton.setEnabled(true);
                    if (finalSuccess) {
                        bluetoothPrintersState.setText(
                                "Prueba enviada correctamente. Bytes: "
                                        + finalBytesSent
                        );
                    } else {
                        bluetoothPrintersState.setText(
                                "Error Bluetooth: " + finalErrorCode
                        );
                    }
                });
            }, "posmovil-bt-print-test").start();
        }

        /**
         * Prints the just-completed sale's receipt without user action when a printer and a width
         * are configured. If any check fails, the reprint status shows a message starting with
         * "Venta completada" and nothing is printed. The receipt stays in lastCompletedReceipt, so
         * a manual reprint is still possible.
         */
        private void printCompletedReceiptAutomatically(
                EscPosReceiptBuilder.Receipt receipt
        ) {
            // A null receipt means the sale completed but the completion path did not produce a
            // receipt, for example because mapping threw.
            if (receipt == null) {
                if (reprintLastReceiptState != null) {
                    reprintLastReceiptState.setText(
                            "Venta completada. Ticket pendiente de impresión."
                    );
                }
                return;
            }

            if (!hasSelectedBluetoothPrinter()) {
                if (reprintLastReceiptState != null) {
                    reprintLastReceiptState.setText(
                            "Venta completada. Selecciona una impresora Bluetooth para imprimir."
                    );
                }
                return;
            }

            final String selectedMac;
            try {
                selectedMac = secureStore.getString(
                        BT_PRINTER_ADDRESS_KEY
                );
            } catch (Exception ignored) {
                if (reprintLastReceiptState != null) {
                    reprintLastReceiptState.setText(
                            "Venta completada. No fue posible leer la impresora."
                    );
                }
                return;
            }

            if (!isBluetoothMac(selectedMac)) {
                if (reprintLastReceiptState != null) {
                    reprintLastReceiptState.setText(
                            "Venta completada. La impresora seleccionada no es válida."
                    );
                }
                return;
            }

            final int paperWidth = getSelectedPaperWidth();
            if (paperWidth != 58 && paperWidth != 80) {
                if (reprintLastReceiptState != null) {
                    reprintLastReceiptState.setText(
                            "Venta completada. Selecciona el ancho de papel."
                    );
                }
                return;
            }

            // The reprint button is disabled while this print runs. refreshReprintLastReceiptUi in
            // the callback decides whether to enable it again.
            if (reprintLastReceiptButton != null) {
                reprintLastReceiptButton.setEnabled(false);
            }

            if (reprintLastReceiptState != null) {
                reprintLastReceiptState.setText(
                        "Venta completada. Imprimiendo ticket..."
                );
            }

            // Both this path and the manual reprint call print with false as the last argument.
            // The PrintResult carries ok, bytesSent and error.
            new Thread(() -> {
                final BluetoothReceiptPrinter.PrintResult result =
                        BluetoothReceiptPrinter.print(
                                activity,
                                selectedMac,
                                receipt,
                                paperWidth,
                                false
                        );

                activity.runOnUiThread(() -> {
                    // Runs first to restore the button state; the status text it writes is then
                    // replaced by the print outcome below.
                    refreshReprintLastReceiptUi();

                    if (result.ok) {
                        reprintLastReceiptState.setText(
                                "Ticket impreso automáticamente. "
                                        + paperWidth
                                        + " mm · "
                                        + result.bytesSent
                                        + " bytes."
                        );
                        // The note is appended only while the completion summary is still pinned.
                        // This callback is posted from another thread, so it runs after the UI
                        // task that started the print has written the summary. If a new ticket has
                        // been rendered since, renderTicket has cleared the pin and nothing is
                        // appended.
                        if (paymentChangeText != null && completedChangePinned) {
                            paymentChangeText.setText(
                                    paymentChangeText.getText().toString()
                                            + "\nTICKET IMPRESO"
                            );
                        }
                    } else {
                        reprintLastReceiptState.setText(
                                "Venta completada; impresión falló: "
                                        + result.error
                                        + ". Usa REIMPRIMIR ÚLTIMO TICKET."
                        );
                        if (paymentChangeText != null && completedChangePinned) {
                            paymentChangeText.setText(
                                    paymentChangeText.getText().toString()
                                            + "\nIMPRESIÓN PENDIENTE"
                            );
                        }
                    }
                });
            }, "posmovil-bt-auto-receipt").start();
        }

        /**
         * Manual reprint of lastCompletedReceipt. It first refreshes the button state and returns
         * without a message when the button ends up disabled, which covers a missing receipt,
         * printer or width. The later checks re-read the address and width that the worker thread
         * uses.
         */
        private void prepareReprintLastReceipt() {
            refreshReprintLastReceiptUi();
            if (reprintLastReceiptButton == null
                    || !reprintLastReceiptButton.isEnabled()) {
                return;
            }

            // Copied to a local, so the thread prints the receipt that was current when the button
            // was pressed even if a later sale replaces the field.
            final EscPosReceiptBuilder.Receipt receipt = lastCompletedReceipt;
            if (receipt == null) {
                reprintLastReceiptState.setText(
                        "No hay un ticket completado para reimprimir."
                );
                return;
            }

            final String selectedMac;
            try {
                selectedMac = secureStore.getString(
                        BT_PRINTER_ADDRESS_KEY
                );
            } catch (Exception ignored) {
                reprintLastReceiptState.setText(
                        "No fue posible leer la impresora seleccionada."
                );
                return;
            }

            if (!isBluetoothMac(selectedMac)) {
                reprintLastReceiptState.setText(
                        "La impresora seleccionada no es válida."
                );
                return;
            }

            final int paperWidth = getSelectedPaperWidth();
            if (paperWidth != 58 && paperWidth != 80) {
                reprintLastReceiptState.setText(
                        "Selecciona el ancho de papel."
                );
                return;
            }

            reprintLastReceiptButton.setEnabled(false);
            reprintLastReceiptState.setText(
                    "Imprimiendo último ticket..."
            );

            new Thread(() -> {
                final BluetoothReceiptPrinter.PrintResult result =
                        BluetoothReceiptPrinter.print(
                                activity,
                                selectedMac,
                                receipt,
                                paperWidth,
                                false
                        );

                activity.runOnUiThread(() -> {
                    // Re-enabled after every attempt; the automatic path instead recomputes the
                    // state through refreshReprintLastReceiptUi.
                    reprintLastReceiptButton.setEnabled(true);
                    if (result.ok) {
                        reprintLastReceiptState.setText(
                                "Reimpresión enviada correctamente. Bytes: "
                                        + result.bytesSent
                                        + " · "
                                        + paperWidth
                                        + " mm"
                        );
                    } else {
                        reprintLastReceiptState.setText(
                                "Error de reimpresión: " + result.error
                        );
                    }
                });
            }, "posmovil-bt-reprint").start();
        }

        /**
         * Runs the paired-device probe, shows its message and clears the old device buttons. It
         * refreshes the selected-printer label, then adds one button per device parsed from the
         * message. No buttons are added when Bluetooth is off or no device was found.
         */
        private void probeBluetoothPrinters() {
            final BluetoothPrinterProbe.Result result =
                    BluetoothPrinterProbe.probe(activity);
            bluetoothPrintersState.setText(result.message);
            bluetoothDevicesContainer.removeAllViews();
            renderSelectedBluetoothPrinter();

            if (!result.bluetoothEnabled || result.deviceCount < 1) {
                return;
            }

            // Tras la primera línea, cada línea del mensaje describe un
            // dispositivo como "N. nombre - MAC".
            final String[] lines = result.message.split("\\n");
            for (int index = 1; index < lines.length; index++) {
                final String line = lines[index] == null
                        ? ""
                        : lines[index].trim();
                if (line.isEmpty()) {
                    continue;
                }

                // lastIndexOf splits on the last " - ", so a device name that itself contains " -
                // " stays whole; for example, "2. Caja - Norte - " followed by an address gives
                // the name "2. Caja - Norte". Lines with no separator, with it at position 0, or
                // with nothing after it are skipped.
                final int separator = line.lastIndexOf(" - ");
                if (separator <= 0 || separator + 3 >= line.length()) {
                    continue;
                }

                final String deviceName = line.substring(0, separator).trim();
                final String mac = line.substring(separator + 3)
                        .trim()
                        .toUpperCase(Locale.ROOT);

                // The address is upper-cased before validation; lines whose address text does not
                // pass isBluetoothMac add no button.
                if (!isBluetoothMac(mac)) {
                    continue;
                }

                // Strips the leading list number and dot, so "2. Caja Norte" becomes "Caja Norte".
                // A name that was only a number becomes empty and is shown as "(sin nombre)".
                final String cleanName = deviceName
                        .replaceFirst("^\\d+\\.\\s*", "")
                        .trim();
                final String safeName = cleanName.isEmpty()
                        ? "(sin nombre)"
                        : cleanName;

                final Button selectButton = new Button(activity);
                selectButton.setText("USAR " + safeName);
                // The content description uses the address without colons: "SELECCIONAR_BT_"
                // followed by twelve hex digits.
                selectButton.setContentDescription(
                        "SELECCIONAR_BT_" + mac.replace(":", "")
                );
                selectButton.setOnClickListener(view ->
                        selectBluetoothPrinter(safeName, mac)
                );
                bluetoothDevicesContainer.addView(
                        selectButton,
                        matchHeightTop(48, 5)
                );
            }
        }

        /**
         * Accepts six two-digit hex pairs joined by colons, in either letter case, after trimming.
         * Null, dashes as separators and a missing or extra pair are all rejected.
         */
        private boolean isBluetoothMac(String value) {
            if (value == null) {
                return false;
            }
            return value.trim().matches(
                    "(?i)([0-9A-F]{2}:){5}[0-9A-F]{2}"
            );
        }

        /**
         * Validates and saves the name and address, storing the address upper-cased, then
         * refreshes the selected-printer label and the reprint state. Any store failure leaves a
         * message instead.
         */
        private void selectBluetoothPrinter(String name, String address) {
            if (name == null || name.trim().isEmpty()) {
                bluetoothPrintersState.setText(
                        "Dispositivo Bluetooth inválido."
                );
                return;
            }

            if (!isBluetoothMac(address)) {
                bluetoothPrintersState.setText(
                        "Dispositivo Bluetooth inválido."
                );
                return;
            }

            try {
                secureStore.putString(BT_PRINTER_NAME_KEY, name.trim());
                secureStore.putString(
                        BT_PRINTER_ADDRESS_KEY,
                        address.trim().toUpperCase(Locale.ROOT)
                );
                renderSelectedBluetoothPrinter();
                refreshReprintLastReceiptUi();
                bluetoothPrintersState.setText(
                        "Impresora guardada. SPP todavía no habilitado."
                );
            } catch (Exception ignored) {
                bluetoothPrintersState.setText(
                        "No fue posible guardar la impresora."
                );
            }
        }

        /**
         * Shows the saved printer as "name - ADDRESS", or "Sin impresora seleccionada." when a key
         * is missing, the name is blank, the address fails isBluetoothMac, or the store throws.
         * These are the same rules that hasSelectedBluetoothPrinter uses.
         */
        private void renderSelectedBluetoothPrinter() {
            try {
                if (!secureStore.contains(BT_PRINTER_NAME_KEY)
                        || !secureStore.contains(BT_PRINTER_ADDRESS_KEY)) {
                    bluetoothSelectedPrinterState.setText(
                            "Sin impresora seleccionada."
                    );
                    return;
                }

                final String savedName = secureStore.getString(
                        BT_PRINTER_NAME_KEY
                );
                final String savedAddress = secureStore.getString(
                        BT_PRINTER_ADDRESS_KEY
                );

                if (savedName == null || savedName.trim().isEmpty()
                        || !isBluetoothMac(savedAddress)) {
                    bluetoothSelectedPrinterState.setText(
                            "Sin impresora seleccionada."
                    );
                    return;
                }

                bluetoothSelectedPrinterState.setText(
                        "Impresora seleccionada: "
                                + savedName.trim()
                                + " - "
                                + savedAddress
                                .trim()
                                .toUpperCase(Locale.ROOT)
                );
            } catch (Exception ignored) {
                bluetoothSelectedPrinterState.setText(
                        "Sin impresora seleccionada."
                );
            }
        }

        /**
         * Opens the camera scanner, asking for camera permission through the activity first. If a
         * scanner already exists, it only shows the panel again. A denied permission leaves a
         * message in the search status.
         */
        private void requestScanner() {
            if (saleBusy) {
                searchState.setText(
                        "Espera a que termine la operación actual."
                );
                return;
            }

            if (cameraScanner != null) {
                scannerPanel.setVisibility(View.VISIBLE);
                return;
            }

            activity.runWithCameraPermission(
                    this::openScanner,
                    () -> searchState.setText(
                            "Se requiere permiso de cámara para escanear."
                    )
            );
        }

        /**
         * Runs once permission is granted. It repeats the existing-scanner check, so a second call
         * does not create another scanner on the same preview. It resets scannerLookupBusy so the
         * new session starts unblocked.
         */
        private void openScanner() {
            if (cameraScanner != null) {
                scannerPanel.setVisibility(View.VISIBLE);
                return;
            }

            scannerLookupBusy = false;
            scannerPanel.setVisibility(View.VISIBLE);
            scannerState.setText("Apunta la cámara al código de barras.");

            cameraScanner = new BarcodeCameraScanner(
                    activity,
                    scannerPreview,
                    new BarcodeCameraScanner.Listener() {
                        @Override
                        public void onBarcode(String barcode) {
                            handleScannedBarcode(barcode);
                        }

                        @Override
                        public void onError(String error) {
                            // Errors that arrive after closeScanner are ignored, because
                            // cameraScanner is already null by then.
                            if (cameraScanner == null) {
                                return;
                            }
                            scannerState.setText("Scanner: " + error);
                        }
                    }
            );
            cameraScanner.start();
        }

        /**
         * Clears the field before closing, so listener callbacks that test cameraScanner see the
         * scanner as gone; it then hides the panel. With no scanner open, it only hides the panel
         * and updates the text.
         */
        private void closeScanner() {
            final BarcodeCameraScanner scanner = cameraScanner;
            cameraScanner = null;
            scannerLookupBusy = false;
            if (scanner != null) {
                scanner.close();
            }
            scannerPanel.setVisibility(View.GONE);
            scannerState.setText("Cámara cerrada.");
        }

        /**
         * Looks up a scanned code and adds the matching product to the ticket. Empty codes are
         * dropped, as are detections that arrive while a lookup or a ticket operation is running.
         * The lookup result is discarded if the camera was closed in the meantime.
         */
        private void handleScannedBarcode(String rawBarcode) {
            final String barcode = rawBarcode == null
                    ? ""
                    : rawBarcode.trim();
            if (barcode.isEmpty()
                    || scannerLookupBusy
                    || saleBusy
            ) {
                return;
            }

            scannerLookupBusy = true;
            scannerState.setText("Código detectado: " + barcode + " · buscando...");

            final ExecutorService executor =
                    Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final String token = secureStore.getString("credential");
                    final String baseUrl = secureStore.getString("base_url");

                    final CatalogApiClient api = new CatalogApiClient();
                    // Searches all categories (0) with the code as the query. The results are then
                    // narrowed to an exact primary-barcode match.
                    final CatalogApiClient.CatalogResult result = api.search(
                            baseUrl,
                            token,
                            deviceUuid,
                            snapshot(),
                            barcode,
                            0
                    );

                    final CatalogApiClient.Product product =
                            exactBarcodeProduct(result.products, barcode);

                    activity.runOnUiThread(() -> {
                        // The flag is cleared before the closed-scanner check, so a result that
                        // arrives after the camera closed does not leave it set.
                        scannerLookupBusy = false;
                        if (cameraScanner == null) {
                            return;
                        }

                        if (product == null) {
                            scannerState.setText(
                                    "Código no encontrado: " + barcode
                            );
                            return;
                        }

                        scannerState.setText("Agregando: " + product.name);
                        // scannerButton is passed as the trigger, so addProduct disables it during
                        // the add and gives scanner feedback on success. saleBusy, set by
                        // addProduct, keeps further scans out until the add ends.
                        addProduct(product, scannerButton);
                    });
                } catch (Exception error) {
                    final String message = safeError(error.getMessage());
                    activity.runOnUiThread(() -> {
                        scannerLookupBusy = false;
                        if (cameraScanner == null) {
                            return;
                        }
                        scannerState.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        /**
         * Returns the first product whose primaryBarcode equals the scanned code exactly
         * (case-sensitive, after the caller's trim). It returns null when the list is null or no
         * product matches; null entries are skipped.
         */
        private CatalogApiClient.Product exactBarcodeProduct(
                List<CatalogApiClient.Product> products,
                String barcode
        ) {
            if (products == null) {
                return null;
            }
            for (CatalogApiClient.Product product : products) {
                if (product != null && barcode.equals(product.primaryBarcode)) {
                    return product;
                }
            }
            return null;
        }

        /**
         * Plays a short beep and a haptic tap after a scanned product is added. A new
         * ToneGenerator is made for each beep, plays for 160 ms and is released by a task posted
         * on the preview 260 ms later. If the generator cannot be created, its RuntimeException is
         * swallowed and only the tap runs.
         */
        private void scannerSuccessFeedback() {
            if (scannerPreview == null) {
                return;
            }

            try {
                final ToneGenerator tone = new ToneGenerator(
                        AudioManager.STREAM_MUSIC,
                        ToneGenerator.MAX_VOLUME
                );
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 160);
                scannerPreview.postDelayed(
                        tone::release,
                        260
                );
            } catch (RuntimeException ignored) {
            }

            scannerPreview.performHapticFeedback(
                    HapticFeedbackConstants.KEYBOARD_TAP
            );
        }

        /**
         * Runs a catalog search with the trimmed text and the current category. The input and the
         * button are disabled and the keyboard is hidden until the response arrives. An empty
         * query is still sent, as happens when the screen opens.
         */
        private void search() {
            if (loading || saleBusy) {
                return;
            }

            final String query = searchInput.getText().toString().trim();
            loading = true;
            searchButton.setEnabled(false);
            searchInput.setEnabled(false);
            searchState.setText("Buscando...");
            hideKeyboard();

            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final String token = secureStore.getString("credential");
                    final String baseUrl = secureStore.getString("base_url");
                    final CatalogApiClient api = new CatalogApiClient();
                    final CatalogApiClient.CatalogResult result = api.search(
                            baseUrl,
                            token,
                            deviceUuid,
                            snapshot(),
                            query,
                            selectedCategoryId
                    );

                    activity.runOnUiThread(() -> {
                        loading = false;
                        searchButton.setEnabled(true);
                        searchInput.setEnabled(true);
                        // Categories are rendered before products because renderCategories
                        // overwrites selectedCategoryId from the result.
                        renderCategories(result);
                        renderProducts(result);
                    });
                } catch (Exception error) {
                    final String message = safeError(error.getMessage());
                    activity.runOnUiThread(() -> {
                        loading = false;
                        searchButton.setEnabled(true);
                        searchInput.setEnabled(true);
                        searchState.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        private void renderCategories(CatalogApiClient.CatalogResult result) {
            categoriesContainer.removeAllViews();
            selectedCategoryId = result.selectedCategoryId;

            final Button allCategory = new Button(activity);
            allCategory.setText("TODOS");
            allCategory.setContentDescription("CATEGORIA_TODOS");
            allCategory.setEnabled(selectedCategoryId != 0);
            allCategory.setOnClickListener(view -> {
                if (loading || saleBusy) {
                    return;
                }
                selectedCategoryId = 0;
                search();
            });
            categoriesContainer.addView(allCategory);

            for (CatalogApiClient.Category category : result.categories) {
                final Button button = new Button(activity);
                button.setText(category.name);
                button.setContentDescription(
                        "CATEGORIA_" + category.id
                );
                button.setEnabled(category.id != selectedCategoryId);
                button.setOnClickListener(view -> {
                    if (loading || saleBusy) {
                        return;
                    }
                    selectedCategoryId = category.id;
                    search();
                });
                categoriesContainer.addView(button);
            }
        }

        /**
         * Shows the result count and lays the products out two per row. An empty result gets only
         * the count and a "not found" message.
         */
        private void renderProducts(CatalogApiClient.CatalogResult result) {
            resultsContainer.removeAllViews();
            final int count = result.products.size();
            resultCount.setText(
                    count == 1 ? "1 producto" : count + " productos"
            );

            if (count == 0) {
                searchState.setText("No se encontraron productos.");
                return;
            }

            searchState.setText("Selecciona un producto para agregarlo.");
            LinearLayout row = null;

            for (int index = 0; index < count; index++) {
                // A new row starts at each even index, with a 4 dp top margin for the first row
                // and 8 dp for the rest.
                if (index % 2 == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    resultsContainer.addView(
                            row,
                            matchWrapTop(index == 0 ? 4 : 8)
                    );
                }

                final View card = productCard(result.products.get(index));
                final LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f
                        );
                if (index % 2 == 0) {
                    params.setMarginEnd(dp(4));
                } else {
                    params.setMarginStart(dp(4));
                }
                row.addView(card, params);

                // With an odd count, the last row holds one card, so an empty spacer of the same
                // weight fills the second slot and keeps the card at half width. For 5 products,
                // rows start at indexes 0, 2 and 4, and the row started at index 4 gets the
                // spacer.
                if (index == count - 1 && count % 2 != 0) {
                    final View spacer = new View(activity);
                    final LinearLayout.LayoutParams spacerParams =
                            new LinearLayout.LayoutParams(0, 1, 1f);
                    spacerParams.setMarginStart(dp(4));
                    row.addView(spacer, spacerParams);
                }
            }
        }

        /**
         * Builds one product tile with at least 154 dp of height: the name in up to two lines with
         * an ellipsis, the price with its unit, a stock line, and an add button that passes itself
         * to addProduct as the trigger.
         */
        private LinearLayout productCard(CatalogApiClient.Product product) {
            final LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            card.setMinimumHeight(dp(154));
            card.setBackground(panelBackground("#FFFFFF", "#D4DFEB", 14));
            card.setElevation(dp(1));

            final TextView name = text(
                    product.name,
                    15f,
                    true,
                    "#17324D"
            );
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name, matchWrap());

            // The unit suffix appears only when the product has a unit code; for example, price
            // "12.5" with unit "KG" shows "$12.50 / KG".
            final String unitSuffix = product.unitCode.isEmpty()
                    ? ""
                    : " / " + product.unitCode;
            final TextView price = text(
                    "$" + money(product.salePrice) + unitSuffix,
                    20f,
                    true,
                    "#155EEF"
            );
            card.addView(price, matchWrapTop(7));

            final String stockText;
            // Stock appears only for inventory-tracked products, formatted by quantity, so "3.000"
            // with unit "PZA" shows "Stock: 3 PZA". Other products show "Disponible".
            if (product.tracksInventory) {
                stockText = "Stock: "
                        + quantity(product.stockQuantity)
                        + (product.unitCode.isEmpty()
                        ? ""
                        : " " + product.unitCode);
            } else {
                stockText = "Disponible";
            }
            final TextView stock = text(
                    stockText,
                    12f,
                    false,
                    product.tracksInventory ? "#087B67" : "#66788A"
            );
            card.addView(stock, matchWrapTop(4));

            final Button add = new Button(activity);
            add.setText("+ AGREGAR");
            add.setTextSize(13f);
            add.setAllCaps(false);
            styleButton(add, "#155EEF", "#FFFFFF", 10);
            add.setEnabled(true);
            add.setOnClickListener(view -> addProduct(product, add));
            card.addView(add, matchHeightTop(42, 8));

            return card;
        }

        /**
         * Adds one unit of a product to the ticket, reusing or opening a sale when none is active.
         * With no active id, it lists the open sales: one is reused, none leads to opening a sale
         * with a fresh random key, and more than one fails with MULTIPLE_OPEN_SALES. The item is
         * then added with quantity "1" and its own random key, and the returned detail is
         * rendered.
         */
        private void addProduct(CatalogApiClient.Product product, Button triggerButton) {
            if (saleBusy) {
                return;
            }

            saleBusy = true;
            triggerButton.setEnabled(false);
            searchButton.setEnabled(false);
            searchState.setText("Agregando al ticket...");

            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final String token = secureStore.getString("credential");
                    final String baseUrl = secureStore.getString("base_url");
                    final PairingClient.DeviceSnapshot snapshot = snapshot();
                    final SalesApiClient api = new SalesApiClient();

                    int saleId = activeSaleId;
                    if (saleId < 1) {
                        final List<SalesApiClient.Sale> openSales = api.openSales(
                                baseUrl,
                                token,
                                deviceUuid,
                                snapshot
                        );
                        if (openSales.size() > 1) {
                            throw new IllegalStateException(
                                    "MULTIPLE_OPEN_SALES"
                            );
                        }
                        if (openSales.size() == 1) {
                            saleId = openSales.get(0).id;
                        } else {
                            // A random key per request; after a failure, a new attempt generates a
                            // new key rather than reusing this one.
                            final String openKey = UUID.randomUUID().toString();
                            saleId = api.openSale(
                                    baseUrl,
                                    token,
                                    deviceUuid,
                                    snapshot,
                                    openKey
                            ).id;
                        }
                    }

                    final String itemKey = UUID.randomUUID().toString();
                    final SalesApiClient.SaleDetail detail = api.addItem(
                            baseUrl,
                            token,
                            deviceUuid,
                            snapshot,
                            saleId,
                            product.id,
                            "1",
                            itemKey
                    );
                    // The sale id the server reports becomes the active one, so later adds use it
                    // without another open-sales lookup.
                    final int finalSaleId = detail.sale.id;

                    activity.runOnUiThread(() -> {
                        activeSaleId = finalSaleId;
                        saleBusy = false;
                        // The trigger is re-enabled here because product cards survive
                        // renderTicket. The remove and update paths instead rely on renderTicket
                        // rebuilding their buttons.
                        triggerButton.setEnabled(true);
                        searchButton.setEnabled(true);
                        searchState.setText(
                                "Producto agregado al ticket."
                        );
                        // Scanner feedback is given only when the add came from a scan and the
                        // camera is still open.
                        if (triggerButton == scannerButton
                                && cameraScanner != null) {
                            scannerState.setText(
                                    "Agregado: " + product.name
                            );
                            scannerSuccessFeedback();
                        }
                        renderTicket(detail);
                    });
                } catch (Exception error) {
                    final String message = safeError(error.getMessage());
                    activity.runOnUiThread(() -> {
                        saleBusy = false;
                        triggerButton.setEnabled(true);
                        searchButton.setEnabled(true);
                        searchState.setText(message);
                        if (triggerButton == scannerButton
                                && cameraScanner != null) {
                            scannerState.setText(message);
                        }
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        /**
         * Shows a ticket from a server detail and makes it the one the cash preview and completion
         * use. activeSaleDetail and the unpinned flag are set before amountReceivedInput.setText,
         * because that call's TextWatcher runs refreshCashChangePreview against this detail.
         * Pre-filling the total makes the preview start at "CAMBIO: $0.00".
         */
        private void renderTicket(SalesApiClient.SaleDetail detail) {
            activeSaleDetail = detail;
            completedChangePinned = false;
            ticketItemsContainer.removeAllViews();
            // Cancelling is enabled for any rendered ticket, including one with no items, while
            // cash collection needs at least one item.
            cancelReasonInput.setEnabled(true);
            cancelTicketButton.setEnabled(true);
            cancelTicketButton.setContentDescription(
                    "CANCELAR_TICKET_" + detail.sale.id
            );

            final boolean hasItems = detail.items != null
                    && !detail.items.isEmpty();
            amountReceivedInput.setText(money(detail.sale.total));
            amountReceivedInput.setEnabled(hasItems);
            amountReceivedInput.setVisibility(
                    hasItems ? View.VISIBLE : View.GONE
            );
            completeCashButton.setEnabled(hasItems);
            completeCashButton.setVisibility(
                    hasItems ? View.VISIBLE : View.GONE
            );
            completeCashButton
                    .setText("COBRAR  ·  $" + money(detail.sale.total));
            completeCashButton.setContentDescription(
                    "COBRAR_EFECTIVO_" + detail.sale.id
            );

            final String saleNumber = detail.sale.saleNumber;
            ticketState.setText(
                    saleNumber.isEmpty()
                            ? "Ticket abierto"
                            : "Ticket " + saleNumber
            );

            // Sums the item quantities for the summary header. A quantity that does not parse is
            // skipped, so it does not stop the render.
            BigDecimal quantityTotal = BigDecimal.ZERO;
            for (SalesApiClient.Item item : detail.items) {
                try {
                    quantityTotal = quantityTotal.add(
                            new BigDecimal(item.quantity)
                    );
                } catch (Exception ignored) {
                }

                final LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(10), dp(9), dp(10), dp(9));
                row.setBackground(panelBackground("#FFFFFF", "#D4DFEB", 12));

                final TextView name = text(
                        item.productName,
                        15f,
                        true,
                        "#17324D"
                );
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(name, matchWrap());

                final String itemUnit = item.unitCode.isEmpty()
                        ? ""
                        : " " + item.unitCode;
                final TextView detailLine = text(
                        quantity(item.quantity)
                                + itemUnit
                                + " × $"
                                + money(item.unitPrice)
                                + "  ·  $"
                                + money(item.lineTotal),
                        13f,
                        false,
                        "#66788A"
                );
                row.addView(detailLine, matchWrapTop(3));

                final LinearLayout actionRow = new LinearLayout(activity);
                actionRow.setOrientation(LinearLayout.HORIZONTAL);

                final EditText quantityInput = new EditText(activity);
                quantityInput.setSingleLine(true);
                quantityInput.setInputType(
                        InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                );
                quantityInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                quantityInput.setHint("Cant.");
                quantityInput.setTextColor(Color.parseColor("#17324D"));
                quantityInput.setHintTextColor(Color.parseColor("#7B8DA3"));
                quantityInput.setTextSize(16f);
                quantityInput.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                quantityInput.setGravity(Gravity.CENTER);
                quantityInput.setPadding(dp(8), 0, dp(8), 0);
                quantityInput.setBackground(
                        panelBackground("#F8FAFC", "#B8C7D9", 10)
                );
                // Shown without trailing zeros. updateItemQuantity sends whatever is typed here,
                // trimmed.
                quantityInput.setText(quantity(item.quantity));
                quantityInput.setSelectAllOnFocus(true);
                final LinearLayout.LayoutParams quantityParams =
                        new LinearLayout.LayoutParams(0, dp(44), 0.78f);
                quantityParams.setMarginEnd(dp(4));
                actionRow.addView(quantityInput, quantityParams);

                final Button updateButton = new Button(activity);
                updateButton.setText("Actualizar");
                updateButton.setTextSize(12f);
                updateButton.setAllCaps(false);
                styleButton(updateButton, "#E8F1FF", "#155EEF", 10);
                updateButton.setOnClickListener(view ->
                        updateItemQuantity(item, quantityInput, updateButton)
                );
                final LinearLayout.LayoutParams updateParams =
                        new LinearLayout.LayoutParams(0, dp(44), 1.12f);
                updateParams.setMarginStart(dp(4));
                updateParams.setMarginEnd(dp(4));
                actionRow.addView(updateButton, updateParams);

                final Button removeButton = new Button(activity);
                removeButton.setText("Quitar");
                removeButton.setTextSize(12f);
                removeButton.setAllCaps(false);
                styleButton(removeButton, "#FDECEC", "#B42318", 10);
                removeButton.setContentDescription(
                        "ELIMINAR_PRODUCTO_" + item.id
                );
                removeButton.setOnClickListener(view ->
                        removeSaleItem(item, removeButton)
                );
                final LinearLayout.LayoutParams removeParams =
                        new LinearLayout.LayoutParams(0, dp(44), 0.9f);
                removeParams.setMarginStart(dp(4));
                actionRow.addView(removeButton, removeParams);

                row.addView(actionRow, matchWrapTop(7));

                ticketItemsContainer.addView(
                        row,
                        matchWrapTop(7)
                );
            }

            // compareTo is used rather than equals, so "1.000" still counts as one and reads
            // "producto". Quantities "2" and "0.5" give "2.5 productos".
            final String itemsLabel = quantityTotal.compareTo(BigDecimal.ONE) == 0
                    ? "producto"
                    : "productos";
            ticketSummary.setText(
                    quantity(quantityTotal.toPlainString())
                            + " "
                            + itemsLabel
                            + "\nTOTAL  $"
                            + money(detail.sale.total)
            );
        }

        /**
         * Updates the change box from the typed cash and the active ticket total. A pinned
         * completion summary is left as is, and no ticket or no items hides the box. Empty input
         * asks for the amount, and text that does not parse shows "IMPORTE NO VÁLIDO". For a total
         * of "150.00", typing "200" shows "CAMBIO: $50.00" and typing "120" shows "FALTAN:
         * $30.00".
         */
        private void refreshCashChangePreview() {
            if (paymentChangeText == null || amountReceivedInput == null) {
                return;
            }

            if (completedChangePinned) {
                paymentChangeText.setVisibility(View.VISIBLE);
                return;
            }

            final SalesApiClient.SaleDetail detail = activeSaleDetail;
            if (detail == null
                    || detail.sale == null
                    || detail.items == null
                    || detail.items.isEmpty()
            ) {
                paymentChangeText.setVisibility(View.GONE);
                return;
            }

            final String rawAmount =
                    amountReceivedInput.getText().toString().trim();

            if (rawAmount.isEmpty()) {
                paymentChangeText.setText("CAPTURA EL EFECTIVO RECIBIDO");
                paymentChangeText.setVisibility(View.VISIBLE);
                return;
            }

            final BigDecimal received;
            final BigDecimal change;

            try {
                received = new BigDecimal(rawAmount);
                // setScale(2, HALF_UP) rounds the difference to cents; "100.005" against a total
                // of "100" gives 0.01.
                change = received
                        .subtract(new BigDecimal(detail.sale.total))
                        .setScale(2, RoundingMode.HALF_UP);
            } catch (Exception ignored) {
                paymentChangeText.setText("IMPORTE NO VÁLIDO");
                paymentChangeText.setVisibility(View.VISIBLE);
                return;
            }

            if (change.compareTo(BigDecimal.ZERO) < 0) {
                final BigDecimal missing = change.abs();
                paymentChangeText.setText(
                        "FALTAN: $" + money(missing.toPlainString())
                );
            } else {
                paymentChangeText.setText(
                        "CAMBIO: $" + money(change.toPlainString())
                );
            }
            paymentChangeText.setVisibility(View.VISIBLE);
        }

        /**
         * Charges the active ticket in cash. It first checks for an active id, a positive amount
         * that parses, and a rendered detail with items whose sale id equals activeSaleId. The
         * request carries a fresh random key. The sale must come back with the same id and status
         * "COMPLETED".
         */
        private void completeCurrentCashSale() {
            if (saleBusy) {
                return;
            }

            if (activeSaleId < 1) {
                searchState.setText("No hay un ticket abierto.");
                return;
            }

            final String rawAmount =
                    amountReceivedInput.getText().toString().trim();
            if (rawAmount.isEmpty()) {
                amountReceivedInput.setError(
                        "Captura el importe recibido."
                );
                return;
            }

            try {
                // Only a positive amount is accepted here. The amount is not compared with the
                // total in this method; that comparison is left to the server.
                if (new BigDecimal(rawAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    amountReceivedInput.setError(
                            "El importe debe ser mayor a cero."
                    );
                    return;
                }
            } catch (Exception ignored) {
                amountReceivedInput.setError("Importe inválido.");
                return;
            }

            final SalesApiClient.SaleDetail detail = activeSaleDetail;

            if (detail == null) {
                searchState.setText("No fue posible preparar el ticket.");
                return;
            }

            if (detail.sale == null) {
                searchState.setText("No fue posible preparar el ticket.");
                return;
            }

            // Requires the rendered detail to belong to the active ticket; otherwise the user is
            // asked to refresh before charging.
            if (detail.sale.id != activeSaleId) {
                searchState.setText(
                        "El ticket cambió. Actualiza antes de cobrar."
                );
                return;
            }

            if (detail.items == null) {
                searchState.setText("No fue posible preparar el ticket.");
                return;
            }

            if (detail.items.isEmpty()) {
                searchState.setText("El ticket no tiene productos.");
                return;
            }

            // The cash, reason, cancel and search controls are disabled for the round trip. The
            // per-item buttons stay enabled on screen, but saleBusy makes them return at once.
            saleBusy = true;
            amountReceivedInput.setEnabled(false);
            completeCashButton.setEnabled(false);
            cancelReasonInput.setEnabled(false);
            cancelTicketButton.setEnabled(false);
            searchButton.setEnabled(false);
            searchState.setText("Procesando cobro...");
            hideKeyboard();

            final ExecutorService executor =
                    Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final String token =
                            secureStore.getString("credential");
                    final String baseUrl =
                            secureStore.getString("base_url");

                    final String idempotencyKey =
                            UUID.randomUUID().toString();

                    // Read when the task runs; saleBusy keeps the other ticket operations from
                    // changing it in the meantime.
                    final int expectedSaleId = activeSaleId;

                    final SalesApiClient.CompleteResult result =
                            new SalesApiClient().completeSale(
                                    baseUrl,
                                    token,
                                    deviceUuid,
                                    snapshot(),
                                    expectedSaleId,
                                    "CASH",
                                    rawAmount,
                                    idempotencyKey
                            );

                    EscPosReceiptBuilder.Receipt completedReceipt = null;

                    // A receipt is built only for a confirmed completion, from the pre-payment
                    // detail plus the server result. A mapping failure leaves it null, so the sale
                    // still completes without a printable receipt.
                    if (result.saleId == expectedSaleId
                            && "COMPLETED".equals(result.status)) {
                        try {
                            // The print time is the device clock at completion, formatted as
                            // yyyy-MM-dd HH:mm:ss with the default locale.
                            final String printedAt = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss",
                                    Locale.getDefault()
                            ).format(new Date());

                            completedReceipt =
                                    CompletedSaleReceiptMapper.map(
                                            businessName,
                                            context.cashierFullName,
                                            printedAt,
                                            detail,
                                            result
                                    );
                        } catch (Exception ignored) {
                            completedReceipt = null;
                        }
                    }

                    final EscPosReceiptBuilder.Receipt finalCompletedReceipt =
                            completedReceipt;

                    // A mismatched id or status becomes SALE_NOT_COMPLETED. safeError has no
                    // specific text for it, so the user sees "No fue posible actualizar el
                    // ticket." and the controls are re-enabled.
                    if (result.saleId != expectedSaleId
                            || !"COMPLETED".equals(result.status)) {
                        throw new IllegalStateException(
                                "SALE_NOT_COMPLETED"
                        );
                    }

                    activity.runOnUiThread(() -> {
                        // The receipt is stored and printing is started before the ticket fields
                        // are cleared. The automatic print uses only the receipt and the stored
                        // printer settings.
                        lastCompletedReceipt = finalCompletedReceipt;
                        refreshReprintLastReceiptUi();
                        printCompletedReceiptAutomatically(
                                finalCompletedReceipt
                        );
                        activeSaleDetail = null;
                        activeSaleId = 0;
                        saleBusy = false;
                        searchButton.setEnabled(true);

                        // Pinned before amountReceivedInput.setText("") below, so that the
                        // TextWatcher's preview keeps this summary instead of hiding it. The
                        // change shown is the server's changeAmount, not the local preview.
                        completedChangePinned = true;
                        paymentChangeText.setText(
                                "VENTA COMPLETADA\n"
                                        + "Total: $"
                                        + money(detail.sale.total)
                                        + " · Recibido: $"
                                        + money(rawAmount)
                                        + "\nCAMBIO: $"
                                        + money(result.changeAmount)
                        );
                        paymentChangeText.setVisibility(View.VISIBLE);

                        searchState.setText(
                                "Venta completada. Cambio: $"
                                        + money(result.changeAmount)
                        );
                        ticketState.setText("Sin ticket abierto");
                        ticketSummary.setText("0 productos\nTOTAL  $0.00");
                        ticketItemsContainer.removeAllViews();
                        amountReceivedInput.setText("");
                        amountReceivedInput.setEnabled(false);
                        amountReceivedInput.setVisibility(View.GONE);
                        completeCashButton.setEnabled(false);
                        completeCashButton.setVisibility(View.GONE);
                        completeCashButton.setContentDescription(
                                "COBRAR_EFECTIVO"
                        );
                        cancelReasonInput.setText("");
                        cancelReasonInput.setEnabled(false);
                        cancelTicketButton.setEnabled(false);
                        cancelTicketButton.setContentDescription(
                                "CANCELAR_TICKET"
                        );
                    });
                } catch (Exception error) {
                    final String message =
                            safeError(error.getMessage());
                    activity.runOnUiThread(() -> {
                        saleBusy = false;
                        amountReceivedInput.setEnabled(true);
                        completeCashButton.setEnabled(true);
                        cancelReasonInput.setEnabled(true);
                        cancelTicketButton.setEnabled(true);
                        searchButton.setEnabled(true);
                        searchState.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        /**
         * Cancels the active ticket with a typed reason and a fresh random key. Only the status
         * "CANCELLED" counts as success; any other status becomes SALE_NOT_CANCELLED, which the
         * user sees through safeError's generic text.
         */
        private void cancelCurrentSale() {
            if (saleBusy) {
                return;
            }

            if (activeSaleId < 1) {
                searchState.setText("No hay un ticket abierto.");
                return;
            }

            final String reason =
                    cancelReasonInput.getText().toString().trim();

            // An empty reason and one longer than 300 characters after trimming get the same error
            // text, so a 301-character reason is refused here and never sent.
            if (reason.isEmpty() || reason.length() > 300) {
                cancelReasonInput.setError(
                        "Captura un motivo de cancelación."
                );
                return;
            }

            saleBusy = true;
            cancelTicketButton.setEnabled(false);
            cancelReasonInput.setEnabled(false);
            searchButton.setEnabled(false);
            searchState.setText("Cancelando ticket...");
            hideKeyboard();

            final ExecutorService executor =
                    Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final String token =
                            secureStore.getString("credential");
                    final String baseUrl =
                            secureStore.getString("base_url");

                    final String idempotencyKey =
                            UUID.randomUUID().toString();

                    final int expectedSaleId = activeSaleId;

                    final SalesApiClient.CancelResult result =
                            new SalesApiClient().cancelSale(
                                    baseUrl,
                                    token,
                                    deviceUuid,
                                    snapshot(),
                                    expectedSaleId,
                                    reason,
                                    idempotencyKey
                            );

                    if (!"CANCELLED".equals(result.status)) {
                        throw new IllegalStateException(
                                "SALE_NOT_CANCELLED"
                        );
                    }

                    activity.runOnUiThread(() -> {
                        // As in the completion path, the ticket is dropped before the amount
                        // input is cleared, so the change preview does not ask for cash.
                        activeSaleId = 0;
                        activeSaleDetail = null;
                        saleBusy = false;
                        searchButton.setEnabled(true);

                        searchState.setText("Ticket cancelado.");
                        ticketState.setText("Sin ticket abierto");
                        ticketSummary.setText(
                                "0 productos\nTOTAL  $0.00"
                        );
                        ticketItemsContainer.removeAllViews();
                        amountReceivedInput.setText("");
                        amountReceivedInput.setEnabled(false);
                        amountReceivedInput.setVisibility(View.GONE);
                        completeCashButton.setEnabled(false);
                        completeCashButton.setVisibility(View.GONE);
                        completeCashButton.setContentDescription(
                                "COBRAR_EFECTIVO"
                        );
                        cancelReasonInput.setText("");
                        cancelReasonInput.setEnabled(false);
                        cancelTicketButton.setEnabled(false);
                        cancelTicketButton.setContentDescription(
                                "CANCELAR_TICKET"
                        );
                    });
                } catch (Exception error) {
                    final String message =
                            safeError(error.getMessage());
                    // Only the cancel controls and search are re-enabled on failure; this method
                    // never disabled the cash controls.
                    activity.runOnUiThread(() -> {
                        saleBusy = false;
                        cancelReasonInput.setEnabled(true);
                        cancelTicketButton.setEnabled(true);
                        searchButton.setEnabled(true);
                        searchState.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        /**
         * Removes one line from the active ticket and renders the updated detail. On success the
         * rows are rebuilt, which replaces the trigger button, so it is re-enabled only on
         * failure.
         */
        private void removeSaleItem(
                SalesApiClient.Item item,
                Button triggerButton
        ) {
            if (saleBusy) {
                return;
            }

            if (activeSaleId < 1) {
                searchState.setText("No hay un ticket abierto.");
                return;
            }

            saleBusy = true;
            triggerButton.setEnabled(false);
            searchButton.setEnabled(false);
            searchState.setText("Eliminando producto...");
            hideKeyboard();

            final ExecutorService executor =
                    Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final String token =
                            secureStore.getString("credential");
                    final String baseUrl =
                            secureStore.getString("base_url");

                    final String idempotencyKey =
                            UUID.randomUUID().toString();

                    // activeSaleId is read on the worker thread; saleBusy keeps the other ticket
                    // operations from changing it during the request.
                    final SalesApiClient.SaleDetail detail =
                            new SalesApiClient().removeItem(
                                    baseUrl,
                                    token,
                                    deviceUuid,
                                    snapshot(),
                                    activeSaleId,
                                    item.id,
                                    idempotencyKey
                            );

                    activity.runOnUiThread(() -> {
                        activeSaleId = detail.sale.id;
                        saleBusy = false;
                        searchButton.setEnabled(true);
                        searchState.setText("Producto eliminado.");
                        renderTicket(detail);
                    });
                } catch (Exception error) {
                    final String message =
                            safeError(error.getMessage());
                    activity.runOnUiThread(() -> {
                        saleBusy = false;
                        triggerButton.setEnabled(true);
                        searchButton.setEnabled(true);
                        searchState.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        /**
         * Sets a line's quantity to the typed value and renders the updated detail. The value must
         * parse as a number greater than zero: "0" and "-1" get the greater-than-zero error, "abc"
         * gets "Cantidad inválida.", and "1.5" is accepted and sent exactly as typed, trimmed.
         */
        private void updateItemQuantity(
                SalesApiClient.Item item,
                EditText quantityInput,
                Button triggerButton
        ) {
            if (saleBusy) {
                return;
            }

            if (activeSaleId < 1) {
                searchState.setText(
                        "No hay un ticket abierto."
                );
                return;
            }

            final String rawQuantity =
                    quantityInput.getText().toString().trim();

            try {
                if (new BigDecimal(rawQuantity).compareTo(BigDecimal.ZERO) <= 0) {
                    quantityInput.setError(
                            "La cantidad debe ser mayor que cero."
                    );
                    return;
                }
            } catch (Exception ignored) {
                quantityInput.setError("Cantidad inválida.");
                return;
            }

            saleBusy = true;
            triggerButton.setEnabled(false);
            searchButton.setEnabled(false);
            searchState.setText("Actualizando cantidad...");
            hideKeyboard();

            final ExecutorService executor =
                    Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    final String token =
                            secureStore.getString("credential");
                    final String baseUrl =
                            secureStore.getString("base_url");

                    final String idempotencyKey =
                            UUID.randomUUID().toString();

                    final SalesApiClient.SaleDetail detail =
                            new SalesApiClient().updateItem(
                                    baseUrl,
                                    token,
                                    deviceUuid,
                                    snapshot(),
                                    activeSaleId,
                                    item.id,
                                    rawQuantity,
                                    idempotencyKey
                            );

                    activity.runOnUiThread(() -> {
                        activeSaleId = detail.sale.id;
                        saleBusy = false;
                        searchButton.setEnabled(true);
                        searchState.setText(
                                "Cantidad actualizada."
                        );
                        renderTicket(detail);
                    });
                } catch (Exception error) {
                    final String message =
                            safeError(error.getMessage());
                    activity.runOnUiThread(() -> {
                        saleBusy = false;
                        triggerButton.setEnabled(true);
                        searchButton.setEnabled(true);
                        searchState.setText(message);
                    });
                } finally {
                    executor.shutdown();
                }
            });
        }

        /**
         * Clears focus from the search, cash and reason inputs, then hides the soft keyboard using
         * the decor view's window token rather than a specific input's token.
         */
        private void hideKeyboard() {
            if (searchInput != null) {
                searchInput.clearFocus();
            }
            if (amountReceivedInput != null) {
                amountReceivedInput.clearFocus();
            }
            if (cancelReasonInput != null) {
                cancelReasonInput.clearFocus();
            }

            final InputMethodManager manager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(
                        activity.getWindow().getDecorView().getWindowToken(),
                        0
                );
            }
        }

        /**
         * Device description sent with every API call. It is built fresh each time from Build
         * fields and the app version, with the display name "POS Movil - " plus the model.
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
         * Returns the trimmed versionName. A missing, blank or unreadable version falls back to
         * "1.0".
         */
        private String appVersion() {
            try {
                final PackageInfo packageInfo =
                        activity.getPackageManager().getPackageInfo(
                                activity.getPackageName(),
                                0
                        );
                if (packageInfo.versionName != null) {
                    final String version = packageInfo.versionName.trim();
                    if (!version.isEmpty()) {
                        return version;
                    }
                }
            } catch (Exception ignored) {
            }
            return "1.0";
        }

        /**
         * Maps an error code to user text by substring on the trimmed, upper-cased message, with
         * the first match winning. The order decides overlaps: "STOCK_MISMATCH" yields the stock
         * text, not the context-mismatch text. Null or unmatched codes get the generic message.
         */
        private String safeError(String code) {
            final String normalized =
                    code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
            if (normalized.contains("STOCK")) {
                return "Stock insuficiente.";
            }
            if (normalized.contains("MULTIPLE_OPEN_SALES")) {
                return "Hay más de un ticket abierto.";
            }
            if (normalized.contains("TOKEN_INVALID")
                    || normalized.contains("TOKEN_REQUIRED")) {
                return "La vinculación del dispositivo ya no es válida.";
            }
            if (normalized.contains("MOBILE_UNIT_INACTIVE")) {
                return "La unidad móvil está inactiva.";
            }
            if (normalized.contains("MODULE_DISABLED")) {
                return "Las ventas móviles no están habilitadas.";
            }
            if (normalized.contains("PERMISSION_DENIED")) {
                return "El usuario no tiene permiso para vender.";
            }
            if (normalized.contains("MISMATCH")) {
                return "El contexto de la caja ya no coincide.";
            }
            return "No fue posible actualizar el ticket.";
        }

        /**
         * Formats a decimal string to two places with HALF_UP rounding: "12.345" gives "12.35",
         * while null or blank gives "0.00". Text that does not parse also gives "0.00" instead of
         * throwing.
         */
        private String money(String raw) {
            try {
                return new BigDecimal(raw == null || raw.trim().isEmpty()
                        ? "0"
                        : raw.trim())
                        .setScale(2, RoundingMode.HALF_UP)
                        .toPlainString();
            } catch (Exception ignored) {
                return "0.00";
            }
        }

        /**
         * Formats a quantity without trailing zeros: "2.500" gives "2.5". toPlainString keeps
         * "100.00" as "100" rather than the exponent form 1E+2 that stripTrailingZeros produces.
         * Null, blank or text that does not parse gives "0".
         */
        private String quantity(String raw) {
            try {
                return new BigDecimal(raw == null || raw.trim().isEmpty()
                        ? "0"
                        : raw.trim())
                        .stripTrailingZeros()
                        .toPlainString();
            } catch (Exception ignored) {
                return "0";
            }
        }

        /**
         * Rounded rectangle background. A 1 dp border is drawn only when borderHex is non-blank.
         */
        private GradientDrawable panelBackground(
                String backgroundHex,
                String borderHex,
                int radiusDp
        ) {
            final GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(backgroundHex));
            drawable.setCornerRadius(dp(radiusDp));
            if (borderHex != null && !borderHex.trim().isEmpty()) {
                drawable.setStroke(dp(1), Color.parseColor(borderHex));
            }
            return drawable;
        }

        /**
         * Uses the fill colour as the border colour too, so buttons show a solid shape with no
         * contrasting outline.
         */
        private void styleButton(
                Button button,
                String backgroundHex,
                String textHex,
                int radiusDp
        ) {
            button.setTextColor(Color.parseColor(textHex));
            button.setBackground(
                    panelBackground(backgroundHex, backgroundHex, radiusDp)
            );
        }

        /**
         * setTypeface(null, BOLD) makes the default family bold without picking a specific font.
         */
        private TextView text(
                String value,
                float sizeSp,
                boolean bold,
                String colorHex
        ) {
            final TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(sizeSp);
            view.setTextColor(Color.parseColor(colorHex));
            if (bold) {
                view.setTypeface(null, Typeface.BOLD);
            }
            return view;
        }

        /**
         * Full width with height wrapping the content; the other layout helpers start from these
         * values.
         */
        private LinearLayout.LayoutParams matchWrap() {
            return new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
        }

        /**
         * Same as matchWrap, plus a top margin in dp.
         */
        private LinearLayout.LayoutParams matchWrapTop(int topDp) {
            final LinearLayout.LayoutParams params = matchWrap();
            params.topMargin = dp(topDp);
            return params;
        }

        /**
         * Full width with a fixed height in dp and a top margin in dp, used for buttons and
         * inputs.
         */
        private LinearLayout.LayoutParams matchHeightTop(
                int heightDp,
                int topDp
        ) {
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(heightDp)
                    );
            params.topMargin = dp(topDp);
            return params;
        }

        /**
         * Converts dp to pixels using the screen density, rounded to the nearest pixel; at density
         * 2.75, dp(12) gives 33 and dp(14) gives 39 (38.5 rounded up).
         */
        private int dp(int value) {
            return Math.round(
                    value * activity.getResources()
                            .getDisplayMetrics()
                            .density
            );
        }
    }
}
