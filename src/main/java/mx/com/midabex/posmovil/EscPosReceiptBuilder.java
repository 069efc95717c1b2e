/*
 * Turns a sale receipt into ESC/POS bytes for a thermal printer. buildReceipt resets the printer,
 * then writes the header, item lines, totals and footer at 32 or 48 columns, chosen from the paper
 * width. Every text line passes through sanitize, so only printable ASCII reaches the stream.
 * Receipt and Item are immutable holders whose null fields become empty strings or "0.00". The
 * helpers fit, center and twoColumns trim or pad text to the column width, and command writes raw
 * control bytes.
 */
package mx.com.midabex.posmovil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stateless; every call writes into its own fresh ByteArrayOutputStream.
 */
public final class EscPosReceiptBuilder {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    private EscPosReceiptBuilder() {
        // Builder utilitario sin estado.
    }

    public static final class Item {
        public final String name;
        public final String quantity;
        public final String unitPrice;
        public final String amount;

        public Item(String name, String quantity, String unitPrice, String amount) {
            this.name = name == null ? "" : name;
            this.quantity = quantity == null ? "" : quantity;
            this.unitPrice = unitPrice == null ? "" : unitPrice;
            this.amount = amount == null ? "" : amount;
        }
    }

    /**
     * Null money fields default to "0.00" and null text fields to ""; items is copied and wrapped
     * unmodifiable, so later changes to the caller's list do not alter the receipt.
     */
    public static final class Receipt {
        public final String businessName;
        public final String folio;
        public final String dateTime;
        public final String cashier;
        public final List<Item> items;
        public final String total;
        public final String paymentMethod;
        public final String amountReceived;
        public final String change;

        public Receipt(
            String businessName,
            String folio,
            String dateTime,
            String cashier,
            List<Item> items,
            String total,
            String paymentMethod,
            String amountReceived,
            String change
        ) {
            this.businessName = businessName == null ? "" : businessName;
            this.folio = folio == null ? "" : folio;
            this.dateTime = dateTime == null ? "" : dateTime;
            this.cashier = cashier == null ? "" : cashier;
            this.items = Collections.unmodifiableList(
                items == null ? Collections.emptyList() : new ArrayList<Item>(items)
            );
            this.total = total == null ? "0.00" : total;
            this.paymentMethod = paymentMethod == null ? "" : paymentMethod;
            this.amountReceived = amountReceived == null ? "0.00" : amountReceived;
            this.change = change == null ? "0.00" : change;
        }
    }

    /**
     * Produces a fixed one-item sample receipt at the given paper width, with no cut command.
     */
    public static byte[] buildTestTicket(int paperMm) {
        List<Item> items = new ArrayList<Item>();
        items.add(new Item("Producto prueba", "1", "20.00", "20.00"));

        Receipt receipt = new Receipt(
            "COMERCIAL EJEMPLO",
            "TEST-ESC-POS",
            "2026-09-18 14:30",
            "CAJERO PRUEBA",
            items,
            "20.00",
            "CASH",
            "20.00",
            "0.00"
        );

        return buildReceipt(receipt, paperMm, false);
    }

    /**
     * Requires a receipt; paperMm only selects the column count. The optional cut is sent after
     * three line feeds.
     */
    public static byte[] buildReceipt(Receipt receipt, int paperMm, boolean cut) {
        if (receipt == null) {
            throw new IllegalArgumentException("RECEIPT_REQUIRED");
        }

        int width = charsPerLineFor(paperMm);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // ESC @ initializes the printer, clearing bold and alignment left over from earlier jobs
        // before this receipt sets its own.
        command(stream, ESC, '@');
        // ESC a 1 centers the header lines; ESC a 0 further down switches back to left alignment.
        align(stream, 1);
        bold(stream, true);
        line(stream, center(sanitize(receipt.businessName), width));
        bold(stream, false);
        line(stream, center("TICKET DE VENTA", width));
        line(stream, repeat('-', width));

        align(stream, 0);
        line(stream, fit("Folio: " + sanitize(receipt.folio), width));
        line(stream, fit("Fecha: " + sanitize(receipt.dateTime), width));
        line(stream, fit("Cajero: " + sanitize(receipt.cashier), width));
        line(stream, repeat('-', width));

        // Each item takes two lines: the name cut to width, then quantity and unit price on the
        // left with the amount right-aligned.
        for (Item item : receipt.items) {
            line(stream, fit(sanitize(item.name), width));
            line(
                stream,
                twoColumns(
                    sanitize(item.quantity) + " x $" + sanitize(item.unitPrice),
                    "$" + sanitize(item.amount),
                    width
                )
            );
        }

        line(stream, repeat('-', width));
        bold(stream, true);
        line(stream, twoColumns("TOTAL", "$" + sanitize(receipt.total), width));
        bold(stream, false);
        line(stream, twoColumns("Pago", sanitize(receipt.paymentMethod), width));
        line(stream, twoColumns("Recibido", "$" + sanitize(receipt.amountReceived), width));
        line(stream, twoColumns("Cambio", "$" + sanitize(receipt.change), width));
        line(stream, repeat('-', width));

        align(stream, 1);
        line(stream, center("Gracias por su compra", width));
        feed(stream, 3);

        if (cut) {
            // GS V 0 is the ESC/POS full cut.
            command(stream, GS, 'V', 0);
        }
        return stream.toByteArray();
    }

    /**
     * Paper of 58 mm or less gets 32 columns and anything wider gets 48; 80 gives 48, while 0 or
     * negative values give 32.
     */
    public static int charsPerLineFor(int paperMm) {
        return paperMm <= 58 ? 32 : 48;
    }

    private static void align(ByteArrayOutputStream stream, int alignment) {
        command(stream, ESC, 'a', alignment);
    }

    private static void bold(ByteArrayOutputStream stream, boolean active) {
        command(stream, ESC, 'E', active ? 1 : 0);
    }

    private static void feed(ByteArrayOutputStream stream, int lines) {
        for (int index = 0; index < lines; index++) {
            stream.write(LF);
        }
    }

    /**
     * Sanitizes again so US_ASCII encoding never meets a character it would have to replace, then
     * ends the line with LF.
     */
    private static void line(ByteArrayOutputStream stream, String text) {
        byte[] bytes = sanitize(text).getBytes(StandardCharsets.US_ASCII);
        stream.write(bytes, 0, bytes.length);
        stream.write(LF);
    }

    /**
     * Writes the low byte of each value; char arguments such as '@' widen to int, so command
     * letters go out as their ASCII codes.
     */
    private static void command(ByteArrayOutputStream stream, int... values) {
        for (int value : values) {
            stream.write(value & 0xFF);
        }
    }

    /**
     * Decomposes accented letters and strips the combining marks, so "Móvil" becomes "Movil"; any
     * character still outside printable ASCII, line breaks included, becomes '?'.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "");
        return normalized.replaceAll("[^\\x20-\\x7E]", "?");
    }

    /**
     * Cuts to at most width characters, with no ellipsis.
     */
    private static String fit(String value, int width) {
        String normalized = sanitize(value);
        if (normalized.length() <= width) {
            return normalized;
        }
        return normalized.substring(0, width);
    }

    /**
     * Left-pads by half the free space, rounded down, and adds no right padding; "TICKET DE VENTA"
     * (15 characters) on 32 columns gets 8 spaces.
     */
    private static String center(String value, int width) {
        String normalized = fit(value, width);
        if (normalized.length() >= width) {
            return normalized;
        }
        int padding = (width - normalized.length()) / 2;
        return repeat(' ', padding) + normalized;
    }

    /**
     * Places left and right at the two edges of one line, trimming the left side first so the
     * right value stays whole. Example at width 32: "1 x $20.00" and "$20.00" leave 16 spaces
     * between them. A right value at least as long as the line keeps only its last width
     * characters.
     */
    private static String twoColumns(String left, String right, int width) {
        String safeLeft = sanitize(left);
        String safeRight = sanitize(right);
        if (safeRight.length() >= width) {
            return safeRight.substring(safeRight.length() - width);
        }

        // Reserves at least one space between the columns.
        int leftWidth = width - safeRight.length() - 1;
        if (leftWidth < 0) {
            leftWidth = 0;
        }
        if (safeLeft.length() > leftWidth) {
            safeLeft = safeLeft.substring(0, leftWidth);
        }

        int spaces = width - safeLeft.length() - safeRight.length();
        if (spaces < 1) {
            spaces = 1;
        }
        return safeLeft + repeat(' ', spaces) + safeRight;
    }

    private static String repeat(char value, int count) {
        if (count <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(count);
        for (int index = 0; index < count; index++) {
            builder.append(value);
        }
        return builder.toString();
    }
}
