/*
 * Binds the back camera to the activity lifecycle with a preview and a frame analyzer, and feeds
 * frames to an ML Kit scanner limited to the listed linear formats. Each newly seen value is
 * reported to the listener on the UI thread. start checks permission and obtains the camera
 * provider asynchronously. analyze runs on a single-thread executor and keeps only one frame in
 * recognition at a time, and handleBarcodes suppresses repeats of the same value. close is final:
 * it detaches the analyzer, unbinds the camera, releases the scanner and blocks later starts and
 * callbacks.
 */
package mx.com.midabex.posmovil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BarcodeCameraScanner implements AutoCloseable {
    public interface Listener {
        void onBarcode(@NonNull String rawValue);
        void onError(@NonNull String message);
    }

    private final MainActivity activity;
    private final PreviewView previewView;
    private final Listener listener;
    private final BarcodeScanner scanner;
    private final ExecutorService analyzerExecutor;
    /**
     * True while one frame is inside ML Kit; frames arriving meanwhile are closed unprocessed.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Keeps repeated start calls from binding twice; cleared when binding fails and on close.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Checked before every callback, so nothing reaches the listener after close, even work
     * already queued.
     */
    private volatile boolean closed = false;
    private volatile ProcessCameraProvider cameraProvider;
    private volatile ImageAnalysis imageAnalysis;
    /**
     * Last value reported; an equal value is swallowed until two empty results in a row clear it.
     */
    private String lockedValue = "";
    private int emptyFrameCount = 0;

    public BarcodeCameraScanner(@NonNull MainActivity activity,
                                @NonNull PreviewView previewView,
                                @NonNull Listener listener) {
        if (activity == null) throw new IllegalArgumentException("SCANNER_ACTIVITY_REQUIRED");
        if (previewView == null) throw new IllegalArgumentException("SCANNER_PREVIEW_REQUIRED");
        if (listener == null) throw new IllegalArgumentException("SCANNER_LISTENER_REQUIRED");

        this.activity = activity;
        this.previewView = previewView;
        this.listener = listener;
        this.analyzerExecutor = Executors.newSingleThreadExecutor();

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_UPC_A,
                        Barcode.FORMAT_UPC_E,
                        Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_CODE_93,
                        Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_ITF,
                        Barcode.FORMAT_CODABAR
                )
                .build();
        this.scanner = BarcodeScanning.getClient(options);
    }

    public void start() {
        if (closed) {
            notifyError("SCANNER_ALREADY_CLOSED");
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            notifyError("CAMERA_PERMISSION_REQUIRED");
            return;
        }
        // Permission and closed checks come first, so a refused start does not consume the started
        // flag.
        if (!started.compareAndSet(false, true)) {
            return;
        }

        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
        // The listener runs on the main executor, where binding happens. closed is checked again
        // because close may run while the provider is loading.
        future.addListener(() -> {
            if (closed) return;
            try {
                ProcessCameraProvider provider = future.get();
                if (closed) return;
                cameraProvider = provider;

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while analysis is busy instead of
                // queueing them.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                imageAnalysis = analysis;
                analysis.setAnalyzer(analyzerExecutor, this::analyze);

                // unbindAll clears earlier use cases on the shared provider before binding this
                // preview and analysis pair.
                provider.unbindAll();
                provider.bindToLifecycle(
                        activity,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis
                );
            } catch (Exception e) {
                // Clearing started lets a later start retry.
                started.set(false);
                notifyError("CAMERA_START_FAILED");
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void analyze(@NonNull ImageProxy proxy) {
        if (closed) {
            proxy.close();
            return;
        }

        // Every exit path closes the proxy; CameraX delivers no further frames until the current
        // one is closed.
        if (!processing.compareAndSet(false, true)) {
            proxy.close();
            return;
        }

        Image media = proxy.getImage();
        if (media == null) {
            processing.set(false);
            proxy.close();
            return;
        }

        InputImage image = InputImage.fromMediaImage(media, proxy.getImageInfo().getRotationDegrees());
        Task<List<Barcode>> task = scanner.process(image);
        task.addOnSuccessListener(this::handleBarcodes)
                .addOnFailureListener(e -> notifyError("BARCODE_PROCESS_FAILED"))
                .addOnCompleteListener(done -> {
                    processing.set(false);
                    proxy.close();
                });
    }

    private void handleBarcodes(List<Barcode> barcodes) {
        if (closed) return;
        String value = firstValue(barcodes);

        // Example: A, empty, A reports A once; A, empty, empty, A reports it twice, because the
        // second empty frame clears lockedValue.
        if (value.isEmpty()) {
            emptyFrameCount++;
            if (emptyFrameCount >= 2) lockedValue = "";
            return;
        }

        emptyFrameCount = 0;
        if (value.equals(lockedValue)) {
            return;
        }

        lockedValue = value;
        activity.runOnUiThread(() -> {
            if (closed) return;
            listener.onBarcode(value);
        });
    }

    /**
     * Returns the first raw value that is non-blank after trimming, or an empty string when there
     * is none.
     */
    private static String firstValue(List<Barcode> barcodes) {
        if (barcodes == null) return "";
        for (Barcode barcode : barcodes) {
            if (barcode == null || barcode.getRawValue() == null) continue;
            String value = barcode.getRawValue().trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private void notifyError(String message) {
        if (closed) return;
        // Null or blank messages become SCANNER_ERROR, so the listener always receives text.
        String safe = message == null ? "SCANNER_ERROR" : message.trim();
        if (safe.isEmpty()) safe = "SCANNER_ERROR";
        String finalSafe = safe;
        activity.runOnUiThread(() -> {
            if (closed) return;
            listener.onError(finalSafe);
        });
    }

    @Override
    public void close() {
        // Repeat calls return at once. shutdownNow interrupts the analyzer thread. Because closed
        // stays true, start keeps refusing even after the other flags are reset.
        if (closed) return;
        closed = true;

        ImageAnalysis analysis = imageAnalysis;
        if (analysis != null) analysis.clearAnalyzer();

        ProcessCameraProvider provider = cameraProvider;
        if (provider != null) provider.unbindAll();

        scanner.close();
        analyzerExecutor.shutdownNow();
        processing.set(false);
        started.set(false);
        lockedValue = "";
        emptyFrameCount = 0;
    }
}
