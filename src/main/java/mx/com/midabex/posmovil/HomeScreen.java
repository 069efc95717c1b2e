/*
 * Builds the main operations menu from a context that has already been validated. show() derives
 * two flags from the shift fields of the context: whether the operational modules may be used and
 * whether a shift can be started. Each menu button opens another screen and passes it the same
 * activity, store, device UUID, context and business name. Disabled buttons are drawn grey and
 * cannot be tapped. Nothing is fetched here, so the menu reflects the context exactly as it was
 * passed in.
 */
package mx.com.midabex.posmovil;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Menú principal de operación. */
public final class HomeScreen {
    private HomeScreen() {}

    /**
     * Replaces the activity content with the menu; context must be non-null, and its
     * mobileUnitCode is shown as the unit heading.
     */
    public static void show(MainActivity activity, SecureStore store,
            String deviceUuid,
            ApiClient.ContextResult context,
            String businessName) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.parseColor("#F5F7FA"));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 28),
            dp(activity, 20), dp(activity, 36));
        scroll.addView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        root.addView(text(activity, "POS MÓVIL", 30, true, "#102A43"),
            matchWrap());
        // The trimmed name is used only for the heading; the buttons pass on the untrimmed
        // businessName.
        String safeBusinessName = businessName == null ? ""
            : businessName.trim();
        if (!safeBusinessName.isEmpty()) {
            root.addView(text(activity, safeBusinessName, 16, false, "#627D98"),
                matchWrapTop(activity, 4));
        }
        // A null or blank unit name leaves only the code; otherwise the trimmed name is appended
        // after a middle dot.
        String unitTitle = context.mobileUnitCode;
        if (context.mobileUnitName != null
            && !context.mobileUnitName.trim().isEmpty()) {
            unitTitle += " · " + context.mobileUnitName.trim();
        }
        root.addView(text(activity, unitTitle, 16, true, "#334E68"),
            matchWrapTop(activity, 18));

        root.addView(text(activity, "OPERACIÓN", 13, true, "#829AB1"),
            matchWrapTop(activity, 30));

        // Los módulos operativos dependen del turno validado por el servidor.
        boolean operationsEnabled = !context.requireOpenShift
            || (context.shiftOpen && context.shiftMatchesUnit
                && context.checkoutEnabled);
        // Operations are open when no shift is required, or when the shift is open, matches the
        // unit and checkout is enabled. A shift can be started only when one is required, none is
        // open, the register is available and no other user holds it. Example: shift required and
        // closed, register free and available gives operationsEnabled false and canStartShift
        // true, so only INICIAR JORNADA and MIS VENTAS are active.
        boolean canStartShift = context.requireOpenShift
            && !context.shiftOpen && context.registerAvailable
            && !context.occupiedByOtherUser;

        // The start-shift button appears only when a shift is required and operations are still
        // locked; when starting is not possible it is shown disabled and gets no click listener.
        if (context.requireOpenShift && !operationsEnabled) {
            Button openShift = menuButton(
                activity,
                "INICIAR JORNADA",
                "Fondo inicial y apertura de caja",
                canStartShift);
            if (canStartShift) {
                openShift.setOnClickListener(v -> CashOpenScreen.show(
                    activity,
                    store,
                    deviceUuid,
                    context,
                    businessName));
            }
            root.addView(openShift, matchHeightTop(activity, 78, 12));
        }

        Button route = menuButton(
            activity,
            "MI RUTA",
            "Ruta, clientes y visitas",
            operationsEnabled);
        // Listeners are attached even to disabled buttons; setEnabled(false) in menuButton keeps
        // them from firing.
        route.setOnClickListener(v -> MyRouteScreen.show(
            activity,
            store,
            deviceUuid,
            context,
            businessName));
        root.addView(route, matchHeightTop(activity, 78, 12));

        Button sell = menuButton(activity, "VENTAS", "Venta móvil y tickets",
                operationsEnabled);
        sell.setOnClickListener(v -> CatalogScreen.show(activity, store,
            deviceUuid, context, businessName));
        root.addView(sell, matchHeightTop(activity, 78, 12));

        // History stays enabled in every shift state.
        Button sales = menuButton(activity, "MIS VENTAS",
                "Historial de operaciones", true);
        sales.setOnClickListener(v -> MySalesScreen.show(activity, store,
            deviceUuid, context, businessName));
        root.addView(sales, matchHeightTop(activity, 78, 12));

        Button returnsExchanges = menuButton(activity,
            "CAMBIOS Y DEVOLUCIONES",
            "Cambios y devoluciones de clientes", operationsEnabled);
        returnsExchanges.setOnClickListener(v -> ReturnsScreen.show(activity, store,
            deviceUuid, context, businessName));
        root.addView(returnsExchanges, matchHeightTop(activity, 78, 12));

        Button merchandise = menuButton(activity, "CORTE DE MERCANCÍA",
            "Devolución y confirmación de mercancía", operationsEnabled);
        merchandise.setOnClickListener(v -> MerchandiseScreen.show(activity,
            store, deviceUuid, context, businessName));
        root.addView(merchandise, matchHeightTop(activity, 78, 12));

        Button close = menuButton(activity, "CIERRE DEL DÍA",
                "Caja, mercancía y jornada", operationsEnabled);
        close.setOnClickListener(v -> CashCloseScreen.show(activity, store,
            deviceUuid, context, businessName));
        root.addView(close, matchHeightTop(activity, 78, 12));

        activity.setContentView(scroll);
    }

    /**
     * Builds a two-line button, title above detail. The enabled flag sets the background colour
     * and the enabled state, and when it is off it also sets 60% opacity.
     */
    private static Button menuButton(MainActivity activity, String title,
            String detail, boolean enabled) {
        Button button = new Button(activity);
        button.setText(title + "\n" + detail);
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(dp(activity, 18), dp(activity, 8),
            dp(activity, 18), dp(activity, 8));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(enabled ? "#1565C0" : "#90A4AE"));
        drawable.setCornerRadius(dp(activity, 12));
        button.setBackground(drawable);
        button.setEnabled(enabled);
        if (!enabled) {
            button.setAlpha(0.6f);
        }
        return button;
    }

    private static TextView text(MainActivity activity, String value,
            int size, boolean bold, String color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.parseColor(color));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams matchWrapTop(MainActivity a, int dp) {
        LinearLayout.LayoutParams p = matchWrap();
        p.topMargin = dp(a, dp);
        return p;
    }

    private static LinearLayout.LayoutParams matchHeightTop(MainActivity a, int height, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(a, height));
        p.topMargin = dp(a, top);
        return p;
    }

    /**
     * Rounds dp to pixels using the screen density; 78 dp at density 1.5 gives 117 px.
     */
    private static int dp(MainActivity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }
}
