package nl.galtatia.mrtd.model;

import nl.galtatia.mrtd.util.Completable;

/**
 * Turns the encoded bytes of an {@link Image} into an object of the return type, e.g. a bitmap.
 */
public interface ImageDecoder<T> {
    /**
     * The key this decoder is registered under in Image. A later decoder for the same type
     * replaces it.
     */
    Class<T> getReturnType();

    Completable<T> decodeImage(Image image);
}
