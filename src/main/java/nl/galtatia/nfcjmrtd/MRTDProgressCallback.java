/*
 * Reports each stage of a chip read to whoever started it, each call carrying the ReadIDSession
 * plus that stage's data: the tag, document type, key spec, access-control outcome, data-group
 * sizes and byte counts, and the bytes read. NfcReadFragment is one receiver: the tests hand it to
 * the reader and also call its methods directly to stand for a reader's reports. Failures arrive
 * as a ReaderStatus, not as exceptions.
 */
package nl.galtatia.nfcjmrtd;

import android.nfc.Tag;

import java.security.spec.KeySpec;
import java.util.Map;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Progress of a read started with {@link MRTDManager#readDocument}. Calls come from the reading
 * thread. Sessions of type LIGHT get no raw bytes (null instead).
 */
public interface MRTDProgressCallback {
    void onTagFound(ReadIDSession session, Tag tag);

    void onDocumentStart(ReadIDSession session, DocumentType documentType);

    void onAccessControlStart(ReadIDSession session, KeySpec keySpec);

    void onAccessControlFinished(ReadIDSession session, KeySpec keySpec, AccessControlStatus accessControlStatus, ReaderStatus readerStatus);

    /**
     * dgLengths is keyed by data-group number; com and sod come as untyped objects, alongside
     * their raw bytes.
     */
    void onLDSStart(ReadIDSession session, Map<Integer, Integer> dgLengths, int totalLength, byte[] comBytes, Object com, byte[] sodBytes, Object sod, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus);

    void onDGStart(ReadIDSession session, int dgNumber);

    /**
     * Byte counts for the chunk just read, this group's size and running total, and the whole
     * read, so a receiver can show progress within a group and overall.
     */
    void onDGProgress(ReadIDSession session, int dgNumber, int readInChunk, int dgSize, int alreadyRead, int totalSize);

    void onDGFinished(ReadIDSession session, int dgNumber, byte[] dgBytes, ReaderStatus readerStatus);

    void onLDSFinished(ReadIDSession session, byte[] sodBytes, Map<Integer, byte[]> dgBytes, ReaderStatus readerStatus);

    void onVerificationStart(ReadIDSession session);

    void onVerificationFinished(ReadIDSession session, ReaderStatus readerStatus);

    /**
     * A failed read may still end here: the tests pass null SOD bytes, an empty map and a
     * FAILED_FATAL status.
     */
    void onDocumentFinished(ReadIDSession session, byte[] sodBytes, Map<Integer, byte[]> dgBytes, ReaderStatus readerStatus);
}
