// Local start (stubs/): runs MainActivity under Robolectric on this machine, with the backend and
// keystore stand-ins, and prints the texts of the screen it reaches. Not part of the app.
package stubs;

import mx.com.midabex.posmovil.MainActivity;
import mx.com.midabex.posmovil.Screens;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.PosBackend;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        PosBackend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the update check and the first server calls finish.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println(Screens.text(activity));
    }
}
