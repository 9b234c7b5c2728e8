package nl.galtatia.mrtd.model;

/**
 * A portrait from the chip (ICAO DG2, eDL DG6), with the colour space and source the chip
 * states for it (ISO/IEC 19794-5).
 */
public class FaceImage extends Image {
    public enum ImageColorSpace {
        UNSPECIFIED,
        RGB24,
        YUV422,
        GRAY8,
        OTHER
    }

    public enum SourceType {
        UNSPECIFIED,
        STATIC_PHOTO_UNKNOWN_SOURCE,
        STATIC_PHOTO_DIGITAL_CAM,
        STATIC_PHOTO_SCANNER,
        VIDEO_FRAME_UNKNOWN_SOURCE,
        VIDEO_FRAME_ANALOG_CAM,
        VIDEO_FRAME_DIGITAL_CAM,
        UNKNOWN
    }

    private final ImageColorSpace colorSpace;
    private final SourceType sourceType;

    /**
     * imageData may be null; getImageData then returns null. The colour space and source type are
     * taken as the chip states them.
     */
    public FaceImage(int width, int height, String mimeType, ImageColorSpace colorSpace, SourceType sourceType, byte[] imageData) {
        super(width, height, mimeType, imageData);
        this.colorSpace = colorSpace;
        this.sourceType = sourceType;
    }
}
