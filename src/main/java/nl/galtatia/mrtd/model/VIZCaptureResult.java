package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The outcome of a successful page capture.
 */
public class VIZCaptureResult implements Serializable {
    private final String pageCaptureConfigurationName;
    private final Long documentFirstSeenAfter;
    private final Long documentCapturedAfter;
    private final Integer numberOfFullResAttempts;
    private final Long fileSize;
    private final Dimension dimension;

    /**
     * @param documentFirstSeenAfter milliseconds from the start until the document was detected
     * @param documentCapturedAfter milliseconds from the start until the photo was taken
     * @param fileSize size of the encoded photo in bytes
     */
    public VIZCaptureResult(String pageCaptureConfigurationName, Long documentFirstSeenAfter, Long documentCapturedAfter,
                            Integer numberOfFullResAttempts, Long fileSize, Dimension dimension) {
        this.pageCaptureConfigurationName = pageCaptureConfigurationName;
        this.documentFirstSeenAfter = documentFirstSeenAfter;
        this.documentCapturedAfter = documentCapturedAfter;
        this.numberOfFullResAttempts = numberOfFullResAttempts;
        this.fileSize = fileSize;
        this.dimension = dimension;
    }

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
