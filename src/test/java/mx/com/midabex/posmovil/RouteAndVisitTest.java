/*
 * Drives the route screen and the visit screen through Screens, the way a seller taps them. The
 * tests check the ordered list of customer cards, a visit that starts and finishes with notes, and
 * the rule of one open visit at a time. They also check the 500-character limit on notes and the
 * refusals that appear when a second paired device starts or finishes visits. Most tests start
 * from atRoute and open a card with visit, which clicks the card's last child. Results are checked
 * with Screens.waitFor, which polls until the text appears, because server answers arrive after
 * the tap returns.
 */
package mx.com.midabex.posmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RouteAndVisitTest {
    @Test
    public void myRouteShowsTheRouteAndACardPerCustomer() {
        MainActivity activity = Day.withOpenShift("500");
        Screens.tap(activity, "MI RUTA");

        Screens.waitFor(activity, "Ruta activa");
        String screen = Screens.text(activity);
        // Screens.text joins visible texts with newlines in view-tree order. This single contains
        // check therefore fixes both the order of the stops and each card's layout: stop number,
        // name, customer number, address, phone, then the VISITAR button.
        assertTrue(screen, screen.contains("RUTA-01 · Ruta Centro Norte\nClientes: 3\n"
                + "PARADA 1\nAbarrotes La Esperanza\nC-0001\nAv. Juárez 120, Centro\n555-010-2030\nVISITAR\n"
                + "PARADA 2\nMiscelánea Don Pepe\nC-0002\nCalle Hidalgo 45, Col. Norte\n555-020-3040\nVISITAR\n"
                + "PARADA 3\nTienda Los Álamos\nC-0003\nPrivada Álamos 8, Col. Jardines\n555-030-4050\nVISITAR\n"));
    }

    @Test
    public void aVisitStartsAndFinishesWithNotes() {
        MainActivity activity = atRoute();
        visit(activity, "Abarrotes La Esperanza");
        Screens.waitFor(activity, "Sin visita activa");
        // button finds a view by its text only, so it also returns disabled buttons. FINALIZAR
        // VISITA is on screen here but not enabled, because no visit has started yet.
        assertFalse(button(activity, "FINALIZAR VISITA").isEnabled());

        Screens.tap(activity, "INICIAR VISITA");
        Screens.waitFor(activity, "Visita en curso");
        // Only the "Iniciada: " prefix is matched, because the start time that follows changes
        // from run to run.
        Screens.waitFor(activity, "Abarrotes La Esperanza\nC-0001\nIniciada: ");
        Screens.type(activity, "Notas de la visita", "Pedido para el lunes");
        Screens.tap(activity, "FINALIZAR VISITA");

        Screens.waitFor(activity, "Visita finalizada");
        Screens.waitFor(activity, "Abarrotes La Esperanza\nFinalizada: ");
        // Finishing the visit clears the notes field, leaving an empty string.
        assertEquals("", Screens.field(activity, "Notas de la visita", 0).getText().toString());
        assertTrue(button(activity, "INICIAR VISITA").isEnabled());
    }

    @Test
    public void anOpenVisitBlocksTheOtherCustomersAndStaysWithItsOwn() {
        MainActivity activity = atRoute();
        visit(activity, "Abarrotes La Esperanza");
        Screens.tap(activity, "INICIAR VISITA");
        Screens.waitFor(activity, "Visita en curso");
        Screens.tap(activity, "VOLVER A MI RUTA");

        visit(activity, "Miscelánea Don Pepe");
        // Opening a second customer while a visit is open shows the blocking message and the open
        // visit's own customer and stop. Both action buttons stay disabled.
        Screens.waitFor(activity, "Hay una visita activa con otro cliente");
        Screens.waitFor(activity, "Abarrotes La Esperanza\nC-0001\nParada 1");
        assertFalse(button(activity, "INICIAR VISITA").isEnabled());
        assertFalse(button(activity, "FINALIZAR VISITA").isEnabled());
        Screens.tap(activity, "VOLVER A MI RUTA");

        // Coming back to the customer who owns the open visit shows it in progress again, so it
        // can still be finished.
        visit(activity, "Abarrotes La Esperanza");
        Screens.waitFor(activity, "Visita en curso");
        Screens.tap(activity, "FINALIZAR VISITA");
        Screens.waitFor(activity, "Visita finalizada");
    }

    @Test
    public void notesOver500CharactersAreRefusedAndTheVisitStaysOpen() {
        MainActivity activity = atRoute();
        visit(activity, "Tienda Los Álamos");
        Screens.tap(activity, "INICIAR VISITA");
        Screens.waitFor(activity, "Visita en curso");
        // 501 characters is one more than the limit.
        String tooLong = "a".repeat(501);
        Screens.type(activity, "Notas de la visita", tooLong);
        Screens.tap(activity, "FINALIZAR VISITA");

        Screens.waitFor(activity, "Las notas no pueden exceder 500 caracteres.");
        // The refused notes stay in the field, so the seller can shorten them instead of retyping.
        assertEquals(tooLong, Screens.field(activity, "Notas de la visita", 0).getText().toString());
        // ACTUALIZAR ESTADO reads the state again. Seeing "Visita en curso" confirms that the
        // refused finish did not close the visit.
        Screens.tap(activity, "ACTUALIZAR ESTADO");
        Screens.waitFor(activity, "Visita en curso");

        // The limit counts the trimmed notes.
        Screens.type(activity, "Notas de la visita", "  " + "a".repeat(500) + "  ");
        // The typed text is 504 characters long, but only the 500 characters between the spaces
        // count, so this finish succeeds.
        Screens.tap(activity, "FINALIZAR VISITA");
        Screens.waitFor(activity, "Visita finalizada");
    }

    /** Another device of the same unit opens and closes visits behind this screen's back. */
    @Test
    public void visitsChangedByAnotherDeviceOfTheUnitAreReported() throws Exception {
        MainActivity activity = atRoute();
        visit(activity, "Abarrotes La Esperanza");
        Screens.waitFor(activity, "Sin visita activa");
        // A second device is paired to the same unit with its own credential. The visit it starts
        // below becomes the unit's open visit, while this screen still shows none.
        PairingClient.Result other = new PairingClient().pair("234567", UUID.randomUUID().toString(),
                new PairingClient.DeviceSnapshot("POS Movil - B", "Acme", "B", "15", "1.0"));
        VisitApiClient api = new VisitApiClient();
        api.start(other.baseUrl, other.credential, other.deviceUuid, 302, UUID.randomUUID().toString());

        Screens.tap(activity, "INICIAR VISITA");
        // The screen shows a general failure line and the server's own reason separately, so both
        // are awaited.
        Screens.waitFor(activity, "No fue posible iniciar la visita.");
        Screens.waitFor(activity, "Ya existe una visita activa.");

        // Once the other visit is finished, the retry goes through.
        api.finish(other.baseUrl, other.credential, other.deviceUuid, UUID.randomUUID().toString(), "");
        Screens.tap(activity, "INICIAR VISITA");
        Screens.waitFor(activity, "Visita en curso");

        // The other device's finish closes the visit that this screen started. The unit has a
        // single open visit, so this screen's FINALIZAR then finds nothing to close.
        api.finish(other.baseUrl, other.credential, other.deviceUuid, UUID.randomUUID().toString(), "");
        Screens.tap(activity, "FINALIZAR VISITA");
        Screens.waitFor(activity, "No fue posible finalizar la visita.");
        Screens.waitFor(activity, "No existe una visita activa para finalizar.");
        // After the refusal the screen is still out of date until ACTUALIZAR ESTADO reads the
        // state again. Only then is INICIAR VISITA enabled again.
        Screens.tap(activity, "ACTUALIZAR ESTADO");
        Screens.waitFor(activity, "Sin visita activa");
        assertTrue(button(activity, "INICIAR VISITA").isEnabled());
    }

    /**
     * Waits for "Ruta activa" before returning, so the customer cards exist when visit looks them
     * up.
     */
    private static MainActivity atRoute() {
        MainActivity activity = Day.withOpenShift("500");
        Screens.tap(activity, "MI RUTA");
        Screens.waitFor(activity, "Ruta activa");
        return activity;
    }

    /** Taps VISITAR on the card of the named customer. */
    private static void visit(MainActivity activity, String customer) {
        // The parent of the customer's name view is taken as the card, and its last child is taken
        // as VISITAR. This follows the card order checked in the first test; if the layout
        // changes, a different view gets clicked.
        ViewGroup card = (ViewGroup) Screens.waitFor(activity, customer).getParent();
        card.getChildAt(card.getChildCount() - 1).performClick();
        // Runs the tasks the click posted, so the visit screen starts loading before the caller
        // waits on it.
        ShadowLooper.idleMainLooper();
    }

    private static TextView button(MainActivity activity, String label) {
        return Screens.waitFor(activity, label);
    }
}
