/*
 * Keeps the APDU statistics of one reader phase, which cannot be changed after creation. The
 * static factory of is the only way to build one, and it passes its seven values unchanged to the
 * private constructor. Nothing is checked or derived here, so counts, byte totals, sizes and
 * duration are kept exactly as given, zero or negative included. readerStatus may be null.
 * NFCPerformanceMetrics holds one of these per phase.
 */
package nl.galtatia.mrtd.model;

/**
 * APDU statistics of one reader phase and the reader status it ended with.
 */
public class NFCPerformanceMetric {
    private final int apduEventCount;
    private final int bytesReceived;
    private final int bytesSent;
    private final int duration;
    private final int maxCommandAPDUSize;
    private final int maxResponseAPDUSize;
    private final String readerStatus;

    /**
     * Private, so of is the only entry point; the factory adds no validation of its own.
     */
    private NFCPerformanceMetric(int apduEventCount, int bytesReceived, int bytesSent, int duration,
                                 int maxCommandAPDUSize, int maxResponseAPDUSize, String readerStatus) {
        this.apduEventCount = apduEventCount;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.duration = duration;
        this.maxCommandAPDUSize = maxCommandAPDUSize;
        this.maxResponseAPDUSize = maxResponseAPDUSize;
        this.readerStatus = readerStatus;
    }

    /**
     * The arguments are positional and six of them are int, so swapping bytesReceived with
     * bytesSent, or the two max sizes, still compiles and gives a wrong metric.
     */
    public static NFCPerformanceMetric of(int apduEventCount, int bytesReceived, int bytesSent, int duration,
                                          int maxCommandAPDUSize, int maxResponseAPDUSize, String readerStatus) {
        return new NFCPerformanceMetric(apduEventCount, bytesReceived, bytesSent, duration,
                maxCommandAPDUSize, maxResponseAPDUSize, readerStatus);
    }

    public int getApduEventCount() {
        return apduEventCount;
    }

    public int getBytesReceived() {
        return bytesReceived;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public int getDuration() {
        return duration;
    }

    public int getMaxCommandAPDUSize() {
        return maxCommandAPDUSize;
    }

    public int getMaxResponseAPDUSize() {
        return maxResponseAPDUSize;
    }

    public String getReaderStatus() {
        return readerStatus;
    }
}
