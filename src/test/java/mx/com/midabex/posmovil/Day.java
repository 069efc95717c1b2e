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
        Screens.tap(activity, "Iniciar");
        Screens.waitFor(activity, "JORNADA INICIADA");
        Screens.tap(activity, "VOLVER A INICIO");
        Screens.waitFor(activity, "MI RUTA");
        return activity;
    }
}
