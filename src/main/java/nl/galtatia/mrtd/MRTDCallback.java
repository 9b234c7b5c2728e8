/*
 * Listener for a read run, from the detected document type through access control, the LDS and
 * each data group, to verification and the final result. Each of the five finishing events, and
 * onLDSStart, carries an ExtendedReaderStatus with the statistics of the step just ended.
 */
package nl.galtatia.mrtd;

import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Events of one {@link MRTDReader#read} run, in the order they occur.
 */
public interface MRTDCallback {
    void onDocumentStart(DocumentType documentType);

    void onAccessControlStart(AccessControlType accessControlType, KeySpec keySpec);

    void onAccessControlFinished(AccessControlType accessControlType, KeySpec keySpec, AccessControlStatus accessControlStatus, ExtendedReaderStatus readerStatus);

    /**
     * EF.COM and EF.SOd come both raw and parsed; the parsed forms are typed Object because the
     * ICAO and driving licence families use different file classes.
     */
    void onLDSStart(List<Integer> dgList, Map<Integer, Integer> dgLengths, int ldsLength, byte[] comBytes, Object com, byte[] sodBytes, Object sod, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus, ExtendedReaderStatus readerStatus);

    void onDGStart(int dgNumber);

    void onDGProgress(int dgNumber, int readInChunk, int dgSize, int alreadyRead, int ldsSize);

    void onDGFinished(int dgNumber, Object dg, byte[] dgBytes, ExtendedReaderStatus readerStatus);

    void onLDSFinished(Map<Integer, InterpretedBytes<Object>> dataGroups, ExtendedReaderStatus readerStatus);

    void onVerificationStart();

    void onVerificationFinished(VerificationStatus verificationStatus, ExtendedReaderStatus readerStatus);

    void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus, ExtendedReaderStatus readerStatus);
}
