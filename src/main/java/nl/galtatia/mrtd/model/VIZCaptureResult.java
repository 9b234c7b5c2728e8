package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The outcome of a successful page capture.
 */
public class VIZCaptureResult implements Serializable {
    private String pageCaptureConfigurationName;
    private Long documentFirstSeenAfter; // ms from the start until the document was detected
    /**
     * Both times count from the same start, so their difference is the time from detection to
     * photo. For example, 1200 − 800 gives 400 ms.
     */
    private Long documentCapturedAfter; // ms from the start until the photo was taken
    private Integer numberOfFullResAttempts;
    private Long fileSize; // bytes of the encoded photo
    private Dimension dimension;

    public String getPageCaptureConfigurationName() {
        return pageCaptureConfigurationName;
    }

    public Long getDocumentFirstSeenAfter() {
        return documentFirstSeenAfter;
    }

    public Long getDocumentCapturedAfter() {
        return documentCapturedAfter;
    }

    public Integer getNumberOfFullResAttempts() {
        return numberOfFullResAttempts;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
