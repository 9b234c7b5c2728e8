package nl.galtatia.logging.data.lds.datagroups;

/**
 * Shape of an image data group, without the image: file length, number of images, and the
 * MIME type, size (pixels) and byte length of the first image.
 */
public abstract class ImageDataGroup {
    private Integer length;
    private Integer imageCount;
    private String mimeType;
    private Integer width;
    private Integer height;
    private Integer imageLength;

    public void setLength(Integer length) { this.length = length; }
    public void setImageCount(Integer imageCount) { this.imageCount = imageCount; }

    /**
     * Only the first image is described; further images show up only in imageCount and the total
     * length.
     */
    public void setFirstImage(String mimeType, Integer width, Integer height, Integer imageLength) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.imageLength = imageLength;
    }
}
