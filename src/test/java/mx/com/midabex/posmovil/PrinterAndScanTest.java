/*
 * Drives the VENTAS printer and scan panels through Robolectric. The printer tests cover choosing
 * a paired Bluetooth printer and a paper width, a test print, the automatic ticket of a charged
 * sale and its reprint, and the refusals when permission, Bluetooth, the printer or the width is
 * missing. pairedPrinter prepares an adapter that is on, with one bonded printer, before every
 * test. nextPrint must be called before the action that prints, because it renews the socket and
 * starts reading what the app writes; the bytes are then checked as ASCII text. The scan tests
 * answer the camera request by hand, then reach the scanner's listener by reflection and feed it
 * codes, since no camera delivers them here.
 */
package mx.com.midabex.posmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** VENTAS: the Bluetooth ticket printer (Robolectric's Bluetooth shadows) and the barcode scan. */
@RunWith(RobolectricTestRunner.class)
public class PrinterAndScanTest {
    /**
     * The printer's address; the printer list shows it after the name, so the expected texts
     * append it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void pairedPrinter() {
        Context app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("Impresora TM-20");
        // Only this device is bonded, so the printer list shows exactly one entry.
        shadowOf(adapter).setBondedDevices(Set.of(printer));
    }

    private static void grant(String permission) {
        // Granting through the application's shadow makes the app's later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /**
     * What the app writes on its next connection to the printer. A phone gives a new socket per
     * connection; the shadow keeps one, so it is renewed here and its sink drained in the back.
     */
    private FutureTask<byte[]> nextPrint() throws Exception {
        // Resetting the shadow drops the socket it kept, so the next
        // createRfcommSocketToServiceRecord returns a fresh one whose sink holds only the coming
        // print.
        ShadowBluetoothDevice.reset();
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(BluetoothSppTransport.SPP_UUID))
                .getOutputStreamSink();
        // readAllBytes returns only when the sink ends, so the future completes once the app is
        // done with the connection; callers bound the wait with a 20-second get.
        FutureTask<byte[]> bytes = new FutureTask<>(sink::readAllBytes);
        Thread reader = new Thread(bytes, "printer-sink");
        // As a daemon, the reader cannot keep the test JVM alive if a print never ends.
        reader.setDaemon(true);
        reader.start();
        return bytes;
    }

    private static void assertHas(String text, String regex) {
        // find rather than matches, so the pattern may occur anywhere in the ticket.
        assertTrue(regex + " in:\n" + text, Pattern.compile(regex).matcher(text).find());
    }

    @Test
    public void setsUpThePrinterPrintsTheTestAndTheSaleTicketAndReprintsIt() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = SalesTest.atCatalog();

        Screens.tap(activity, "IMPRESORAS BLUETOOTH");
        Screens.waitFor(activity, "Dispositivos emparejados: 1\n1. Impresora TM-20 - " + MAC);
        Screens.tap(activity, "USAR Impresora TM-20");
        Screens.waitFor(activity, "Impresora seleccionada: Impresora TM-20 - " + MAC);
        Screens.tap(activity, "USAR PAPEL 58 MM");
        Screens.waitFor(activity, "Ancho de papel seleccionado: 58 mm");

        FutureTask<byte[]> test = nextPrint();
        Screens.tap(activity, "IMPRIMIR PRUEBA BLUETOOTH");
        // US-ASCII decoding gives one character per byte, so the text's length equals the byte
        // count the screen reports.
        String testTicket = new String(test.get(20, TimeUnit.SECONDS), StandardCharsets.US_ASCII);
        Screens.waitFor(activity, "Prueba enviada correctamente. Bytes: " + testTicket.length());
        assertHas(testTicket, "Folio: TEST-ESC-POS\n");

        Screens.tap(activity, "+ AGREGAR");
        Screens.waitFor(activity, "COBRAR  ·  $42.00");
        // Paying $50 on the $42.00 total leaves $8.00 of change, which both the screen and the
        // receipt show.
        Screens.type(activity, "Efectivo recibido", "50");
        FutureTask<byte[]> sale = nextPrint();
        Screens.tap(activity, "COBRAR");
        Screens.waitFor(activity, "VENTA COMPLETADA");
        byte[] saleBytes = sale.get(20, TimeUnit.SECONDS);
        String receipt = new String(saleBytes, StandardCharsets.US_ASCII);
        Screens.waitFor(activity, "Ticket impreso automáticamente. 58 mm · " + saleBytes.length + " bytes.");
        Screens.waitFor(activity, "CAMBIO: $8.00\nTICKET IMPRESO");
        assertHas(receipt, "Comercial Ejemplo\n");
        assertHas(receipt, "Folio: V-000001\n");
        assertHas(receipt, "\nCajero: Juan Perez Lopez\n");
        // The quantity may print as 1 or as 1.000, and one or more spaces pad the amount columns.
        assertHas(receipt, "\nAceite vegetal 1 L\n1(\\.000)? x \\$42\\.00 +\\$42\\.00\n");
        assertHas(receipt, "TOTAL +\\$42\\.00\n");
        assertHas(receipt, "\nRecibido +\\$50\\.00\nCambio +\\$8\\.00\n");

        FutureTask<byte[]> again = nextPrint();
        Screens.tap(activity, "REIMPRIMIR ÚLTIMO TICKET");
        // A reprint sends exactly the same bytes as the automatic print did.
        assertArrayEquals(saleBytes, again.get(20, TimeUnit.SECONDS));
        Screens.waitFor(activity, "Reimpresión enviada correctamente. Bytes: " + saleBytes.length + " · 58 mm");
    }

    @Test
    public void printerRefusalsAndAFailedAutomaticPrint() {
        MainActivity activity = SalesTest.atCatalog();
        Screens.tap(activity, "IMPRESORAS BLUETOOTH");
        // Without BLUETOOTH_CONNECT the panel asks for access and no printer gets selected, so the
        // test print that follows is refused.
        Screens.waitFor(activity, "Autoriza el acceso Bluetooth y vuelve a tocar el botón.");
        Screens.tap(activity, "IMPRIMIR PRUEBA BLUETOOTH");
        Screens.waitFor(activity, "Selecciona primero una impresora Bluetooth.");

        grant(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        Screens.tap(activity, "IMPRESORAS BLUETOOTH");
        Screens.waitFor(activity, "Bluetooth está apagado. Actívalo y vuelve a intentarlo.");
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Screens.tap(activity, "IMPRESORAS BLUETOOTH");
        Screens.tap(activity, "USAR Impresora TM-20");
        Screens.tap(activity, "IMPRIMIR PRUEBA BLUETOOTH");
        // A printer is chosen but no paper width yet, so printing is refused until a width is
        // picked.
        Screens.waitFor(activity, "Selecciona primero el ancho de papel.");
        Screens.tap(activity, "USAR PAPEL 80 MM");

        // The printer is off when the sale is charged: the sale stands, its ticket waits.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        Screens.tap(activity, "+ AGREGAR");
        Screens.waitFor(activity, "COBRAR  ·  $42.00");
        Screens.tap(activity, "COBRAR");
        // Bluetooth is off at charge time: the charge still goes through with the failure code
        // shown, and the reprint fails the same way while Bluetooth stays off.
        Screens.waitFor(activity, "Venta completada; impresión falló: BLUETOOTH_DISABLED. Usa REIMPRIMIR ÚLTIMO TICKET.");
        Screens.waitFor(activity, "CAMBIO: $0.00\nIMPRESIÓN PENDIENTE");
        Screens.tap(activity, "REIMPRIMIR ÚLTIMO TICKET");
        Screens.waitFor(activity, "Error de reimpresión: BLUETOOTH_DISABLED");
    }

    /** Answers the camera permission request the scan button made, as the user would. */
    private static void answerCameraRequest(MainActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The scan button asked for the camera permission alone.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        if (grant) {
            // The permission is granted before the result is delivered, so any check made while
            // handling the result agrees with the answer.
            grant(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The listener CatalogScreen handed to its running scanner, reached from the scan button. */
    private static BarcodeCameraScanner.Listener scannerListener(MainActivity activity) throws Exception {
        View button = Screens.waitFor(activity, "ESCANEAR CÓDIGO");
        Object onClick = shadowOf(button).getOnClickListener();
        // The click listener's fields hold what it captured; the one whose class name ends in
        // CatalogScreen$Controller leads to cameraScanner and then to its listener, so renaming
        // any of these breaks the lookup.
        for (Field captured : onClick.getClass().getDeclaredFields()) {
            captured.setAccessible(true);
            Object controller = captured.get(onClick);
            if (controller != null && controller.getClass().getName().endsWith("CatalogScreen$Controller")) {
                return (BarcodeCameraScanner.Listener) field(field(controller, "cameraScanner"), "listener");
            }
        }
        throw new AssertionError("No screen controller behind the scan button");
    }

    /** Whether a visible text holds the given one, without running the main looper. */
    private static boolean showsNow(View view, String text) {
        // A hidden view hides its whole subtree, so its children are never searched.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsNow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void scanWithoutCameraPermissionIsRefused() {
        MainActivity activity = SalesTest.atCatalog();
        Screens.tap(activity, "ESCANEAR CÓDIGO");
        answerCameraRequest(activity, false);
        Screens.waitFor(activity, "Se requiere permiso de cámara para escanear.");
        // With the camera refused, the aiming prompt never shows.
        assertFalse(Screens.text(activity).contains("Apunta la cámara al código de barras."));
    }

    @Test
    public void scannedCodesAddTheirProductOrAreReportedUnknown() throws Exception {
        // A phone starts the manifest's providers with the process; Robolectric does not.
        Robolectric.setupContentProvider(MlKitInitProvider.class, "mx.com.midabex.posmovil.mlkitinitprovider");
        MainActivity activity = SalesTest.atCatalog();
        Screens.tap(activity, "ESCANEAR CÓDIGO");
        answerCameraRequest(activity, true);
        // Read before the main looper runs: CameraX answers within a second.
        assertTrue(showsNow(activity.getWindow().getDecorView(), "Apunta la cámara al código de barras."));
        // CameraX finds no camera here: the panel reports it and the screen keeps working.
        Screens.waitFor(activity, "Scanner: CAMERA_START_FAILED");

        BarcodeCameraScanner.Listener listener = scannerListener(activity);
        // A known code adds its product: one Café molido 250 g at $65.00.
        listener.onBarcode("7501000000036");
        Screens.waitFor(activity, "Agregado: Café molido 250 g");
        Screens.waitFor(activity, "1 producto\nTOTAL  $65.00");

        listener.onBarcode("7509999999999");
        Screens.waitFor(activity, "Código no encontrado: 7509999999999");
        // An unknown code is reported, and the ticket stays as it was.
        Screens.waitFor(activity, "1 producto\nTOTAL  $65.00");

        Screens.tap(activity, "CERRAR CÁMARA");
        // Closing the camera panel also clears the message about the unknown code.
        assertFalse(Screens.text(activity).contains("Código no encontrado"));
    }
}
