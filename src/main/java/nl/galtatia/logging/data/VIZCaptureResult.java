/*
 * Carries the outcome of one VIZ capture as separate fields, each set through its own setter and
 * left null when not set. With no getters, the values are read only when the object is serialized.
 * The quality and feature groups are nested objects that are attached whole.
 */
package nl.galtatia.logging.data;

/**
 * Result of a VIZ capture: timings (ms), attempts, image size and dimension ("WxH"), the MRZ
 * type read, and the quality and feature checks.
 */
public class VIZCaptureResult {
    private String pageCaptureConfigurationName;
    private Long documentFirstSeenAfter;
    private Long documentCapturedAfter;
    /**
     * Integer rather than int, so an unknown count stays null instead of zero.
     */
    private Integer numberOfFullResAttempts;
    private Long fileSize;
    /**
     * A single string such as 1920x1080 rather than two numbers, so a consumer must split it to
     * get the width and height.
     */
    private String dimension;
    private String mrzType;
    private QualityCriteria qualityCriteria;
    private Features features;

    public void setPageCaptureConfigurationName(String name) { this.pageCaptureConfigurationName = name; }
    public void setDocumentFirstSeenAfter(Long after) { this.documentFirstSeenAfter = after; }
    public void setDocumentCapturedAfter(Long after) { this.documentCapturedAfter = after; }
    public void setNumberOfFullResAttempts(Integer attempts) { this.numberOfFullResAttempts = attempts; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public void setMrzType(String mrzType) { this.mrzType = mrzType; }
    public void setQualityCriteria(QualityCriteria qualityCriteria) { this.qualityCriteria = qualityCriteria; }
    public void setFeatures(Features features) { this.features = features; }
}
