/*
 * Reports the phone's Bluetooth state and its bonded devices as a Result with a Spanish user
 * message, without connecting to anything. probe checks the cases in order: no activity or
 * adapter, missing connect permission on API 31+, adapter off, and no bonded devices. Otherwise it
 * returns a sorted, numbered list. When permission is missing it also starts the system permission
 * request and asks the user to tap again.
 */
package mx.com.midabex.posmovil;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class BluetoothPrinterProbe {
    /**
     * Request code passed to requestPermissions so the activity's result callback can recognize
     * this request.
     */
    public static final int REQUEST_CONNECT_PERMISSION = 5601;

    private BluetoothPrinterProbe() {}

    public static Result probe(MainActivity activity) {
        if (activity == null) {
            return new Result(false, false, false, 0, "Bluetooth no disponible.");
        }

        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();

        if (adapter == null) {
            return new Result(false, false, false, 0, "Este dispositivo no dispone de Bluetooth.");
        }

        // BLUETOOTH_CONNECT is a runtime permission only from API 31; earlier versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_CONNECT_PERMISSION
            );
            // Flags are supported, permissionRequired, bluetoothEnabled; enabled is false here
            // only because it could not yet be read.
            return new Result(true, true, false, 0, "Autoriza el acceso Bluetooth y vuelve a tocar el botón.");
        }

        try {
            if (!adapter.isEnabled()) {
                return new Result(true, false, false, 0, "Bluetooth está apagado. Actívalo y vuelve a intentarlo.");
            }

            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null || bonded.isEmpty()) {
                return new Result(true, false, true, 0, "Bluetooth encendido. No hay dispositivos emparejados.");
            }

            List<DeviceInfo> devices = new ArrayList<>();
            for (BluetoothDevice device : bonded) {
                if (device == null) continue;
                String name = device.getName();
                String address = device.getAddress();
                // Blank names become a placeholder and null addresses become empty, so the
                // comparator and message never see null.
                devices.add(new DeviceInfo(name == null || name.trim().isEmpty() ? "(sin nombre)" : name.trim(),
                        address == null ? "" : address.trim()));
            }

            // Orders by name ignoring case, then by address, so the listing does not depend on set
            // iteration order.
            Collections.sort(devices, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo left, DeviceInfo right) {
                    int byName = left.name.compareToIgnoreCase(right.name);
                    return byName != 0 ? byName : left.address.compareToIgnoreCase(right.address);
                }
            });

            StringBuilder message = new StringBuilder();
            message.append("Dispositivos emparejados: ").append(devices.size());
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo item = devices.get(i);
                // Numbering starts at 1; two devices give lines "1. ..." and "2. ...", each
                // followed by " - address" when known.
                message.append("\n").append(i + 1).append(". ").append(item.name);
                if (!item.address.isEmpty()) {
                    message.append(" - ").append(item.address);
                }
            }

            return new Result(true, false, true, devices.size(), message.toString());
        } catch (SecurityException e) {
            // Adapter calls can still throw if access is withdrawn; the result then flags
            // permission as required.
            return new Result(true, true, false, 0, "Android bloqueó el acceso Bluetooth.");
        }
    }

    private static final class DeviceInfo {
        final String name;
        final String address;

        DeviceInfo(String name, String address) {
            this.name = name == null ? "" : name;
            this.address = address == null ? "" : address;
        }
    }

    /**
     * Outcome of a probe; deviceCount is nonzero only in the final listing case.
     */
    public static final class Result {
        public final boolean supported;
        public final boolean permissionRequired;
        public final boolean bluetoothEnabled;
        public final int deviceCount;
        public final String message;

        Result(boolean supported,
               boolean permissionRequired,
               boolean bluetoothEnabled,
               int deviceCount,
               String message) {
            this.supported = supported;
            this.permissionRequired = permissionRequired;
            this.bluetoothEnabled = bluetoothEnabled;
            this.deviceCount = deviceCount;
            this.message = message == null ? "" : message;
        }
    }
}
