/*
 * Keeps one list of status-code counts per reader phase. Each list is final and created empty, so
 * no getter returns null and callers add entries straight into the returned list.
 */
package nl.galtatia.logging.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Run-length encoded status words per reader phase.
 */
public class NFCCommunicationStatusCodeCounts {
    /**
     * Entries keep the order in which they were added. A repeat of the last code raises that
     * entry's count, while the same code after a different one starts a new entry; for example A,
     * A, B, A gives A×2, B×1, A×1.
     */
    private final List<NFCCommunicationStatusCodeCount> accessControl = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> document = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> ldsBuffering = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> verification = new ArrayList<>();

    public List<NFCCommunicationStatusCodeCount> getAccessControl() { return accessControl; }
    public List<NFCCommunicationStatusCodeCount> getDocument() { return document; }
    public List<NFCCommunicationStatusCodeCount> getLdsBuffering() { return ldsBuffering; }
    public List<NFCCommunicationStatusCodeCount> getVerification() { return verification; }
}
