/*
 * Exercises pairing and the opening of the cash shift against PosBackend. A seeded code pairs once
 * and later starts skip the form, while unknown or used codes are refused. A newer version offers
 * an update before the menu, and opening a shift enables the operations. restart builds a new
 * activity over the same preferences and backend, which stands for a later start of the app. Two
 * tests go past the UI, using SecureStore, DeviceIdentity and CashApiClient with the stored
 * credential to change server state while a screen waits.
 */
package mx.com.midabex.posmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.UUID;

import stubs.AndroidKeyStoreProvider;
import stubs.backend.PosBackend;

@RunWith(RobolectricTestRunner.class)
public class PairingAndShiftTest {
    /**
     * Each label carries text after the operation's name, so the match picks that operation's own
     * view rather than another text holding the same words, such as MIS VENTAS.
     */
    private static final String[] OPERATIONS = {"MI RUTA\n", "VENTAS\nVenta", "CAMBIOS Y DEVOLUCIONES\n",
            "CORTE DE MERCANCÍA\n", "CIERRE DEL DÍA\n"};

    /** A later start of the app on the same device: same preferences, same backend state. */
    private static MainActivity restart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void pair(MainActivity activity, String code) {
        Screens.type(activity, "Código de vinculación", code);
        Screens.tap(activity, "VINCULAR DISPOSITIVO");
    }

    @Test
    public void aSeededCodePairsAndTheNextStartGoesStraightToTheMenu() {
        MainActivity activity = Day.start();
        Screens.waitFor(activity, "Dispositivo todavía no vinculado.");
        pair(activity, "123456");

        // The view holding the connecting status is kept; once the menu shows, that same view
        // reads Conectado al POS.
        TextView status = Screens.waitFor(activity, "Conectando al POS...");
        assertTrue(Screens.waitFor(activity, "INICIAR JORNADA").isEnabled());
        assertEquals("Conectado al POS.", status.getText().toString());
        Screens.waitFor(activity, "Comercial Ejemplo");
        Screens.waitFor(activity, "UM-01 · Unidad Móvil 01");
        // Before a shift is open, every operation is shown but disabled.
        for (String label : OPERATIONS) {
            assertFalse(label, Screens.waitFor(activity, label).isEnabled());
        }

        MainActivity next = restart();
        // The pairing stored by the first activity lets the next start go straight to the menu.
        assertTrue(Screens.waitFor(next, "INICIAR JORNADA").isEnabled());
    }

    @Test
    public void anUnknownOrAlreadyUsedCodeIsRefused() {
        MainActivity paired = Day.atMenu();
        // Another device: no identity and no credential yet.
        prefs(paired, "pos_movil_identity_v1").edit().clear().commit();
        prefs(paired, "pos_movil_secure_store_v1").edit().clear().commit();
        MainActivity other = restart();
        Screens.waitFor(other, "Dispositivo todavía no vinculado.");

        pair(other, "999999");
        Screens.waitFor(other, "El código es inválido o ya caducó.");
        assertTrue(other.findViewById(R.id.pairButton).isEnabled());
        pair(other, "123456");
        // The first device already used the seeded code, so it is refused like an unknown code and
        // the form stays usable.
        Screens.waitFor(other, "El código es inválido o ya caducó.");
        assertTrue(other.findViewById(R.id.pairButton).isEnabled());
    }

    @Test
    public void aNewerVersionOffersTheUpdateBeforeTheContextScreen() {
        AndroidKeyStoreProvider.install();
        PosBackend.start();
        PosBackend.reset();
        // PosBackend now reports version code 2 as the latest, which brings up the update dialog.
        PosBackend.setLatestVersionCode(2);

        // Unpaired: the dialog shows over the pairing form; ACTUALIZAR opens the apk_url.
        MainActivity first = restart();
        Screens.waitFor(first, "Nueva versión disponible");
        Screens.waitFor(first, "Está disponible POS Móvil 1.0.");
        Screens.tap(first, "ACTUALIZAR");
        Intent intent = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // ACTUALIZAR only starts a view intent on the update's URL; pairing still works afterwards
        // on the same form.
        assertEquals("https://updates.example/posmovil/posmovil-1.0.apk", intent.getDataString());
        pair(first, "123456");
        Screens.waitFor(first, "INICIAR JORNADA");

        // Paired: the context screen waits for the dialog; MÁS TARDE lets it go on.
        MainActivity second = restart();
        Screens.waitFor(second, "Nueva versión disponible");
        // While the dialog shows, the pairing form is still in place even though the device is
        // paired; the menu replaces it only after MÁS TARDE.
        assertNotNull(second.findViewById(R.id.pairButton));
        Screens.tap(second, "MÁS TARDE");
        Screens.waitFor(second, "INICIAR JORNADA");
        assertNull(second.findViewById(R.id.pairButton));
        // MÁS TARDE starts no activity.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void openingTheShiftEnablesTheOperations() {
        MainActivity activity = Day.atMenu();
        Screens.tap(activity, "INICIAR JORNADA");
        Screens.waitFor(activity, "LISTO PARA INICIAR JORNADA");
        Screens.waitFor(activity, "Caja: Caja Móvil 01 (CAJA-M01)");

        EditText amount = Screens.field(activity, "Fondo inicial", 0);
        amount.setText("");
        Screens.tap(activity, "CONFIRMAR INICIO DE JORNADA");
        // An empty fund is refused on the field before any dialog opens.
        assertEquals("Captura el fondo inicial.", String.valueOf(amount.getError()));

        amount.setText("500");
        Screens.type(activity, "Notas de apertura", "Salida 7:00");
        Screens.tap(activity, "CONFIRMAR INICIO DE JORNADA");
        Screens.waitFor(activity, "Se abrirá la caja móvil con fondo inicial de $500.");
        Screens.tap(activity, "Iniciar");
        Screens.waitFor(activity, "JORNADA INICIADA");
        // The first shift is T-0001, and the typed fund of 500 is shown with two decimals.
        Screens.waitFor(activity, "Turno: T-0001 · OPEN\nFondo inicial: $500.00");

        Screens.tap(activity, "VOLVER A INICIO");
        for (String label : OPERATIONS) {
            assertTrue(label, Screens.waitFor(activity, label).isEnabled());
        }
        // With the shift open, the menu no longer offers to start one.
        assertFalse(Screens.text(activity).contains("INICIAR JORNADA"));
    }

    @Test
    public void aSecondOpenIsRefusedAndARetriedRequestGetsItsFirstAnswer() throws Exception {
        MainActivity activity = Day.atMenu();
        Screens.tap(activity, "INICIAR JORNADA");
        Screens.waitFor(activity, "LISTO PARA INICIAR JORNADA");

        // Meanwhile the shift is opened elsewhere, its request sent twice, then reused for other data.
        SecureStore store = new SecureStore(activity);
        store.prepare();
        String baseUrl = store.getString("base_url");
        String credential = store.getString("credential");
        String device = DeviceIdentity.getOrCreate(activity);
        // One request id is sent three times. 200 and 200.00 count as the same data and get the
        // same T-0001 back, while 250 under that id is refused with MOBILE_REQUEST_ID_CONFLICT.
        String requestId = UUID.randomUUID().toString();
        CashApiClient cash = new CashApiClient();
        assertEquals("T-0001", cash.open(baseUrl, credential, device, "200", "", requestId).shift.shiftNumber);
        assertEquals("T-0001", cash.open(baseUrl, credential, device, "200.00", "", requestId).shift.shiftNumber);
        try {
            cash.open(baseUrl, credential, device, "250", "", requestId);
            fail("A reused request_id with other data was accepted");
        } catch (IOException expected) {
            assertEquals("MOBILE_REQUEST_ID_CONFLICT", expected.getMessage());
        }

        Screens.tap(activity, "CONFIRMAR INICIO DE JORNADA");
        Screens.tap(activity, "Iniciar");
        // The screen's own open runs into the shift already opened elsewhere and shows the
        // server's refusal.
        Screens.waitFor(activity, "Ya existe un turno de caja abierto.");
        Screens.tap(activity, "ACTUALIZAR ESTADO");
        Screens.waitFor(activity, "JORNADA YA INICIADA");
        // Refreshing shows the shift opened from outside, with its fund of 200.
        Screens.waitFor(activity, "Turno: T-0001 · OPEN\nFondo inicial: $200.00");
    }

    @Test
    public void aPairingTheServerDoesNotHoldIsRefused() {
        MainActivity activity = Day.atMenu();
        SharedPreferences identity = prefs(activity, "pos_movil_identity_v1");
        String device = identity.getString("device_uuid", "");

        // The credential sent from another device id.
        identity.edit().putString("device_uuid", UUID.randomUUID().toString()).commit();
        // The next start sends the stored credential with the new id and lands on the message that
        // the pairing is no longer valid.
        Screens.waitFor(restart(), "La vinculación del dispositivo ya no es válida.");

        // The right device, but the server no longer knows the credential.
        identity.edit().putString("device_uuid", device).commit();
        // The reset drops the pairing the server held, so the credential itself is now unknown and
        // the same message follows.
        PosBackend.reset();
        Screens.waitFor(restart(), "La vinculación del dispositivo ya no es válida.");
    }
}
