package nl.galtatia.mrtd.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.galtatia.mrtd.util.Completable;

/**
 * An encoded image (JPEG, JPEG 2000, WSQ, ...). It is decoded on request by the decoder
 * registered for the wanted class.
 */
public class Image implements Serializable {
    /**
     * Shared by every image and every thread. The concurrent map lets decoders be registered while
     * other threads decode.
     */
    private static final Map<Class<?>, ImageDecoder<?>> DECODERS = new ConcurrentHashMap<>();

    private final int width;
    private final int height;
    private final String mimeType;
    private final byte[] imageData;

    /**
     * With no bytes held, getImageData returns null.
     */
    public Image(int width, int height, String mimeType) {
        this(width, height, mimeType, null);
    }

    public Image(int width, int height, String mimeType, byte[] imageData) {
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.imageData = imageData;
    }

    /**
     * Registers the decoder for its return type, replacing an earlier one for that type.
     */
    public static void addDecoder(ImageDecoder<?> decoder) {
        DECODERS.put(decoder.getReturnType(), decoder);
    }

    /**
     * Decodes this image into the given class, or returns null when no decoder is registered for
     * it.
     */
    @SuppressWarnings("unchecked")
    public <T> Completable<T> getImage(Class<T> cls) {
        // The unchecked cast holds because addDecoder keys each decoder by its own return type.
        ImageDecoder<T> decoder = (ImageDecoder<T>) DECODERS.get(cls);
        return decoder != null ? decoder.decodeImage(this) : null;
    }

    /**
     * A fresh stream over the encoded bytes on every call (it supports mark/reset), or null when
     * the bytes are not held locally.
     */
    public InputStream getImageData() {
        return imageData != null ? new ByteArrayInputStream(imageData) : null;
    }

    public String getMimeType() {
        return mimeType;
    }
}
