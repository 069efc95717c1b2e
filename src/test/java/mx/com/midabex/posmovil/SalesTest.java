/*
 * Every test enters the catalog through atCatalog and then works the ticket only with taps and
 * typing. Each step is checked through the messages and totals the screen shows. Expected strings
 * are compared against texts joined with newlines, so they also fix the order in which the screen
 * lays out name, price, stock, line counts and totals. The ticket and the stock are kept by the
 * server, so a ticket survives leaving the screen, and a sale lowers the stock shown by the next
 * search.
 */
package mx.com.midabex.posmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VENTAS: catalog search, the ticket, the cash charge and cancelling, as a seller taps them. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {
    /** The catalog screen with its first search and the ticket load done. */
    static MainActivity atCatalog() {
        MainActivity activity = Day.withOpenShift("500");
        Screens.tap(activity, "VENTAS");
        // Both texts are awaited because the product list and the ticket state load separately. An
        // empty search lists all six products.
        Screens.waitFor(activity, "6 productos");
        Screens.waitFor(activity, "Sin ticket abierto");
        return activity;
    }

    @Test
    public void searchesByTextAndCategoryAndEditsTheTicket() {
        MainActivity activity = atCatalog();

        Screens.type(activity, "Buscar producto", "cola");
        Screens.tap(activity, "BUSCAR");
        Screens.waitFor(activity, "1 producto");
        String found = Screens.text(activity);
        assertTrue(found, found.contains("Refresco de cola 600 ml\n$18.00 / PZA\nStock: 12 PZA"));
        assertFalse(found, found.contains("Agua purificada"));
        // tap picks the first matching button in view-tree order. After the search only the cola
        // is listed, so it is the product added.
        Screens.tap(activity, "+ AGREGAR");
        // Adding the first product opens the first ticket, V-000001.
        Screens.waitFor(activity, "Ticket V-000001");

        // The search text is cleared first, so tapping the Higiene category filters by category
        // alone. The cola then disappears from the list.
        Screens.type(activity, "Buscar producto", "");
        Screens.tap(activity, "Higiene");
        Screens.waitFor(activity, "Jabón de tocador 150 g");
        assertFalse(Screens.text(activity).contains("Refresco de cola 600 ml\n$18.00"));
        Screens.tap(activity, "+ AGREGAR");
        // 18.00 for the cola plus 15.50 for the soap gives 33.50. The soap's price is confirmed
        // later, when it is the only line left at $15.50.
        Screens.waitFor(activity, "2 productos\nTOTAL  $33.50");

        // Index 0 is the first ticket line, the cola. Setting 3 gives 3 × 18.00 = 54.00, plus
        // 15.50 = 69.50 over 4 units.
        Screens.field(activity, "Cant.", 0).setText("3");
        Screens.tap(activity, "Actualizar");
        Screens.waitFor(activity, "Cantidad actualizada.");
        Screens.waitFor(activity, "4 productos\nTOTAL  $69.50");
        Screens.waitFor(activity, "3 PZA × $18.00  ·  $54.00");

        Screens.field(activity, "Cant.", 0).setText("0");
        Screens.tap(activity, "Actualizar");
        // Zero is refused with an error on the quantity field itself, not with a message line.
        assertEquals("La cantidad debe ser mayor que cero.",
                String.valueOf(Screens.field(activity, "Cant.", 0).getError()));

        // 13 is one more than the 12 in stock shown by the search. The refusal leaves the ticket
        // at 4 units and $69.50.
        Screens.field(activity, "Cant.", 0).setText("13");
        Screens.tap(activity, "Actualizar");
        Screens.waitFor(activity, "Stock insuficiente.");
        Screens.waitFor(activity, "4 productos\nTOTAL  $69.50");

        // Quitar on the first line removes the cola and leaves only the soap at $15.50.
        Screens.tap(activity, "Quitar");
        Screens.waitFor(activity, "Producto eliminado.");
        Screens.waitFor(activity, "1 producto\nTOTAL  $15.50");
        assertFalse(Screens.text(activity).contains("3 PZA × $18.00"));
    }

    @Test
    public void chargesCashAndShowsTheChange() {
        MainActivity activity = atCatalog();
        // Adds the first product of the unfiltered list, which makes the ticket total $42.00.
        Screens.tap(activity, "+ AGREGAR");
        Screens.waitFor(activity, "COBRAR  ·  $42.00");

        // An empty amount is refused with an error on the field.
        Screens.type(activity, "Efectivo recibido", "");
        Screens.tap(activity, "COBRAR");
        assertEquals("Captura el importe recibido.",
                String.valueOf(Screens.field(activity, "Efectivo recibido", 0).getError()));

        // Less than the total is not checked on the device; the server refuses it.
        Screens.type(activity, "Efectivo recibido", "40");
        Screens.tap(activity, "COBRAR");
        // The refusal leaves the same ticket open, so the next charge goes against it.
        Screens.waitFor(activity, "No fue posible actualizar el ticket.");
        Screens.waitFor(activity, "Ticket V-000001");

        Screens.type(activity, "Efectivo recibido", "50");
        Screens.tap(activity, "COBRAR");
        // Change is received minus total: 50.00 − 42.00 = 8.00.
        Screens.waitFor(activity, "VENTA COMPLETADA\nTotal: $42.00 · Recibido: $50.00\nCAMBIO: $8.00");
        Screens.waitFor(activity, "Venta completada. Cambio: $8.00");
        // No Bluetooth printer is selected in this setup, so the sale completes and the screen
        // asks for a printer instead of printing.
        Screens.waitFor(activity, "Venta completada. Selecciona una impresora Bluetooth para imprimir.");
        Screens.waitFor(activity, "Sin ticket abierto");

        // The sold unit left the mobile unit's stock.
        Screens.tap(activity, "BUSCAR");
        Screens.waitFor(activity, "Stock: 7 PZA");
    }

    @Test
    public void resumesTheOpenTicketAndCancelsItWithAReason() {
        MainActivity activity = atCatalog();
        Screens.tap(activity, "+ AGREGAR");
        Screens.waitFor(activity, "Ticket V-000001");
        // Leaving to the home screen and coming back makes the screen load the ticket again. The
        // same number and total show that the open ticket was kept.
        Screens.tap(activity, "VOLVER A INICIO");
        Screens.tap(activity, "VENTAS");
        Screens.waitFor(activity, "Ticket V-000001");
        Screens.waitFor(activity, "1 producto\nTOTAL  $42.00");

        Screens.tap(activity, "Cancelar ticket");
        // With an empty reason, the cancel is refused with an error on the reason field.
        assertEquals("Captura un motivo de cancelación.",
                String.valueOf(Screens.field(activity, "Motivo de cancelación", 0).getError()));

        Screens.type(activity, "Motivo de cancelación", "El cliente ya no lo quiso");
        Screens.tap(activity, "Cancelar ticket");
        Screens.waitFor(activity, "Ticket cancelado.");
        Screens.waitFor(activity, "Sin ticket abierto");
        Screens.waitFor(activity, "0 productos\nTOTAL  $0.00");
        String after = Screens.text(activity);
        // Once no ticket is open, the prompt to enter the cash received is no longer shown.
        assertFalse(after, after.contains("CAPTURA EL EFECTIVO RECIBIDO"));
    }
}
