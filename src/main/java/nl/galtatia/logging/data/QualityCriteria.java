/*
 * Groups three image-quality checks, each a Criterion of a required flag and a result string; any
 * check not set stays null.
 */
package nl.galtatia.logging.data;

/**
 * Image-quality checks of a VIZ capture: whether each was required and its result.
 */
public class QualityCriteria {
    private Criterion noFinger;
    private Criterion noGlare;
    private Criterion sharpImage;

    public void setNoFinger(Criterion noFinger) { this.noFinger = noFinger; }
    public void setNoGlare(Criterion noGlare) { this.noGlare = noGlare; }
    public void setSharpImage(Criterion sharpImage) { this.sharpImage = sharpImage; }

    /**
     * Same shape as Features.Feature but a separate type; both fields are final and set only in
     * the constructor.
     */
    public static class Criterion {
        private final Boolean required;
        private final String result;

        public Criterion(Boolean required, String result) {
            this.required = required;
            this.result = result;
        }
    }
}
