/*
 * Runs the document scanner once and prints what it reports, asserting nothing. scan loads a PNG,
 * sets it as the CameraFragment source image and grants the camera permission, then registers a
 * listener whose four callbacks all go through report. It launches DocumentScannerActivity with
 * full crop and advances the main looper until report has stored a line or 30 s of device time
 * have passed. The scanner activity is then taken down.
 */
package example;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.wellenix.cameracontroller.CameraFragment;
import com.wellenix.ides.Document;
import com.wellenix.mjcs.DocumentScannerEventListener;
import com.wellenix.mjcs.MJCS;
import com.wellenix.mjcs.MjcsEventService;
import com.wellenix.mjcs.scanner.DocumentScannerActivity;
import com.wellenix.mjcs.scanner.ScannerError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host app scanning a document: init the SDK, register a listener, start the document scanner.
 * Robolectric stands in for the device and the camera "sees" the image file given with -Dimage=...
 * (default: example/document.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerExample {

    /**
     * Set by report from the listener and polled by the loop in scan; volatile makes the write
     * visible to the polling thread whichever thread runs the callback.
     */
    private volatile String result;

    @Test
    public void scan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A -Dimage path takes priority; without one, the bundled classpath resource is read.
        String path = System.getProperty("image");
        byte[] png = path != null ? Files.readAllBytes(Paths.get(path))
                : getClass().getResourceAsStream("/example/document.png").readAllBytes();
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // decodeByteArray returns null for bytes it cannot decode, so the example stops here
        // instead of scanning nothing.
        if (image == null) {
            throw new IllegalArgumentException("Cannot read image " + path);
        }
        // The source image and the camera permission are both set before the scanner activity is
        // built.
        CameraFragment.setSourceImage(image);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // The host app's part.
        MJCS.init(app);
        MjcsEventService.setDocumentScannerEventListener(new DocumentScannerEventListener() {
            @Override
            public void onProcessingCompleted(Document document) {
                // The document image passed to the listener, whose size is reported below.
                Bitmap cropped = document.getDocumentImage();
                report("onProcessingCompleted: " + document.getAction() + ", document image "
                        + cropped.getWidth() + " x " + cropped.getHeight() + " px, checks " + document.getImageQualityChecks());
            }

            @Override
            public void onSelfieCompleted(Bitmap bitmap) {
                report("onSelfieCompleted: " + bitmap.getWidth() + " x " + bitmap.getHeight() + " px");
            }

            @Override
            public void onProcessingCancelled(ScannerError error) {
                report("onProcessingCancelled: " + error);
            }

            @Override
            public void onProcessingFailed(ScannerError error) {
                report("onProcessingFailed: " + error);
            }
        });
        Intent intent = new Intent(app, DocumentScannerActivity.class)
                .putExtra(DocumentScannerActivity.EXTRA_SCANNER_CROP_TYPE, DocumentScannerActivity.SCANNER_CROP_TYPE_FULL);
        ActivityController<DocumentScannerActivity> scanner = Robolectric.buildActivity(DocumentScannerActivity.class, intent).setup();

        // Smart capture starts 7.5 s after the camera opens; give it 30 s of device time.
        for (int ms = 0; ms < 30000 && result == null; ms += 100) {
            // Each pass advances 100 ms of looper time and sleeps 20 ms of real time so background
            // work can post its results. That is at most 300 passes, about 6 s of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (result == null) {
            System.out.println("No result after 30 s: smart capture keeps waiting for a better image.");
        }
        // Takes the activity through its remaining lifecycle so the scanner releases what it
        // opened.
        scanner.pause().stop().destroy();
    }

    private void report(String line) {
        result = line;
        System.out.println(line);
    }
}
