package nl.galtatia.mrtd.model;

/**
 * A feature looked for on a captured document image (face, MRZ, QR code, the document itself):
 * where it was found, whether it was found, and whether the capture required it.
 */
public class Feature {
    public enum Result {}

    private Rect coordinates;
    private Result result;
    /**
     * This is a primitive, so it reads false unless set, even for a feature that was never looked
     * for.
     */
    private boolean required;

    public Rect getCoordinates() {
        return coordinates;
    }

    public Result getResult() {
        return result;
    }

    public boolean isRequired() {
        return required;
    }
}
