/*
 * Groups four optional feature checks, each a Feature that pairs a required flag with a result
 * string; any check not set stays null.
 */
package nl.galtatia.logging.data;

/**
 * Features looked for in a VIZ capture: whether each was required and its result.
 */
public class Features {
    private Feature faceImage;
    private Feature mrz;
    private Feature qrCode;
    private Feature document;

    public void setFaceImage(Feature faceImage) { this.faceImage = faceImage; }
    public void setMrz(Feature mrz) { this.mrz = mrz; }
    public void setQrCode(Feature qrCode) { this.qrCode = qrCode; }
    public void setDocument(Feature document) { this.document = document; }

    /**
     * A static nested class, so a Feature is created without a Features instance. Its two final
     * fields cannot change after construction, so a different outcome needs a new Feature.
     */
    public static class Feature {
        private final Boolean required;
        private final String result;

        public Feature(Boolean required, String result) {
            this.required = required;
            this.result = result;
        }
    }
}
