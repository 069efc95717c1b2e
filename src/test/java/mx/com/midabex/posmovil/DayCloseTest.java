package mx.com.midabex.posmovil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CORTE DE MERCANCÍA and CIERRE DEL DÍA: the end of the working day. */
@RunWith(RobolectricTestRunner.class)
public class DayCloseTest {

    /** In VENTAS, adds the first card's product (Aceite vegetal 1 L, $42.00); charges it if asked. */
    private static void sell(MainActivity a, boolean charge) {
        Screens.tap(a, "VENTAS");
        Screens.waitFor(a, "Sin ticket abierto");
        Screens.tap(a, "+ AGREGAR");
        Screens.waitFor(a, "Producto agregado al ticket.");
        if (charge) {
            Screens.tap(a, "COBRAR");
            Screens.waitFor(a, "Venta completada. Cambio: $0.00");
        }
        Screens.tap(a, "VOLVER A INICIO");
    }

    private static void close(MainActivity a, String counted) {
        Screens.type(a, "0.00", counted);
        Screens.tap(a, "CONFIRMAR CIERRE");
        Screens.tap(a, "CERRAR TURNO");
    }

    @Test
    public void theDayClosesOnlyAfterTheMerchandiseCut() {
        MainActivity a = Day.withOpenShift("500");
        sell(a, true);

        Screens.tap(a, "CIERRE DEL DÍA");
        Screens.waitFor(a, "TURNO LISTO PARA CIERRE");
        close(a, "540");
        Screens.waitFor(a, "Primero debes completar y confirmar el corte de mercancía.");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CORTE DE MERCANCÍA");
        Screens.waitFor(a, "Aceite vegetal 1 L\nABA-ACE-1L\nCantidad: 7.000");
        Screens.waitFor(a, "Agua purificada 1 L\nBEB-AGU-1L\nCantidad: 24.000");
        Screens.tap(a, "DEVOLVER Y CONFIRMAR");
        Screens.waitFor(a, "CORTE CONFIRMADO");
        Screens.waitFor(a, "No hay mercancía pendiente de devolución.");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CIERRE DEL DÍA");
        Screens.waitFor(a, "Efectivo: $42.00");
        Screens.type(a, "0.00", "54O");
        Screens.tap(a, "CONFIRMAR CIERRE");
        Screens.waitFor(a, "Captura un efectivo contado válido.");
        close(a, "540");
        Screens.waitFor(a, "CIERRE CONFIRMADO");
        Screens.waitFor(a, "Efectivo esperado: $542.00\nEfectivo contado: $540.00\nDiferencia: $-2.00");

        Screens.tap(a, "VOLVER A INICIO");
        Screens.tap(a, "INICIAR JORNADA");
        Screens.waitFor(a, "LISTO PARA INICIAR JORNADA");
    }

    @Test
    public void anOpenTicketBlocksTheCutAndTheClose() {
        MainActivity a = Day.withOpenShift("500");
        sell(a, false);

        Screens.tap(a, "CORTE DE MERCANCÍA");
        Screens.waitFor(a, "Hay ventas abiertas pendientes.");
        Screens.waitFor(a, "CORTE NO DISPONIBLE");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CIERRE DEL DÍA");
        Screens.waitFor(a, "CIERRE BLOQUEADO");
        Screens.waitFor(a, "Motivo: Existen ventas abiertas en este turno.");
    }

    @Test
    public void stockBackOnTheUnitAfterTheCutAsksForReview() {
        MainActivity a = Day.withOpenShift("500");
        sell(a, true);
        Screens.tap(a, "CORTE DE MERCANCÍA");
        Screens.tap(a, "DEVOLVER Y CONFIRMAR");
        Screens.waitFor(a, "CORTE CONFIRMADO");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CAMBIOS Y DEVOLUCIONES");
        Screens.tap(a, "REGISTRAR DEVOLUCIÓN");
        Screens.tap(a, "Aceite vegetal 1 L");
        Screens.type(a, "Cantidad a devolver", "1");
        Screens.type(a, "Ej. producto no solicitado", "Cliente no lo quiso");
        Screens.tap(a, "CONFIRMAR DEVOLUCIÓN");
        Screens.tap(a, "CONFIRMAR");
        Screens.waitFor(a, "Devolución registrada");
        Screens.tap(a, "ACEPTAR");
        Screens.tap(a, "VOLVER A INICIO");

        Screens.tap(a, "CORTE DE MERCANCÍA");
        Screens.waitFor(a, "REVISIÓN REQUERIDA");
        Screens.waitFor(a, "Aceite vegetal 1 L\nABA-ACE-1L\nCantidad: 1.000");
        Screens.waitFor(a, "CORTE BLOQUEADO");
    }
}
