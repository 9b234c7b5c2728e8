/*
 * Gathers the NFC side of a session: find and read durations, the attempt count, which tag types
 * appeared, the reported technologies, tag found and lost times, the list of attempts and two
 * per-phase summaries. Scalar fields use boxed types so they stay null when unknown. The attempt
 * list is created once and exposed only through its getter, so callers append to it instead of
 * replacing it.
 */
package nl.galtatia.logging.data;

import java.util.ArrayList;
import java.util.List;

/**
 * NFC timings (ms), tag events (epoch ms), technologies, attempts and per-phase statistics.
 */
public class NFC {
    private Long findTime;
    private Long readTime;
    private Integer readAttempts;
    private Boolean NFCTypeA;
    private Boolean NFCTypeB;
    private Boolean extendedLengthFallbackTriggered;
    private String[] tagTechnology;
    /**
     * Primitive long arrays, kept as passed. Found and lost times are separate arrays, so nothing
     * here pairs a found time with its lost time.
     */
    private long[] tagFoundTimestamps;
    private long[] tagLostTimestamps;
    /**
     * Final and never null, so getAttempts can be appended to at once; a session with no attempts
     * leaves it as an empty list.
     */
    private final List<NFCAttempt> attempts = new ArrayList<>();
    /**
     * Both summaries stay null until set. Code that fills them must set a new object first, since
     * the getter does not create one.
     */
    private NFCPerformanceMetrics nfcPerformanceMetrics;
    private NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts;

    public void setFindTime(Long findTime) { this.findTime = findTime; }
    public void setReadTime(Long readTime) { this.readTime = readTime; }
    public void setReadAttempts(Integer readAttempts) { this.readAttempts = readAttempts; }
    public void setNFCTypeA(Boolean NFCTypeA) { this.NFCTypeA = NFCTypeA; }
    public void setNFCTypeB(Boolean NFCTypeB) { this.NFCTypeB = NFCTypeB; }
    public void setExtendedLengthFallbackTriggered(Boolean triggered) { this.extendedLengthFallbackTriggered = triggered; }
    public void setTagTechnology(String[] tagTechnology) { this.tagTechnology = tagTechnology; }
    public long[] getTagFoundTimestamps() { return tagFoundTimestamps; }
    public void setTagFoundTimestamps(long[] timestamps) { this.tagFoundTimestamps = timestamps; }
    public long[] getTagLostTimestamps() { return tagLostTimestamps; }
    public void setTagLostTimestamps(long[] timestamps) { this.tagLostTimestamps = timestamps; }
    public List<NFCAttempt> getAttempts() { return attempts; }
    public NFCPerformanceMetrics getNfcPerformanceMetrics() { return nfcPerformanceMetrics; }
    public void setNfcPerformanceMetrics(NFCPerformanceMetrics metrics) { this.nfcPerformanceMetrics = metrics; }
    public NFCCommunicationStatusCodeCounts getNfcCommunicationStatusCodeCounts() { return nfcCommunicationStatusCodeCounts; }
    public void setNfcCommunicationStatusCodeCounts(NFCCommunicationStatusCodeCounts counts) { this.nfcCommunicationStatusCodeCounts = counts; }
}
