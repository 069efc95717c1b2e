/*
 * Opens an RFCOMM connection to a device address, writes one payload and closes, reporting the
 * outcome as a SendResult error code. The call blocks its thread for the whole connect and write.
 * finally closes the stream and socket on every return path.
 */
package mx.com.midabex.posmovil;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothSppTransport {
    /**
     * Service record UUID the serial RFCOMM socket connects to.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSppTransport() {}

    public static SendResult send(MainActivity activity, String address, byte[] payload) {
        if (activity == null) {
            return SendResult.failure("ACTIVITY_REQUIRED");
        }
        // checkBluetoothAddress expects the colon-separated form with uppercase hex, so a
        // lowercase address is rejected here.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return SendResult.failure("INVALID_BLUETOOTH_ADDRESS");
        }
        if (payload == null || payload.length < 1) {
            return SendResult.failure("EMPTY_PAYLOAD");
        }

        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return SendResult.failure("BLUETOOTH_NOT_SUPPORTED");
        }

        // Same API 31 permission rule as the probe; without it no socket is attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return SendResult.failure("BLUETOOTH_CONNECT_PERMISSION_REQUIRED");
        }

        BluetoothSocket socket = null;
        OutputStream output = null;
        try {
            // isEnabled is inside the try because it can throw SecurityException too; this early
            // return still passes through finally, with nothing to close.
            if (!adapter.isEnabled()) {
                return SendResult.failure("BLUETOOTH_DISABLED");
            }

            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or fails; a failure lands in the SPP_SEND_FAILED
            // branch.
            socket.connect();
            output = socket.getOutputStream();
            output.write(payload);
            output.flush();
            // Success means every byte was written and flushed to the socket, not that the printer
            // printed.
            return SendResult.success(payload.length);
        } catch (SecurityException ignored) {
            return SendResult.failure("BLUETOOTH_PERMISSION_DENIED");
        } catch (Exception ignored) {
            return SendResult.failure("SPP_SEND_FAILED");
        } finally {
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
                // Cierre best-effort.
            }
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
                // Cierre best-effort.
            }
        }
    }

    public static final class SendResult {
        public final boolean ok;
        public final int bytesSent;
        public final String error;

        private SendResult(boolean ok, int bytesSent, String error) {
            this.ok = ok;
            this.bytesSent = bytesSent;
            this.error = error == null ? "" : error;
        }

        public static SendResult success(int bytesSent) {
            return new SendResult(true, bytesSent, "");
        }

        public static SendResult failure(String error) {
            return new SendResult(false, 0, error);
        }
    }
}
