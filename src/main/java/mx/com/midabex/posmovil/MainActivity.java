/*
 * Drives the device-pairing start screen. On creation it obtains a device identifier and prepares
 * secure storage. If a stored credential already has the 43-character URL-safe form, it runs the
 * update check with a callback that opens ContextScreen. Otherwise it shows the six-digit code
 * form. beginPairing sends the code and a device snapshot to PairingClient on a single background
 * thread, stores the returned fields under fixed keys in SecureStore, and switches to
 * ContextScreen on the UI thread. The package-private runWithCameraPermission runs an action once
 * the camera permission is held, requesting it through the launcher registered here.
 */
package mx.com.midabex.posmovil;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private EditText pairCodeInput;
    private Button pairButton;
    private TextView statusText;
    private TextView deviceUuidText;

    private SecureStore secureStore;
    private String deviceUuid;
    private ExecutorService executor;

    /**
     * Set to true only after SecureStore.prepare succeeds, and reset to false by renderFatalState;
     * while false, refreshLocalState shows the unpaired form and beginPairing refuses to start.
     */
    private boolean secureStoreReady = false;

    /**
     * Callbacks saved by runWithCameraPermission while a permission dialog is open; the launcher
     * result picks one, clears both, then runs it.
     */
    private Runnable pendingCameraGranted;
    private Runnable pendingCameraDenied;

    private ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * True from launch until the result arrives; while it is set, further runWithCameraPermission
     * calls return without running either callback.
     */
    private boolean cameraPermissionRequestPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first, before any early return, because activity result launchers must be
        // registered before the activity is started; the fields are cleared before the chosen
        // action runs, so that action may itself start a new request.
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // A null result counts as denied, since only Boolean.TRUE selects the granted
                    // action.
                    Runnable action = Boolean.TRUE.equals(granted)
                            ? pendingCameraGranted
                            : pendingCameraDenied;
                    pendingCameraGranted = null;
                    pendingCameraDenied = null;
                    cameraPermissionRequestPending = false;
                    if (action != null) {
                        action.run();
                    }
                }
        );

        setContentView(R.layout.activity_main);

        pairCodeInput = findViewById(R.id.pairCodeInput);
        pairButton = findViewById(R.id.pairButton);
        statusText = findViewById(R.id.statusText);
        deviceUuidText = findViewById(R.id.deviceUuidText);

        // One worker thread, so pairing requests run one after another off the UI thread; it is
        // shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();

        // If no identifier can be obtained, the screen stays in the fatal state and no click
        // listener is ever attached, because onCreate returns early.
        try {
            deviceUuid = DeviceIdentity.getOrCreate(this);
            deviceUuidText.setText(
                    "ID de este dispositivo:\n" + deviceUuid
            );
        } catch (Exception exception) {
            renderFatalState("No fue posible generar la identidad del dispositivo.");
            return;
        }

        secureStore = new SecureStore(this);

        try {
            secureStore.prepare();
            secureStoreReady = true;

            // With a stored, well-formed credential the pairing form is skipped: ContextScreen is
            // passed as the update check's callback, and no click listener is attached.
            if (hasValidCredential()) {
                AppUpdateChecker.check(this, () -> ContextScreen.show(
                        MainActivity.this,
                        secureStore,
                        deviceUuid
                ));
                return;
            }
        } catch (Exception exception) {
            renderFatalState("El almacenamiento seguro de Android no está disponible.");
            return;
        }

        refreshLocalState();

        pairButton.setOnClickListener(view -> beginPairing());

        // On the pairing path the update check gets no follow-up action.
        AppUpdateChecker.check(this, null);
    }

    /**
     * Shows the code form when storage is unavailable, the credential is absent, or it fails the
     * 43-character pattern; otherwise it hides the form and shows the success text, adding the
     * trimmed business name when it is not blank.
     */
    private void refreshLocalState() {
        if (!secureStoreReady || !secureStore.contains("credential")) {
            pairCodeInput.setVisibility(View.VISIBLE);
            pairButton.setVisibility(View.VISIBLE);
            pairButton.setEnabled(true);
            statusText.setText("Dispositivo todavía no vinculado.");
            return;
        }

        try {
            String credential = secureStore.getString("credential");
            // Example: a 42-character value, or one containing '+' or '=', fails the pattern, so
            // the form is offered again.
            if (credential == null || !credential.matches("^[A-Za-z0-9_-]{43}$")) {
                pairCodeInput.setVisibility(View.VISIBLE);
                pairButton.setVisibility(View.VISIBLE);
                pairButton.setEnabled(true);
                statusText.setText("Dispositivo todavía no vinculado.");
                return;
            }

            String businessName = secureStore.getString("business_name");
            pairCodeInput.setVisibility(View.GONE);
            pairButton.setVisibility(View.GONE);

            String description = "Dispositivo vinculado correctamente.";
            if (businessName != null && !businessName.trim().isEmpty()) {
                description += "\n" + businessName.trim();
            }

            statusText.setText(description);
        } catch (Exception exception) {
            // A read failure disables the form instead of offering to pair again.
            renderFatalState("La credencial local existe, pero no pudo ser leída de forma segura.");
        }
    }

    private void beginPairing() {
        if (!secureStoreReady) {
            renderFatalState("Almacenamiento seguro no disponible.");
            return;
        }

        String code = pairCodeInput.getText().toString().trim();
        // Requires exactly six ASCII digits after trimming: " 123456 " passes, while "12345" or
        // "12a456" set an inline error and nothing is sent.
        if (!code.matches("^[0-9]{6}$")) {
            pairCodeInput.setError("Captura exactamente 6 dígitos.");
            return;
        }

        // Inputs stay disabled until the background task either opens ContextScreen or reports an
        // error, so a second pairing cannot be queued from the form.
        pairButton.setEnabled(false);
        pairCodeInput.setEnabled(false);
        statusText.setText("Vinculando dispositivo...");

        PairingClient.DeviceSnapshot snapshot =
                new PairingClient.DeviceSnapshot(
                        "POS Movil - " + Build.MODEL,
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        appVersion()
                );

        // The code, deviceUuid and snapshot are captured before the task is submitted, so the
        // worker never reads the views.
        executor.execute(() -> {
            try {
                PairingClient.Result result =
                        new PairingClient().pair(code, deviceUuid, snapshot);

                // Each write happens on the worker thread before switching to the UI thread, so
                // ContextScreen opens only after all six succeed. A failing write goes to the
                // catch like any pairing error, and keys written before it stay stored.
                secureStore.putString("credential", result.credential);
                secureStore.putString("tenant_slug", result.tenantSlug);
                secureStore.putString("base_url", result.baseUrl);
                secureStore.putString("business_name", result.businessName);
                secureStore.putString(
                        "mobile_unit_id",
                        Integer.toString(result.mobileUnitId)
                );
                secureStore.putString(
                        "mobile_unit_uuid",
                        result.mobileUnitUuid
                );

                runOnUiThread(() -> {
                    pairCodeInput.setText("");
                    ContextScreen.show(
                            MainActivity.this,
                            secureStore,
                            deviceUuid
                    );
                });
            } catch (Exception exception) {
                // Only the exception message is inspected, and it is mapped to one of a fixed set
                // of texts, so raw exception text is never shown.
                String message = safePairingError(exception.getMessage());
                runOnUiThread(() -> {
                    pairButton.setEnabled(true);
                    pairCodeInput.setEnabled(true);
                    statusText.setText(message);
                });
            }
        });
    }

    /**
     * Falls back to "1.0" when the package info cannot be read or its versionName is blank.
     */
    private String appVersion() {
        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null
                    && !packageInfo.versionName.trim().isEmpty()) {
                return packageInfo.versionName.trim();
            }
        } catch (Exception ignored) {
            // Se usa una versión técnica mínima si el paquete no está disponible.
        }
        return "1.0";
    }

    /**
     * Matches substrings of the upper-cased message in order, and the first match wins;
     * "invalid_or_expired_code" becomes INVALID_OR_EXPIRED_CODE and selects the expired-code text.
     * Null, empty or unmatched messages get the generic connectivity text.
     */
    private String safePairingError(String value) {
        String code = value == null
                ? ""
                : value.trim().toUpperCase(Locale.ROOT);

        if (code.contains("INVALID_OR_EXPIRED")) {
            return "El código es inválido o ya caducó.";
        }
        if (code.contains("RATE_LIMIT")) {
            return "Se realizaron demasiados intentos. Intenta más tarde.";
        }
        if (code.contains("TENANT_SUSPENDED")
                || code.contains("TENANT_EXPIRED")) {
            return "El servicio del negocio no está disponible.";
        }
        if (code.contains("MODULE_DISABLED")) {
            return "Las ventas móviles no están habilitadas para este negocio.";
        }
        if (code.contains("SCHEMA_OUTDATED")) {
            return "El servidor está actualizando su estructura.";
        }
        if (code.contains("DEVICE_MISMATCH")) {
            return "El código pertenece a otro dispositivo.";
        }
        if (code.contains("BASE_URL")
                || code.contains("CREDENTIAL")
                || code.contains("PAIR_RESPONSE")) {
            return "El servidor respondió con un formato no válido.";
        }
        return "No fue posible vincular el dispositivo. Verifica Internet y el código.";
    }

    /**
     * Runs onGranted at once when the camera permission is already held; otherwise it launches one
     * request and defers both callbacks to its result. A call made while a request is pending runs
     * neither callback, and onUnavailable runs immediately only when there is no launcher.
     * onUnavailable may be null.
     */
    void runWithCameraPermission(
            Runnable onGranted,
            Runnable onUnavailable
    ) {
        if (onGranted == null) {
            throw new IllegalArgumentException("CAMERA_GRANTED_ACTION_REQUIRED");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            onGranted.run();
            return;
        }
        if (cameraPermissionRequestPending || cameraPermissionLauncher == null) {
            if (!cameraPermissionRequestPending && onUnavailable != null) {
                onUnavailable.run();
            }
            return;
        }
        pendingCameraGranted = onGranted;
        pendingCameraDenied = onUnavailable;
        cameraPermissionRequestPending = true;
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Any read error is treated as no credential; onCreate then goes on to refreshLocalState,
     * which reads the credential again and decides what to show.
     */
    private boolean hasValidCredential() {
        if (!secureStoreReady) {
            return false;
        }
        try {
            String credential = secureStore.getString("credential");
            return credential != null
                    && credential.matches("^[A-Za-z0-9_-]{43}$");
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The null checks allow calls before the views are bound; clearing the flag makes later
     * pairing attempts stop at the storage check.
     */
    private void renderFatalState(String message) {
        secureStoreReady = false;
        if (pairCodeInput != null) {
            pairCodeInput.setEnabled(false);
        }
        if (pairButton != null) {
            pairButton.setEnabled(false);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // Interrupts a pairing request still running on the worker thread.
            executor.shutdownNow();
        }
    }
}
