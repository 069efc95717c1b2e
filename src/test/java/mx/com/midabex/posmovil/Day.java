/*
 * Walks a fresh app through its screens to the usual starting points of the tests: an unpaired
 * pairing form, the menu after pairing, and the menu with an open cash shift. Each helper builds
 * on the one before it. Every helper drives the UI through Screens and blocks on a visible text,
 * so the next step runs only once the app has answered. The sale and return helpers act on the
 * given activity and expect to be called from the menu or from the return form.
 */
package mx.com.midabex.posmovil;

import android.widget.EditText;

import org.robolectric.Robolectric;

import stubs.AndroidKeyStoreProvider;
import stubs.backend.PosBackend;

/** The steps of a working day that tests start from, taken through the screens. */
public final class Day {
    private Day() {}

    /** A first start on a fresh backend: the pairing form. */
    public static MainActivity start() {
        // The key store provider and the backend reset come before the activity is built, so the
        // activity finds no stored pairing and a backend holding only its seeded data.
        AndroidKeyStoreProvider.install();
        PosBackend.start();
        PosBackend.reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Pairs with a seeded code and waits for the menu. */
    public static MainActivity atMenu() {
        MainActivity activity = start();
        Screens.waitFor(activity, "Dispositivo todavía no vinculado.");
        ((EditText) activity.findViewById(R.id.pairCodeInput)).setText("123456");
        // The code typed just before is 123456, which the reset backend accepts once; a second
        // device using it is refused.
        activity.findViewById(R.id.pairButton).performClick();
        Screens.waitFor(activity, "INICIAR JORNADA");
        return activity;
    }

    /** Opens the cash shift with the given opening amount and goes back to the menu. */
    public static MainActivity withOpenShift(String openingAmount) {
        MainActivity activity = atMenu();
        Screens.tap(activity, "INICIAR JORNADA");
        Screens.waitFor(activity, "LISTO PARA INICIAR JORNADA");
        Screens.type(activity, "Fondo inicial", openingAmount);
        Screens.tap(activity, "CONFIRMAR INICIO DE JORNADA");
        // Iniciar answers the confirmation dialog that CONFIRMAR INICIO DE JORNADA opens.
        Screens.tap(activity, "Iniciar");
        Screens.waitFor(activity, "JORNADA INICIADA");
        Screens.tap(activity, "VOLVER A INICIO");
        Screens.waitFor(activity, "MI RUTA");
        return activity;
    }

    /**
     * From the menu, in VENTAS, adds the first card's product (Aceite vegetal 1 L, $42.00) the
     * given number of times and, if asked, charges the exact total. Stays in VENTAS.
     */
    public static void sell(MainActivity activity, int units, boolean charge) {
        Screens.tap(activity, "VENTAS");
        Screens.waitFor(activity, "Sin ticket abierto");
        for (int i = 0; i < units; i++) {
            // Each add waits for its confirmation before the next tap, so units 2 makes two
            // separate adds, for a total of $84.00.
            Screens.tap(activity, "+ AGREGAR");
            Screens.waitFor(activity, "Producto agregado al ticket.");
        }
        if (charge) {
            // No cash received is typed, so the charge is the exact total and the change is $0.00.
            Screens.tap(activity, "COBRAR");
            Screens.waitFor(activity, "Venta completada. Cambio: $0.00");
        }
    }

    /** From the menu, opens the return form of the first returnable sale. */
    public static void openReturn(MainActivity activity) {
        Screens.tap(activity, "CAMBIOS Y DEVOLUCIONES");
        Screens.tap(activity, "REGISTRAR DEVOLUCIÓN");
        // Only the folio prefix is matched, so the form of whichever sale comes first satisfies
        // the wait.
        Screens.waitFor(activity, "DEVOLUCIÓN V-");
    }

    /** In the return form, returns one Aceite vegetal 1 L with the reason, and confirms. */
    public static void confirmReturnOfOne(MainActivity activity, String reason) {
        Screens.tap(activity, "Aceite vegetal 1 L");
        Screens.type(activity, "Cantidad a devolver", "1");
        Screens.type(activity, "Ej. producto no solicitado", reason);
        Screens.tap(activity, "CONFIRMAR DEVOLUCIÓN");
        // CONFIRMAR answers the dialog opened by CONFIRMAR DEVOLUCIÓN; the caller waits for the
        // outcome itself.
        Screens.tap(activity, "CONFIRMAR");
    }
}
