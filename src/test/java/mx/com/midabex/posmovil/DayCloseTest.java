/*
 * Checks the end of the working day through the UI. The day close is refused until the merchandise
 * cut is confirmed, and an open ticket blocks both. A failed close can be retried with an edited
 * count, and stock returned to the unit after the cut asks for review. Each test starts from
 * Day.withOpenShift with a $500 fund, so every cash figure builds on that amount.
 */
package mx.com.midabex.posmovil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CORTE DE MERCANCÍA and CIERRE DEL DÍA: the end of the working day. */
@RunWith(RobolectricTestRunner.class)
public class DayCloseTest {

    /**
     * Types the counted cash into the field whose hint is 0.00, then goes through CONFIRMAR CIERRE
     * and the CERRAR TURNO confirmation; it leaves waiting for the result to the caller.
     */
    private static void close(MainActivity a, String counted) {
        Screens.type(a, "0.00", counted);
        Screens.tap(a, "CONFIRMAR CIERRE");
        Screens.tap(a, "CERRAR TURNO");
    }

    @Test
    public void theDayClosesOnlyAfterTheMerchandiseCut() {
        MainActivity a = Day.withOpenShift("500");
        Day.sell(a, 1, true);
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CIERRE DEL DÍA");
        Screens.waitFor(a, "TURNO LISTO PARA CIERRE");
        close(a, "540");
        // A close tried before the cut is refused with this message, and the shift stays open.
        Screens.waitFor(a, "Primero debes completar y confirmar el corte de mercancía.");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CORTE DE MERCANCÍA");
        // Seven Aceite vegetal remain on the unit after the one sold, and the cut lists every
        // product still on board.
        Screens.waitFor(a, "Aceite vegetal 1 L\nABA-ACE-1L\nCantidad: 7.000");
        Screens.waitFor(a, "Agua purificada 1 L\nBEB-AGU-1L\nCantidad: 24.000");
        Screens.tap(a, "DEVOLVER Y CONFIRMAR");
        Screens.waitFor(a, "CORTE CONFIRMADO");
        Screens.waitFor(a, "No hay mercancía pendiente de devolución.");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CIERRE DEL DÍA");
        Screens.waitFor(a, "Efectivo: $42.00");
        // 54O contains a letter O, so the count is refused on the form and nothing is sent.
        Screens.type(a, "0.00", "54O");
        Screens.tap(a, "CONFIRMAR CIERRE");
        Screens.waitFor(a, "Captura un efectivo contado válido.");
        close(a, "540");
        Screens.waitFor(a, "CIERRE CONFIRMADO");
        // Expected cash is the 500 fund plus the 42 sale, 542; counting 540 leaves a difference of
        // 542 − 540, shown as -2.
        Screens.waitFor(a, "Efectivo esperado: $542.00\nEfectivo contado: $540.00\nDiferencia: $-2.00");

        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "INICIAR JORNADA");
        // Once the close is confirmed, the menu offers to start a new shift again.
        Screens.waitFor(a, "LISTO PARA INICIAR JORNADA");
    }

    @Test
    public void aCloseRetriedAfterANetworkErrorSendsTheEditedCount() throws Exception {
        MainActivity a = Day.withOpenShift("500");
        Screens.tap(a, "CORTE DE MERCANCÍA");
        Screens.tap(a, "DEVOLVER Y CONFIRMAR");
        Screens.waitFor(a, "CORTE CONFIRMADO");
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "CIERRE DEL DÍA");
        Screens.waitFor(a, "TURNO LISTO PARA CIERRE");

        // The first close finds no server: nothing listens on port 1.
        SecureStore store = new SecureStore(a);
        String baseUrl = store.getString("base_url");
        store.putString("base_url", baseUrl.replace(".example/", ".example:1/"));
        close(a, "540");
        Screens.waitFor(a, "Puedes reintentar el mismo cierre de forma segura.");
        // Only the stored URL is changed, and it is put back once the failure shows, so only the
        // first attempt misses the server.
        store.putString("base_url", baseUrl);

        // The count is edited to 500 before retrying; the summary below shows that the retry sent
        // 500 and not the 540 of the failed attempt. With no sales, 500 expected − 500 counted
        // gives 0.
        Screens.type(a, "0.00", "500");
        Screens.tap(a, "REINTENTAR CIERRE");
        Screens.waitFor(a, "Efectivo contado: $500.00");
        Screens.tap(a, "CERRAR TURNO");
        Screens.waitFor(a, "CIERRE CONFIRMADO");
        Screens.waitFor(a, "Efectivo esperado: $500.00\nEfectivo contado: $500.00\nDiferencia: $0.00");
    }

    @Test
    public void anOpenTicketBlocksTheCutAndTheClose() {
        MainActivity a = Day.withOpenShift("500");
        // The ticket is filled but never charged, so it stays open in the shift.
        Day.sell(a, 1, false);
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CORTE DE MERCANCÍA");
        Screens.waitFor(a, "Hay ventas abiertas pendientes.");
        Screens.waitFor(a, "CORTE NO DISPONIBLE");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CIERRE DEL DÍA");
        Screens.waitFor(a, "CIERRE BLOQUEADO");
        // The open ticket blocks both the cut and the close, each with its own message.
        Screens.waitFor(a, "Motivo: Existen ventas abiertas en este turno.");
    }

    @Test
    public void stockBackOnTheUnitAfterTheCutAsksForReview() {
        MainActivity a = Day.withOpenShift("500");
        Day.sell(a, 1, true);
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "CORTE DE MERCANCÍA");
        // This cut sends the unit's stock back, leaving nothing pending on the unit.
        Screens.tap(a, "DEVOLVER Y CONFIRMAR");
        Screens.waitFor(a, "CORTE CONFIRMADO");
        Screens.tap(a, "VOLVER A INICIO");

        Day.openReturn(a);
        // The refunded unit lands on the unit's stock after the cut has already emptied it.
        Day.confirmReturnOfOne(a, "Cliente no lo quiso");
        Screens.waitFor(a, "Devolución registrada");
        Screens.tap(a, "ACEPTAR");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CORTE DE MERCANCÍA");
        Screens.waitFor(a, "REVISIÓN REQUERIDA");
        // That single returned unit is what the second cut finds, so the cut asks for review and
        // stays blocked.
        Screens.waitFor(a, "Aceite vegetal 1 L\nABA-ACE-1L\nCantidad: 1.000");
        Screens.waitFor(a, "CORTE BLOQUEADO");
    }
}
