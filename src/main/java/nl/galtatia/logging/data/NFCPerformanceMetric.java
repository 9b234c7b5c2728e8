/*
 * Holds the APDU statistics of one phase as fields set once by the static factory; no shown method
 * changes them afterwards.
 */
package nl.galtatia.logging.data;

/**
 * APDU statistics of one reader phase; duration in ms, sizes in bytes.
 */
public class NFCPerformanceMetric {
    /**
     * Primitive ints, so every value is written even when zero. An int tops out near 2.1 billion,
     * which caps both the byte totals and the duration in ms.
     */
    private int apduEventCount;
    private int bytesReceived;
    private int bytesSent;
    private int duration;
    private int maxCommandAPDUSize;
    private int maxResponseAPDUSize;
    private String readerStatus;

    public static NFCPerformanceMetric of(
        int apduEventCount, int bytesReceived, int bytesSent, int duration, int maxCommandAPDUSize,
        int maxResponseAPDUSize, String readerStatus
    ) {
        final NFCPerformanceMetric metric = new NFCPerformanceMetric();
        metric.apduEventCount = apduEventCount;
        metric.bytesReceived = bytesReceived;
        metric.bytesSent = bytesSent;
        metric.duration = duration;
        metric.maxCommandAPDUSize = maxCommandAPDUSize;
        metric.maxResponseAPDUSize = maxResponseAPDUSize;
        metric.readerStatus = readerStatus;
        return metric;
    }
}
