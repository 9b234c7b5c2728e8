/*
 * Counts the APDU exchanges of one read phase. Each call to record updates the totals, byte sizes,
 * maximum sizes and per-status-word counts. build turns them into an ExtendedReaderStatus with the
 * time elapsed since construction. record and build synchronize on the instance, and build can be
 * called more than once, each time with the counts so far.
 */
package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.smartcards.APDUEvent;

import org.jmrtd.WrappedAPDUEvent;

/**
 * Collects the APDU statistics of one phase of a read, from its creation until {@link #build()}.
 */
public class ReadingStep {
    /**
     * Set at construction, so every duration reported by build is measured from when the step was
     * created.
     */
    private final long start = System.currentTimeMillis();
    /**
     * LinkedHashMap keeps status words in first-seen order, and build copies them into its list in
     * that order.
     */
    private final Map<Short, Integer> statusWordCounts = new LinkedHashMap<>();
    private int apduEventCount;
    private long bytesSent;
    private long bytesReceived;
    private int maxCommandAPDUSize;
    private int maxResponseAPDUSize;
    private ReaderStatus status;

    /**
     * Records one exchange. JMRTD repeats the exchanges it sends to the same listeners as "PLAIN"
     * or wrapped events; only the transport event is counted.
     */
    public synchronized void record(APDUEvent event) {
        if (event instanceof WrappedAPDUEvent || "PLAIN".equals(event.getType())) {
            return;
        }
        int commandSize = event.getCommandAPDU().getBytes().length;
        int responseSize = event.getResponseAPDU().getBytes().length;
        apduEventCount++;
        bytesSent += commandSize;
        bytesReceived += responseSize;
        maxCommandAPDUSize = Math.max(maxCommandAPDUSize, commandSize);
        maxResponseAPDUSize = Math.max(maxResponseAPDUSize, responseSize);
        // getSW yields 0 to 0xFFFF, and the cast folds it into a signed short. For example, 0x9000
        // (36864) is stored as 36864 - 65536 = -28672.
        short sw = (short) event.getResponseAPDU().getSW();
        Integer count = statusWordCounts.get(sw);
        // A status word seen for the first time starts at 1.
        statusWordCounts.put(sw, count == null ? 1 : count + 1);
    }

    public ReadingStep withStatus(ReaderStatus status) {
        this.status = status;
        return this;
    }

    public synchronized ExtendedReaderStatus build() {
        List<ExtendedReaderStatus.StatusWordCountEntry> counts = new ArrayList<>();
        for (Map.Entry<Short, Integer> entry : statusWordCounts.entrySet()) {
            counts.add(new ExtendedReaderStatus.StatusWordCountEntry(entry.getKey(), entry.getValue()));
        }
        // The elapsed time is taken when build runs, not when the last event arrived.
        return new ExtendedReaderStatus(status, apduEventCount, bytesSent, bytesReceived, System.currentTimeMillis() - start,
                maxCommandAPDUSize, maxResponseAPDUSize, Collections.unmodifiableList(counts));
    }
}
