/*
 * Decodes passport image bytes into an Android Bitmap by trying several formats in turn on one
 * stream. The stream is marked once and reset before each attempt. The declared MIME type goes
 * first, followed by the fixed list, and the first non-null Bitmap is returned; null comes back
 * when every attempt fails.
 */
package nl.galtatia.nfcjmrtd.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.jj2000.JJ2000Decoder;
import org.jnbis.WSQDecoder;

public class ImageDecoding {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    /**
     * The stream must support mark and reset; otherwise the first reset throws IOException out of
     * this method.
     */
    public static Bitmap decode(InputStream input, String mimeType) throws IOException {

        // Mark the start so every format attempt can reset the stream to it
        input.mark(Integer.MAX_VALUE);

        // For "image/x-wsq" the order becomes wsq, jpeg, jp2, jpeg2000. An unlisted type such as
        // "image/png" is tried first, followed by all four.
        List<String> formatsToTry = new ArrayList<>(Arrays.asList("image/jpeg", "image/jp2", "image/jpeg2000", "image/x-wsq"));

        // Try the given mime type first
        formatsToTry.remove(mimeType);
        formatsToTry.add(0, mimeType);

        for (String format : formatsToTry) {
            input.reset();

            Bitmap bitmap = decodeByMimeType(input, format);

            if (bitmap != null) {
                return bitmap;
            }
        }

        return null;
    }

    /**
     * JPEG 2000 and WSQ go to their own decoders, and any exception there is logged and turned
     * into null so the loop moves on. Every other format, unknown ones included, falls through to
     * BitmapFactory.
     */
    private static Bitmap decodeByMimeType(InputStream input, String format) {
        if ("image/jp2".equalsIgnoreCase(format) || "image/jpeg2000".equalsIgnoreCase(format)) {
            Bitmap bitmap = null;
            try {
                org.jmrtd.jj2000.Bitmap j2kBitmap = JJ2000Decoder.decode(input);
                bitmap = fromJ2kBitmap(j2kBitmap);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Caught during J2K decode", e);
            }
            return bitmap;
        } else if ("image/x-wsq".equalsIgnoreCase(format)) {
            Bitmap bitmap = null;
            try {
                org.jnbis.Bitmap wsqBitmap = WSQDecoder.decode(input);
                bitmap = fromWsqBitmap(wsqBitmap);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Caught during WSQ decode", e);
            }
            return bitmap;
        }
        return BitmapFactory.decodeStream(input);
    }

    private static Bitmap fromWsqBitmap(org.jnbis.Bitmap wsqBitmap) {
        byte[] wsqBitmapPixels = wsqBitmap.getPixels();
        int[] pixels = new int[wsqBitmapPixels.length];
        for (int i = 0; i < wsqBitmapPixels.length; i++) {
            // Each 8-bit gray sample is copied into red, green and blue with full alpha, so byte
            // 0x80 becomes 0xFF808080. The 0xFF mask stops negative bytes from sign-extending.
            pixels[i] = 0xFF000000 | ((wsqBitmapPixels[i] & 0xFF) << 16) | ((wsqBitmapPixels[i] & 0xFF) << 8) | (wsqBitmapPixels[i] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, 0, wsqBitmap.getWidth(), wsqBitmap.getWidth(), wsqBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static Bitmap fromJ2kBitmap(org.jmrtd.jj2000.Bitmap j2kBitmap) {
        return Bitmap.createBitmap(j2kBitmap.getPixels(), 0, j2kBitmap.getWidth(), j2kBitmap.getWidth(), j2kBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
    }

}
