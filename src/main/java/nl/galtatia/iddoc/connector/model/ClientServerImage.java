/*
 * Describes a plain image of known width, height and MIME type that lives on the server at a URL
 * and is downloaded only on demand. getImage returns a loader only when Bitmap is asked for; the
 * loader's andThen issues the HTTP request with JPEG 2000 and JPEG as accepted types and forwards
 * the decoded bitmap to the success handler.
 */
package nl.galtatia.iddoc.connector.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.BitmapResponsePart;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

public class ClientServerImage extends Image {
    private ConnectorConfiguration configuration;
    private URL url;

    public ClientServerImage(ConnectorConfiguration configuration, int width, int height, String mimeType, URL url) {
        super(width, height, mimeType);
        this.configuration = configuration;
        this.url = url;
    }

    @Override
    public <T> Completable<T> getImage(Class<T> cls) {
        // Other target classes yield null rather than a loader.
        if (cls.equals(Bitmap.class)) {
            return new ImageLoader<>(cls);
        }

        return null;
    }

    private class ImageLoader<T> implements Completable<T> {
        /**
         * Checked only once the response comes back: a cancelled loader skips onSuccess, while the
         * request itself runs on and errors still go to the error handler.
         */
        boolean cancelled = false;
        final Class<T> imageClass;

        @Override
        public void andThen(final SuccessHandler<T> successHandler, final ErrorHandler errorHandler) {
            try {
                new HttpRequest(url, configuration, new String[] { "image/jp2", "image/jpeg2000", "image/jpeg" })
                        .execute()
                        .andThen((response) -> {
                            // Any response part other than a bitmap is dropped without calling
                            // either handler.
                            if (!cancelled && response instanceof BitmapResponsePart) {
                                BitmapResponsePart bitmapPart = (BitmapResponsePart) response;
                                if (imageClass.equals(Bitmap.class)) {
                                    successHandler.onSuccess((T) bitmapPart.getImage());
                                }
                            }
                        },
                        errorHandler);
            } catch (IOException e) {
                // Failures in creating or starting the request surface synchronously, before
                // andThen returns.
                errorHandler.onError(e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private ImageLoader(Class<T> cls) {
            imageClass = cls;
        }
    }
}
