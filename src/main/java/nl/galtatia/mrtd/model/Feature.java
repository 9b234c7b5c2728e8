package nl.galtatia.mrtd.model;

/**
 * A feature looked for on a captured document image (face, MRZ, QR code, the document itself):
 * where it was found, whether it was found, and whether the capture required it.
 */
public class Feature {
    public enum Result {
        UNKNOWN,
        FOUND,
        NOT_FOUND
    }

    private final Rect coordinates;
    private final Result result;
    private final boolean required;

    public Feature(Rect coordinates, Result result, boolean required) {
        this.coordinates = coordinates;
        this.result = result;
        this.required = required;
    }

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
