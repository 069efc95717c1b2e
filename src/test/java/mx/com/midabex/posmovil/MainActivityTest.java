/*
 * Covers the pairing form on a first start, the local check of the pairing code, the device id
 * kept across starts, and the round trip of SecureStore. setUp installs the key store provider and
 * resets the backend before each test, so every test starts unpaired. The SecureStore test edits
 * the stored preference directly to show that a changed ciphertext is refused when read.
 */
package mx.com.midabex.posmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.backend.PosBackend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        PosBackend.start();
        PosBackend.reset();
    }

    @Test
    public void firstStartShowsThePairingFormWithTheDeviceId() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Screens.waitFor(activity, "Dispositivo todavía no vinculado.");
        String idText = ((TextView) activity.findViewById(R.id.deviceUuidText)).getText().toString();
        // The id is shown as 36 lowercase hex digits and dashes, the text form of a UUID.
        assertTrue(idText, idText.matches("ID de este dispositivo:\n[0-9a-f-]{36}"));
    }

    @Test
    public void aFiveDigitCodeIsRefusedWithoutSending() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.pairCodeInput);

        input.setText("12345");
        // Five digits fail the form's own check: the error goes on the field, the status text is
        // unchanged and the button stays enabled, so no request was started.
        activity.findViewById(R.id.pairButton).performClick();

        assertEquals("Captura exactamente 6 dígitos.", input.getError().toString());
        assertEquals("Dispositivo todavía no vinculado.",
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertTrue(activity.findViewById(R.id.pairButton).isEnabled());
    }

    @Test
    public void aSecondStartKeepsTheDeviceId() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        String firstId = ((TextView) first.findViewById(R.id.deviceUuidText)).getText().toString();
        // Finishing the first activity leaves its preferences in place, so the second one reads
        // the same stored id.
        first.finish();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(firstId, ((TextView) second.findViewById(R.id.deviceUuidText)).getText().toString());
    }

    @Test
    public void secureStoreReadsBackAndRejectsAlteredValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecureStore store = new SecureStore(context);
        store.prepare();
        store.putString("credential", "valor-secreto");
        assertEquals("valor-secreto", store.getString("credential"));

        SharedPreferences prefs =
                context.getSharedPreferences("pos_movil_secure_store_v1", Context.MODE_PRIVATE);
        // The raw value is read from the store's preference file by its file name, bypassing
        // decryption.
        String stored = prefs.getString("credential", "");
        // The stored value is a prefix and a Base64 body split at the first dot; only the body is
        // decoded and changed, and the prefix is kept as it was.
        int dot = stored.indexOf('.');
        byte[] encrypted = java.util.Base64.getDecoder().decode(stored.substring(dot + 1));
        // Flipping the lowest bit of the first encrypted byte is enough to make the read fail.
        encrypted[0] ^= 1;
        String altered = stored.substring(0, dot + 1)
                + java.util.Base64.getEncoder().encodeToString(encrypted);
        // commit writes synchronously, so the next getString sees the altered value.
        prefs.edit().putString("credential", altered).commit();
        try {
            store.getString("credential");
            throw new AssertionError("An altered value was read");
        } catch (javax.crypto.AEADBadTagException expected) {
            // GCM's tag check refuses it.
        }
    }
}
