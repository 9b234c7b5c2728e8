/*
 * Decodes the body of an image MIME response part into an Android Bitmap while the part is being
 * constructed. The content type picks the decoder: JPEG 2000 types use the JJ2000 decoder, WSQ
 * uses the jnbis decoder, and both results are converted to ARGB_8888 bitmaps; any other type goes
 * to BitmapFactory. getImage returns the result, which stays null when decoding fails.
 */
package nl.galtatia.iddoc.connector.http.response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.jj2000.JJ2000Decoder;
import org.jnbis.WSQDecoder;

/**
 * MIME part that contains a raw image and associated MIME headers.
 */
public class BitmapResponsePart extends MimeResponsePart {
    private final static Logger logger = Logger.getLogger("nl.galtatia");

    public final static String JPEG_MIME_TYPE = "image/jpeg";

    public final static String JPEG2000_MIME_TYPE = "image/jp2";

    public final static String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";

    public final static String WSQ_MIME_TYPE = "image/x-wsq";

    private Bitmap image;

    /**
     * Creates a new MIME part.
     *
     * @param headers previously parsed headers
     * @param stream input stream that contains the raw encoded image
     */
    protected BitmapResponsePart(final Map<String, List<String>> headers, InputStream stream) {
        super(headers);

        final String contentType = getContentType();
        // The type is compared case-insensitively here, while the factory in MimeResponsePart that
        // selects this class matches types exactly.
        if (JPEG2000_MIME_TYPE.equalsIgnoreCase(contentType)
                || JPEG2000_ALT_MIME_TYPE.equalsIgnoreCase(contentType)) {
            try {
                org.jmrtd.jj2000.Bitmap bitmap = JJ2000Decoder.decode(stream);
                image = fromJ2kBitmap(bitmap);
            } catch (Exception e) {
                // Decode errors are logged and swallowed, so construction still succeeds and the
                // image stays null.
                logger.log(Level.SEVERE, "Caught during J2K decode", e);
            }
        } else if (WSQ_MIME_TYPE.equalsIgnoreCase(contentType)) {
            try {
                org.jnbis.Bitmap bitmap = WSQDecoder.decode(stream);
                image = fromWsqBitmap(bitmap);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Caught during WSQ decode", e);
            }
        } else {
            image = BitmapFactory.decodeStream(stream);
        }
    }

    private static Bitmap fromJ2kBitmap(org.jmrtd.jj2000.Bitmap bitmap) {
        // The decoded pixel ints are passed straight through as colours, with offset 0 and a
        // stride equal to the width, so rows are read packed with no padding.
        return Bitmap.createBitmap(bitmap.getPixels(),
                0,
                bitmap.getWidth(),
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );
    }

    public Bitmap getImage() {
        return image;
    }

    private static Bitmap fromWsqBitmap(org.jnbis.Bitmap bitmap) {
        byte[] greyPixels = bitmap.getPixels();
        int[] argbPixels = new int[greyPixels.length];

        for (int i = 0; i < greyPixels.length; i++) {
            // Each grey byte is masked to 0..255 to undo sign extension, then copied into red,
            // green and blue with full alpha; for example, byte 0x80 (-128) becomes 0xFF808080.
            argbPixels[i] = (0xff << 24 /* A */ | (greyPixels[i] & 0xff) << 16 /* R */ | (greyPixels[i] & 0xff) << 8 /* G */ | (greyPixels[i] & 0xff) /* B */);
        }

        return Bitmap.createBitmap(argbPixels,
                0,
                bitmap.getWidth(),
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );
    }
}
