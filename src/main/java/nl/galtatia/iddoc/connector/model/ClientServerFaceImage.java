/*
 * Represents a face image whose pixels stay on the server and are fetched over HTTP only when a
 * caller asks for them. getImage hands out a loader for Bitmap alone, and the loader's andThen
 * sends the request, accepting JPEG 2000 or JPEG, then passes the decoded bitmap from the response
 * to the success handler. Size, MIME type, color space and source type are known up front and go
 * to the FaceImage base.
 */
package nl.galtatia.iddoc.connector.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.BitmapResponsePart;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

public class ClientServerFaceImage extends FaceImage {
    private ConnectorConfiguration configuration;
    private URL url;

    public ClientServerFaceImage(ConnectorConfiguration configuration, int width, int height, String mimeType,
                                 ImageColorSpace colorSpace, SourceType sourceType, URL faceImageUrl)
    {
        super(width, height, mimeType, colorSpace, sourceType, null);
        this.configuration = configuration;
        this.url = faceImageUrl;
    }

    @Override
    public <T> Completable<T> getImage(Class<T> cls) {
        // Any class other than Bitmap gets null, so callers must check the result before calling
        // andThen.
        if (cls.equals(Bitmap.class)) {
            return new FaceImageLoader<>(cls);
        }

        return null;
    }

    private class FaceImageLoader<T> implements Completable<T> {
        final Class<T> imageClass;
        /**
         * Set by cancel and read only when the response arrives, so it holds back the success
         * callback but does not stop the request or keep the error handler from firing.
         */
        boolean cancelled = false;

        @Override
        public void andThen(final SuccessHandler<T> successHandler, final ErrorHandler errorHandler) {
            try {
                new HttpRequest(url, configuration, new String[] { "image/jp2", "image/jpeg2000", "image/jpeg" })
                        .execute()
                        .andThen((response) -> {
                            // A response that is not a BitmapResponsePart reaches neither handler.
                            if (!cancelled && response instanceof BitmapResponsePart) {
                                BitmapResponsePart bitmapPart = (BitmapResponsePart) response;
                                if (imageClass.equals(Bitmap.class)) {
                                    // The unchecked cast holds because getImage only builds
                                    // loaders for Bitmap.class.
                                    successHandler.onSuccess((T) bitmapPart.getImage());
                                }
                            }
                        },
                        errorHandler);
            } catch (IOException e) {
                // If building or sending the request throws, the error is reported at once on the
                // caller's thread.
                errorHandler.onError(e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private FaceImageLoader(Class<T> cls) {
            imageClass = cls;
        }
    }
}
