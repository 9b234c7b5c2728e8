package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * What one chip read produced: the document type, the access control and verification
 * outcomes, the raw files read (by file identifier) and the security features found.
 */
public class NFCSession implements Serializable {
    private DocumentType documentType;
    private AccessControlStatus accessControlStatus;
    private VerificationStatus verificationStatus;
    private Map<Short, NFCFile> data;
    private Set<String> features;
    private final Set<Short> failedFids = new HashSet<>();

    /**
     * this(null) leaves data and features null; the reset that follows gives them empty
     * collections, which every other method relies on.
     */
    public NFCSession() {
        this(null);
        resetNFCSessionData();
    }

    /**
     * Copies the read data of the given session; with null, the data stays unset until
     * {@link #resetNFCSessionData()}.
     */
    protected NFCSession(NFCSession copyFrom) {
        if (copyFrom != null) {
            documentType = copyFrom.documentType;
            accessControlStatus = copyFrom.accessControlStatus;
            verificationStatus = copyFrom.verificationStatus;
            // New collections, so adding or removing files in one session leaves the other alone.
            // The NFCFile objects and their bytes are shared, and failedFids is not copied.
            data = new TreeMap<>(copyFrom.data);
            features = new LinkedHashSet<>(copyFrom.features);
        }
    }

    protected NFCSession copy() {
        return new NFCSession(this);
    }

    /**
     * Forgets everything read so far.
     */
    public void resetNFCSessionData() {
        documentType = null;
        accessControlStatus = null;
        verificationStatus = null;
        data = new TreeMap<>();
        features = new LinkedHashSet<>();
        failedFids.clear();
    }

    /**
     * A new read starts: the results of an earlier read of this session are dropped.
     */
    public void onDocumentStart(DocumentType documentType) {
        // Reset comes first, since it sets documentType back to null.
        resetNFCSessionData();
        this.documentType = documentType;
    }

    /**
     * Access control did not let the read go on, so no file read in it is kept.
     */
    public void onBACFailed() {
        // Only the files go; features, statuses and failed identifiers stay.
        data.clear();
    }

    public void onFeaturesDiscovered(boolean aa, boolean bac, boolean eDLBac, boolean eacCa, boolean pace) {
        // Cleared first, so a second discovery replaces the names instead of adding to them. The
        // set keeps the order AA, BAC, BAP, EACCA, PACE.
        features.clear();
        if (aa) features.add("AA");
        if (bac) features.add("BAC");
        if (eDLBac) features.add("BAP");
        if (eacCa) features.add("EACCA");
        if (pace) features.add("PACE");
    }

    public void onSODFinished(byte[] sod, byte[] com) {
        // Both go through putFile, so a null SOD or COM is skipped.
        putFile(0x011D, sod);
        putFile(0x011E, com);
    }

    /**
     * A data group that failed to read is not kept, not even partly.
     */
    public void onDGFailed(int dgNumber) {
        // The group is marked as well as removed, so putFile ignores any later content for it
        // until the next reset.
        failedFids.add(dgFid(dgNumber));
        data.remove(dgFid(dgNumber));
    }

    public void onDGFinished(int dgNumber, byte[] content) {
        putFile(dgFid(dgNumber), content);
    }

    /**
     * Data group n has file identifier 0x0100 + n (ICAO 9303), the identifiers the reader reads
     * both document types with; EF.SOD is 0x011D and EF.COM 0x011E.
     */
    private static short dgFid(int dgNumber) {
        // For example, DG1 gives 0x0101 and DG14 gives 0x010E.
        return (short) (0x0100 + dgNumber);
    }

    private void putFile(int fid, byte[] content) {
        // Null content is skipped and leaves any earlier file for the identifier in place;
        // otherwise the new file replaces the old one.
        if (content != null && !failedFids.contains((short) fid)) {
            data.put((short) fid, new NFCFile((short) fid, content));
        }
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public AccessControlStatus getAccessControlStatus() {
        return accessControlStatus;
    }

    public void setAccessControlStatus(AccessControlStatus accessControlStatus) {
        this.accessControlStatus = accessControlStatus;
    }

    public VerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(VerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    /**
     * The files read, in order of file identifier.
     */
    public Iterable<NFCFile> getData() {
        // A live view of the map, so files added later show in it. Every identifier used here is
        // positive as a short, so the signed Short order matches hex order.
        return data.values();
    }

    /**
     * The live set, in the order the names were added.
     */
    public Iterable<String> getFeatures() {
        return features;
    }
}
