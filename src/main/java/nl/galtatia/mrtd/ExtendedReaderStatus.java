/*
 * Snapshot of one reading step: the reader status beside the number of APDU exchanges, the bytes
 * sent and received, the elapsed time, the largest command and response sizes and a tally per
 * status word. Both constructors are package-private, so instances come only from this package,
 * and every field is final with a plain getter. The status word list is stored as passed, without
 * a copy, so later changes to that list show through the getter.
 */
package nl.galtatia.mrtd;

import java.util.List;

/**
 * Reader status at the end of one reading step, with the APDU statistics of that step.
 */
public class ExtendedReaderStatus {
    private final ReaderStatus readerStatus;
    private final int apduEventCount;
    private final long bytesSent;
    private final long bytesReceived;
    private final long duration;
    /**
     * These are sizes of single APDUs, unlike the byte totals above, which sum over the whole
     * step.
     */
    private final int maxCommandAPDUSize;
    private final int maxResponseAPDUSize;
    private final List<StatusWordCountEntry> statusWordCounts;

    ExtendedReaderStatus(ReaderStatus readerStatus, int apduEventCount, long bytesSent, long bytesReceived, long duration,
                         int maxCommandAPDUSize, int maxResponseAPDUSize, List<StatusWordCountEntry> statusWordCounts) {
        this.readerStatus = readerStatus;
        this.apduEventCount = apduEventCount;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.duration = duration;
        this.maxCommandAPDUSize = maxCommandAPDUSize;
        this.maxResponseAPDUSize = maxResponseAPDUSize;
        this.statusWordCounts = statusWordCounts;
    }

    public ReaderStatus getReaderStatus() {
        return readerStatus;
    }

    public int getAPDUEventCount() {
        return apduEventCount;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    /** Duration of the step in milliseconds. */
    public long getDuration() {
        return duration;
    }

    public int getMaxCommandAPDUSize() {
        return maxCommandAPDUSize;
    }

    public int getMaxResponseAPDUSize() {
        return maxResponseAPDUSize;
    }

    /** Status words in the order they were first seen, each with its count. */
    public List<StatusWordCountEntry> getStatusWordCounts() {
        return statusWordCounts;
    }

    /**
     * A short holds both status bytes, so 0x9000 reads back as -28672 unless it is masked with
     * 0xFFFF.
     */
    public static class StatusWordCountEntry {
        private final short statusWord;
        private final int count;

        StatusWordCountEntry(short statusWord, int count) {
            this.statusWord = statusWord;
            this.count = count;
        }

        public short getStatusWord() {
            return statusWord;
        }

        public int getCount() {
            return count;
        }
    }
}
