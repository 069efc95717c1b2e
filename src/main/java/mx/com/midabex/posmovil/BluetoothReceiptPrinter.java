/*
 * Turns a receipt into bytes with EscPosReceiptBuilder and sends them to one printer address
 * through BluetoothSppTransport, returning a PrintResult. Checks run before any I/O, and every
 * failure becomes an error code rather than an exception, with transport errors passed through
 * unchanged.
 */
package mx.com.midabex.posmovil;

public final class BluetoothReceiptPrinter {
    private BluetoothReceiptPrinter() {}

    public static PrintResult print(
            MainActivity activity,
            String address,
            EscPosReceiptBuilder.Receipt receipt,
            int paperWidthMm,
            boolean cut
    ) {
        if (activity == null) {
            return PrintResult.failure("ACTIVITY_REQUIRED");
        }
        if (receipt == null) {
            return PrintResult.failure("RECEIPT_REQUIRED");
        }
        // Only 58 mm and 80 mm paper are accepted; any other width fails before bytes are built.
        if (paperWidthMm != 58 && paperWidthMm != 80) {
            return PrintResult.failure("UNSUPPORTED_PAPER_WIDTH");
        }

        byte[] payload;
        try {
            payload = EscPosReceiptBuilder.buildReceipt(receipt, paperWidthMm, cut);
        } catch (Exception ignored) {
            return PrintResult.failure("ESC_POS_BUILD_FAILED");
        }

        if (payload == null || payload.length < 1) {
            return PrintResult.failure("ESC_POS_EMPTY_PAYLOAD");
        }

        BluetoothSppTransport.SendResult sent = BluetoothSppTransport.send(activity, address, payload);
        if (!sent.ok) {
            return PrintResult.failure(sent.error);
        }
        // bytesSent comes from the transport, which reports the full payload length on success.
        return PrintResult.success(sent.bytesSent, paperWidthMm);
    }

    public static final class PrintResult {
        public final boolean ok;
        public final int bytesSent;
        public final int paperWidthMm;
        public final String error;

        private PrintResult(boolean ok, int bytesSent, int paperWidthMm, String error) {
            this.ok = ok;
            this.bytesSent = bytesSent;
            this.paperWidthMm = paperWidthMm;
            this.error = error == null ? "" : error;
        }

        public static PrintResult success(int bytesSent, int paperWidthMm) {
            return new PrintResult(true, bytesSent, paperWidthMm, "");
        }

        /**
         * Failures carry zero bytes and zero width; callers should read error.
         */
        public static PrintResult failure(String error) {
            return new PrintResult(false, 0, 0, error);
        }
    }
}
