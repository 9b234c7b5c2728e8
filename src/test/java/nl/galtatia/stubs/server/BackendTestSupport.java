// Test support for the back-end stand-in: starts a BackendServer the SDK trusts, and waits for
// answers while running the main looper, where the SDK delivers its callbacks.
package nl.galtatia.stubs.server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.model.MRTDSessionManager;
import nl.galtatia.mrtd.model.ReadIDSession;

import org.robolectric.RuntimeEnvironment;

public final class BackendTestSupport {
    public static final String KEY = "test-access-key";

    private BackendTestSupport() {
    }

    /** Starts the server with the given config and pins the SDK (and plain HTTPS) to its certificate. */
    public static BackendServer start(BackendServer.Config config) throws Exception {
        if (config.accessKey == null) {
            config.accessKey = KEY;
        }
        final BackendServer server = new BackendServer(config);
        server.start();
        HttpRequest.setupPinning(server.getCertificatePem());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
        return server;
    }

    public static MRTDConnectorConfiguration connector(BackendServer server, String key) throws Exception {
        return new MRTDConnectorConfiguration().setBaseURL(server.getBaseUrl()).setAccessKey(key);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the SDK");
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A session from MRTDSessionManager.newSession, as a host app gets it. */
    public static ReadIDSession newSession(MRTDConnectorConfiguration configuration) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        new MRTDSessionManager(configuration).newSession(RuntimeEnvironment.getApplication(),
                result::set, result::set);
        await(() -> result.get() != null);
        if (!(result.get() instanceof ReadIDSession)) {
            throw new AssertionError("newSession failed", (Throwable) result.get());
        }
        return (ReadIDSession) result.get();
    }

    public static byte[] faceJpeg(int width, int height) throws Exception {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
