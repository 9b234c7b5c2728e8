/*
 * Turns an MRTD Image into an Android Bitmap by passing its data and declared MIME type to
 * ImageDecoding. Decoding happens eagerly, on the calling thread, as soon as decodeImage is
 * called. The Completable only holds the Bitmap or the IOException and replays it to the handlers.
 */
package nl.galtatia.nfcjmrtd.imagedecoders;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.ImageDecoder;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;
import nl.galtatia.nfcjmrtd.utils.ImageDecoding;

/**
 * Implements android {@link Bitmap} decoding
 */
public class BitmapImageDecoder implements ImageDecoder<Bitmap> {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    @Override
    public Class<Bitmap> getReturnType() {
        return Bitmap.class;
    }

    @Override
    public Completable<Bitmap> decodeImage(Image image) {
        return new DecodedImageCompletable(image);
    }

    /**
     * Each andThen call runs one handler synchronously. Cancel cannot stop the decode, which has
     * already finished; it only keeps later andThen calls from reaching any handler.
     */
    private class DecodedImageCompletable implements Completable<Bitmap> {

        private boolean cancelled = false;
        private Bitmap bitmap = null;
        private Exception error = null;

        public DecodedImageCompletable(Image image) {
            try {
                // Only IOException is caught, so other exceptions escape decodeImage. A null
                // result from ImageDecoding is kept and later handed to onSuccess.
                bitmap = ImageDecoding.decode(image.getImageData(), image.getMimeType());
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception decoding image", e);
                error = e;
            }

        }

        @Override
        public void andThen(SuccessHandler<Bitmap> successHandler, ErrorHandler errorHandler) {
            if (!cancelled) {
                if (error == null) {
                    successHandler.onSuccess(bitmap);
                } else {
                    errorHandler.onError(error);
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
