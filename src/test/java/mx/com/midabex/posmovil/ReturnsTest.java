/*
 * Covers MIS VENTAS and CAMBIOS Y DEVOLUCIONES, starting from an open shift with a $500 fund and
 * sales of Aceite vegetal 1 L at $42.00. The tests cover the sale list, a checked and refunded
 * return, a return retried after its answer was lost, leaving while a sale loads, a return refused
 * by the server, and an exchange that charges the difference. Two tests change the backend
 * mid-flow, through PosBackend.loseAnswersOf or by returning the sale through SalesApiClient with
 * the stored credential. They then check what the open form shows.
 */
package mx.com.midabex.posmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import stubs.backend.PosBackend;

/** MIS VENTAS and CAMBIOS Y DEVOLUCIONES: history, return and exchange of completed sales. */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {

    @Test
    public void mySalesListsCompletedAndCancelledSalesNewestFirst() {
        MainActivity a = Day.withOpenShift("500");
        // Two charged units make V-000001 for $84.00; the next add opens a new ticket, V-000002,
        // which is then cancelled with its single $42.00 unit.
        Day.sell(a, 2, true);
        Screens.tap(a, "+ AGREGAR");
        Screens.waitFor(a, "Producto agregado al ticket.");
        Screens.type(a, "Motivo de cancelación", "Cliente se arrepintió");
        Screens.tap(a, "Cancelar ticket");
        Screens.waitFor(a, "Ticket cancelado.");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "MIS VENTAS");
        Screens.waitFor(a, "2 operaciones encontradas");
        String screen = Screens.text(a);
        int cancelled = screen.indexOf("V-000002\nCANCELADA\n");
        int completed = screen.indexOf("V-000001\nCOMPLETADA\n");
        // The cancelled, newer sale must come before the completed one.
        assertTrue(screen, cancelled >= 0 && completed > cancelled);
        String card = screen.substring(completed);
        assertTrue(card, card.contains("Pago: EFECTIVO\nUnidades: 2\nTotal: $84.00"));
        // The slice between the two folios is the cancelled card, so its total is checked apart
        // from the completed sale.
        assertTrue(screen, screen.substring(cancelled, completed).contains("Total: $42.00"));
    }

    @Test
    public void aReturnOfOneLineIsCheckedRefundedAndShownOnTheSale() {
        MainActivity a = Day.withOpenShift("500");
        Day.sell(a, 2, true);
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "CAMBIOS Y DEVOLUCIONES");
        Screens.waitFor(a, "Venta: $84.00   Devuelto: $0.00");
        Screens.tap(a, "REGISTRAR DEVOLUCIÓN");
        Screens.waitFor(a, "DEVOLUCIÓN V-000001");
        Screens.tap(a, "Aceite vegetal 1 L");
        Screens.type(a, "Cantidad a devolver", "3");
        Screens.type(a, "Ej. producto no solicitado", "roto");

        Screens.tap(a, "CONFIRMAR DEVOLUCIÓN");
        // The reason is checked before the quantity: roto has 4 characters, under the minimum of
        // 5, so that error shows first.
        assertEquals("Escribe un motivo de 5 a 300 caracteres.",
                String.valueOf(Screens.field(a, "Ej. producto no solicitado", 0).getError()));
        Screens.type(a, "Ej. producto no solicitado", "Empaque dañado");
        Screens.tap(a, "CONFIRMAR DEVOLUCIÓN");
        // Once the reason is valid, the quantity 3 is refused because only 2 units were sold.
        assertEquals("Usa una cantidad mayor a 0 y no mayor a 2",
                String.valueOf(Screens.field(a, "Cantidad a devolver", 0).getError()));

        Screens.type(a, "Cantidad a devolver", "1");
        Screens.tap(a, "CONFIRMAR DEVOLUCIÓN");
        Screens.waitFor(a, "¿Deseas continuar?");
        Screens.tap(a, "CONFIRMAR");
        Screens.waitFor(a, "Devolución registrada");
        // Returning one of the two units refunds $42.00 in cash.
        Screens.waitFor(a, "Folio: DEV-000001\nVenta: V-000001\nImporte: $42.00\nAjuste: REEMBOLSO EN EFECTIVO");
        Screens.tap(a, "ACEPTAR");
        Screens.waitFor(a, "Venta: $84.00   Devuelto: $42.00");

        // The unit went back to the unit's stock (8 - 2 + 1) and the refund left the shift's cash.
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "VENTAS");
        Screens.waitFor(a, "Stock: 7 PZA");
        Screens.waitFor(a, "Sin ticket abierto");
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "CIERRE DEL DÍA");
        // The refund counts as a cash outflow: 500 + 84 − 42 = 542 expected.
        Screens.waitFor(a, "Egresos de caja: $42.00\nEfectivo esperado: $542.00");
    }

    @Test
    public void aReturnWhoseAnswerWasLostIsRegisteredOnceWhenConfirmedAgain() {
        MainActivity a = Day.withOpenShift("500");
        Day.sell(a, 2, true);
        Screens.tap(a, "VOLVER A INICIO");
        Day.openReturn(a);
        // From here the backend loses its answers to returns/complete, so the confirm gets no
        // reply.
        PosBackend.loseAnswersOf("returns/complete");
        Day.confirmReturnOfOne(a, "Empaque dañado");
        Screens.waitFor(a, "No se registró la devolución");
        // Passing null stops losing answers before the retry.
        PosBackend.loseAnswersOf(null);
        Screens.tap(a, "ACEPTAR");

        Screens.tap(a, "CONFIRMAR DEVOLUCIÓN");
        Screens.tap(a, "CONFIRMAR");
        // The retry of the same form gets DEV-000001, and the returned total is $42.00 rather than
        // $84.00, so the return was registered only once.
        Screens.waitFor(a, "Folio: DEV-000001");
        Screens.tap(a, "ACEPTAR");
        Screens.waitFor(a, "Venta: $84.00   Devuelto: $42.00");
    }

    @Test
    public void leavingWhileASaleLoadsKeepsTheMenu() {
        MainActivity a = Day.withOpenShift("500");
        Day.sell(a, 1, true);
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "CAMBIOS Y DEVOLUCIONES");
        Screens.tap(a, "REGISTRAR DEVOLUCIÓN");
        // Leaves before the return form of the sale has loaded.
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "MI RUTA");
        Screens.waitFor(a, "Clientes: 3");
        String screen = Screens.text(a);
        // The late answer must not replace the MI RUTA screen with the return form.
        assertFalse(screen, screen.contains("DEVOLUCIÓN V-"));
    }

    @Test
    public void aReturnTheServerRefusesShowsItsMessage() throws Exception {
        MainActivity a = Day.withOpenShift("500");
        Day.sell(a, 1, true);
        Screens.tap(a, "VOLVER A INICIO");
        Day.openReturn(a);

        // Meanwhile the whole sale is returned through the same pairing, from another screen.
        SecureStore store = new SecureStore(a);
        String baseUrl = store.getString("base_url");
        String credential = store.getString("credential");
        String device = DeviceIdentity.getOrCreate(a);
        // Calls the server with the base URL, credential and device id the app stored, plus a
        // snapshot of its own.
        PairingClient.DeviceSnapshot snapshot = new PairingClient.DeviceSnapshot("POS", "m", "m", "15", "1.0");
        SalesApiClient api = new SalesApiClient();
        // The first item of sale 1 is returned in full, 1.000 of its single unit.
        int itemId = api.returnDetail(baseUrl, credential, device, snapshot, 1).items.get(0).saleItemId;
        api.completeReturn(baseUrl, credential, device, snapshot, 1,
                List.of(new SalesApiClient.ReturnRequestItem(itemId, "1.000", true, "")),
                "Devuelto en otra pantalla", "", "", UUID.randomUUID().toString());

        Day.confirmReturnOfOne(a, "Empaque dañado");
        Screens.waitFor(a, "No se registró la devolución");
        String shown = Screens.text(a);
        // The form still shows the sale as returnable, so the server's refusal is what it
        // displays.
        assertTrue(shown, shown.contains("\nLa venta ya fue devuelta completamente.\n"));
    }

    @Test
    public void anExchangeReturnsALineAndChargesTheDifference() {
        MainActivity a = Day.withOpenShift("500");
        Day.sell(a, 1, true);
        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "CAMBIOS Y DEVOLUCIONES");
        Screens.tap(a, "REALIZAR CAMBIO");
        Screens.waitFor(a, "CAMBIO V-000001");
        Screens.tap(a, "Aceite vegetal 1 L");
        Screens.type(a, "Cantidad que regresa", "1");
        Screens.type(a, "Ej. talla", "Producto equivocado");
        Screens.tap(a, "CONTINUAR A PRODUCTOS NUEVOS");

        for (String query : new String[] {"agua", "café"}) {
            Screens.type(a, "Buscar producto, SKU o código", query);
            Screens.tap(a, "BUSCAR PRODUCTOS");
            Screens.waitFor(a, "1 producto encontrado");
            Screens.tap(a, "+ AGREGAR");
        }
        // A quantity typed on one line stays when another line is removed.
        Screens.field(a, "Cantidad", 1).setText("2");
        Screens.tap(a, "QUITAR");
        // $130.00 for the new sale is exactly two café at $65.00, so the 2 typed on the second
        // line survived the removal of the other line; 130 − 42 returned gives 88.
        Screens.waitFor(a, "Diferencia estimada a cobrar: $88.00");
        Screens.tap(a, "REVISAR Y CONFIRMAR CAMBIO");
        Screens.waitFor(a, "Pago nueva venta: EFECTIVO");
        Screens.tap(a, "CONFIRMAR");
        Screens.waitFor(a, "Cambio registrado");
        Screens.waitFor(a, "Cambio: CAM-000001\nVenta original: V-000001\nVenta nueva: V-000002"
                + "\nValor devuelto: $42.00\nNueva venta: $130.00\nDiferencia a cobrar: $88.00");

        Screens.tap(a, "ACEPTAR");
        Screens.waitFor(a, "1 venta disponible");
        String screen = Screens.text(a);
        // The original sale is no longer offered for return; only the new V-000002 is listed.
        assertTrue(screen, screen.contains("V-000002") && !screen.contains("V-000001"));
    }
}
