/*
 * Keeps one random UUID per installation in private shared preferences, apart from the pairing
 * data, and returns it in lower case. A stored value is reused only when it parses as a UUID;
 * otherwise a new one is generated and written synchronously.
 */
package mx.com.midabex.posmovil;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/** Identidad persistente del dispositivo independiente de la vinculación de operación. */
public final class DeviceIdentity {
    private static final String PREFS_NAME = "pos_movil_identity_v1";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private DeviceIdentity() {}

    /**
     * Synchronized so that concurrent first calls cannot each generate and store a different UUID.
     * The stored copy is not rewritten when it differs from the returned value only in case or
     * surrounding spaces.
     */
    public static synchronized String getOrCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        String current = prefs.getString(KEY_DEVICE_UUID, "");
        if (current != null && !current.trim().isEmpty()) {
            String normalized = current.trim().toLowerCase(Locale.ROOT);
            try {
                UUID.fromString(normalized);
                return normalized;
            } catch (IllegalArgumentException ignored) {
                // Si la identidad guardada no es un UUID válido, se genera una nueva.
            }
        }

        String generated = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        // commit() writes synchronously and reports failure; a failed write becomes an exception
        // instead of an unsaved id being returned.
        boolean saved = prefs.edit().putString(KEY_DEVICE_UUID, generated).commit();
        if (!saved) {
            throw new IllegalStateException("DEVICE_UUID_STORAGE_FAILED");
        }
        return generated;
    }
}
