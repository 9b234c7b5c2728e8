package nl.galtatia.logging.data;

/**
 * Outcome of reading the MRZ by OCR: the engine, the MRZ type found and the time taken (ms).
 */
public class MRZOCR {
    private final String engine;
    private final String mrzType;
    private final Long duration;

    public MRZOCR(String engine, String mrzType, Long duration) {
        this.engine = engine;
        this.mrzType = mrzType;
        this.duration = duration;
    }

    public String getMrzType() { return mrzType; }
    public Long getDuration() { return duration; }
}
