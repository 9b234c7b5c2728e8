/*
 * Mutable per-session NFC statistics. Scalar values are boxed and start null until their
 * primitive-taking setters run, after which they cannot be set back to null. The list and count
 * fields are created empty at construction and returned live, so callers can add to them directly
 * rather than through setters.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * NFC statistics of a session. The timestamp, technology and attempt lists and the status code
 * counts always exist and are appended to by the loggers.
 */
public class NFC {
    private Long findTime;
    private Long readTime;
    /**
     * Set independently; nothing here derives it from the size of the attempts list.
     */
    private Integer readAttempts;
    private Boolean nfcTypeA;
    private Boolean nfcTypeB;
    /**
     * Primitive, so it reads false until setExtendedLengthFallbackTriggered(true) is called.
     */
    private boolean extendedLengthFallbackTriggered;
    /**
     * Unlike the other lists this one is not final: setTagTechnology replaces it with the given
     * list, which is then kept by reference.
     */
    private List<String> tagTechnology = new ArrayList<>();
    /**
     * Final and never replaced, so a reference obtained from the getter stays the one the session
     * records into.
     */
    private final List<Long> tagFoundTimestamps = new ArrayList<>();
    private final List<Long> tagLostTimestamps = new ArrayList<>();
    private final List<NFCAttempt> attempts = new ArrayList<>();
    /**
     * Created once with the object; callers update counts through the returned instance.
     */
    private final NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts = new NFCCommunicationStatusCodeCounts();
    /**
     * Null until setNfcPerformanceMetrics runs.
     */
    private NFCPerformanceMetrics nfcPerformanceMetrics;

    public Long getFindTime() {
        return findTime;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    public Long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public Integer getReadAttempts() {
        return readAttempts;
    }

    public void setReadAttempts(int readAttempts) {
        this.readAttempts = readAttempts;
    }

    public Boolean getNFCTypeA() {
        return nfcTypeA;
    }

    public void setNFCTypeA(boolean nfcTypeA) {
        this.nfcTypeA = nfcTypeA;
    }

    public Boolean getNFCTypeB() {
        return nfcTypeB;
    }

    public void setNFCTypeB(boolean nfcTypeB) {
        this.nfcTypeB = nfcTypeB;
    }

    public boolean isExtendedLengthFallbackTriggered() {
        return extendedLengthFallbackTriggered;
    }

    public void setExtendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered) {
        this.extendedLengthFallbackTriggered = extendedLengthFallbackTriggered;
    }

    public List<String> getTagTechnology() {
        return tagTechnology;
    }

    public void setTagTechnology(List<String> tagTechnology) {
        this.tagTechnology = tagTechnology;
    }

    public List<Long> getTagFoundTimestamps() {
        return tagFoundTimestamps;
    }

    public List<Long> getTagLostTimestamps() {
        return tagLostTimestamps;
    }

    public List<NFCAttempt> getAttempts() {
        return attempts;
    }

    public NFCCommunicationStatusCodeCounts getNfcCommunicationStatusCodeCounts() {
        return nfcCommunicationStatusCodeCounts;
    }

    public NFCPerformanceMetrics getNfcPerformanceMetrics() {
        return nfcPerformanceMetrics;
    }

    public void setNfcPerformanceMetrics(NFCPerformanceMetrics nfcPerformanceMetrics) {
        this.nfcPerformanceMetrics = nfcPerformanceMetrics;
    }
}
