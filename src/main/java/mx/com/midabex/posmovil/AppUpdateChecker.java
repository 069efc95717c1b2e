/*
 * Checks a JSON update manifest over HTTPS before login, then either continues straight to login
 * or shows a dialog offering a newer APK. check starts a background thread that runs
 * loadUpdateInfo and posts the result back to the UI thread for handleResult. Any exception along
 * the way continues to login: network, parsing, package mismatch or a rejected link. handleResult
 * shows the dialog only when the remote version code is strictly greater than the installed one.
 * openUpdate hands the APK link to whichever app handles ACTION_VIEW.
 */
package mx.com.midabex.posmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdateChecker {
    private static final String MANIFEST_URL = "https://updates.example/posmovil/latest.json";
    private static final String ALLOWED_HOST = "updates.example";

    private AppUpdateChecker() {}

    /**
     * continueToLogin runs on every path except two: handleResult finds the activity finishing or
     * destroyed, or it shows a mandatory update. A null activity continues at once on the caller's
     * thread.
     */
    static void check(Activity activity, Runnable continueToLogin) {
        if (activity == null) {
            runContinue(continueToLogin);
            return;
        }

        // Network I/O must stay off the UI thread, so the fetch runs on its own named thread and
        // both outcomes are posted back with runOnUiThread.
        new Thread(() -> {
            try {
                UpdateInfo info = loadUpdateInfo(activity);
                activity.runOnUiThread(() -> handleResult(activity, info, continueToLogin));
            } catch (Exception ignored) {
                // Failures are never shown to the user; the flow proceeds as if no update existed.
                activity.runOnUiThread(() -> runContinue(continueToLogin));
            }
        }, "posmovil-update-check").start();
    }

    private static UpdateInfo loadUpdateInfo(Activity activity) throws Exception {
        URL url = new URL(MANIFEST_URL);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");

        // getResponseCode sends the request; any status other than 200 aborts the check.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalStateException("UPDATE_MANIFEST_HTTP_" + status);
        }

        StringBuilder payload = new StringBuilder();
        // Lines are joined without separators, which JSON does not need; finally releases the
        // connection even if reading fails.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                payload.append(line);
            }
        } finally {
            connection.disconnect();
        }

        JSONObject json = new JSONObject(payload.toString());
        String packageName = json.optString("package", "").trim();
        // Rejects a manifest for another app; a missing package field becomes an empty string and
        // cannot match.
        if (!activity.getPackageName().equals(packageName)) {
            throw new IllegalStateException("UPDATE_PACKAGE_MISMATCH");
        }

        // A missing or non-numeric version_code gives 0, which the check below rejects; a missing
        // mandatory flag means optional.
        long remoteVersionCode = json.optLong("version_code", 0L);
        String remoteVersionName = json.optString("version_name", "").trim();
        String apkUrl = json.optString("apk_url", "").trim();
        boolean mandatory = json.optBoolean("mandatory", false);

        if (remoteVersionCode < 1L) {
            throw new IllegalStateException("UPDATE_VERSION_INVALID");
        }
        if (!isAllowedApkUrl(apkUrl)) {
            throw new IllegalStateException("UPDATE_APK_URL_INVALID");
        }

        long installedVersionCode = installedVersionCode(activity);
        return new UpdateInfo(installedVersionCode, remoteVersionCode, remoteVersionName, apkUrl, mandatory);
    }

    private static void handleResult(Activity activity, UpdateInfo info, Runnable continueToLogin) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Example: installed 12 and remote 13 shows the dialog; remote 12 or 11 continues
        // silently.
        if (info == null || info.remoteVersionCode <= info.installedVersionCode) {
            runContinue(continueToLogin);
            return;
        }

        AtomicBoolean continued = new AtomicBoolean(false);
        // The flag makes the continuation fire at most once, however many click paths reach it.
        Runnable continueOnce = () -> {
            if (continued.compareAndSet(false, true)) {
                runContinue(continueToLogin);
            }
        };

        // Falls back to the numeric code when version_name is blank, so an empty name with code 13
        // shows "13".
        String visibleVersion = info.remoteVersionName.isEmpty()
                ? Long.toString(info.remoteVersionCode)
                : info.remoteVersionName;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("Nueva versión disponible")
            .setMessage("Está disponible POS Móvil " + visibleVersion + ".\n\nLa actualización se descargará desde el servidor oficial.")
            .setPositiveButton("ACTUALIZAR", (dialog, which) -> {
                // For an optional update, login proceeds before the download opens; a mandatory
                // update never calls continueToLogin.
                if (!info.mandatory) {
                    continueOnce.run();
                }
                openUpdate(activity, info.apkUrl);
            });

        // Only optional updates get a postpone button; both branches make the dialog
        // non-cancelable, so back or outside taps cannot skip the choice.
        if (!info.mandatory) {
            builder.setNegativeButton("MÁS TARDE", (dialog, which) -> continueOnce.run());
            builder.setCancelable(false);
        } else {
            builder.setCancelable(false);
        }
        builder.show();
    }

    private static void openUpdate(Activity activity, String apkUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            new AlertDialog.Builder(activity)
                    .setTitle("No fue posible abrir la actualización")
                    .setMessage("Abre manualmente:\n\n" + apkUrl)
                    .setPositiveButton("ACEPTAR", null)
                    .show();
        }
    }

    private static boolean isAllowedApkUrl(String apkUrl) {
        try {
            Uri uri = Uri.parse(apkUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            return scheme != null
                    && "https".equals(scheme.toLowerCase(Locale.ROOT))
                    && host != null
                    && ALLOWED_HOST.equals(host.toLowerCase(Locale.ROOT))
                    && path != null
                    && path.startsWith("/posmovil/")
                    && path.endsWith(".apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static long installedVersionCode(Activity activity) throws Exception {
        PackageInfo packageInfo = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases only have the int versionCode
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    private static void runContinue(Runnable continueToLogin) {
        if (continueToLogin != null) {
            continueToLogin.run();
        }
    }

    /**
     * Result of one manifest check, built on the worker thread and read on the UI thread; null
     * strings become empty.
     */
    private static final class UpdateInfo {
        final long installedVersionCode;
        final long remoteVersionCode;
        final String remoteVersionName;
        final String apkUrl;
        final boolean mandatory;

        UpdateInfo(long installedVersionCode,
                   long remoteVersionCode,
                   String remoteVersionName,
                   String apkUrl,
                   boolean mandatory) {
            this.installedVersionCode = installedVersionCode;
            this.remoteVersionCode = remoteVersionCode;
            this.remoteVersionName = remoteVersionName == null ? "" : remoteVersionName;
            this.apkUrl = apkUrl == null ? "" : apkUrl;
            this.mandatory = mandatory;
        }
    }
}
