package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Status word counts per reader phase, in the order the status words were first seen. The lists
 * are appended to by the logger.
 */
public class NFCCommunicationStatusCodeCounts {
    /**
     * The four lists are final and start empty, so a list taken from a getter is always the one
     * that gets counted into.
     */
    private final List<NFCCommunicationStatusCodeCount> accessControl = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> ldsBuffering = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> verification = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> document = new ArrayList<>();

    /**
     * Each getter hands out the list itself; adding to it or clearing it changes these counts.
     */
    public List<NFCCommunicationStatusCodeCount> getAccessControl() {
        return accessControl;
    }

    public List<NFCCommunicationStatusCodeCount> getLdsBuffering() {
        return ldsBuffering;
    }

    public List<NFCCommunicationStatusCodeCount> getVerification() {
        return verification;
    }

    public List<NFCCommunicationStatusCodeCount> getDocument() {
        return document;
    }
}
