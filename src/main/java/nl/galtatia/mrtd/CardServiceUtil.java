package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.service.DrivingLicenseService;
import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.TerminalAuthenticationInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG2File;

/**
 * Chip file access for {@link MRTDReader}, for ICAO 9303 documents and EU driving licences
 * (ISO/IEC 18013-2/-3: EF.COM 001E, EF.SOd 001D, DGn 000n, read through
 * {@link DrivingLicenseService}).
 */
public class CardServiceUtil {

    /**
     * Wraps the raw card service into a JMRTD service with the configured APDU and block sizes.
     * Response MACs are not checked; data integrity comes from the hash check on EF.SOd.
     */
    public static AbstractMRTDCardService getService(CardService cardService, ReaderConfig config) {
        // eDL files use their own file ids, so the driving licence service handles them; every
        // other document type is treated as ICAO.
        if (config.getDocumentType() == DocumentType.EU_EDL) {
            return new DrivingLicenseService(cardService, config.getMaxTranceiveSize(), config.getMaxBufferBlockSize(), config.isSFIEnabled(), false);
        }
        return new PassportService(cardService, config.getMaxTranceiveSize(), config.getMaxBufferBlockSize(), config.isSFIEnabled(), false);
    }

    public static InterpretedBytes<Object> getCOMFile(DocumentType docType, AbstractMRTDCardService service) throws CardServiceException, IOException {
        if (docType == DocumentType.EU_EDL) {
            byte[] bytes = readFile(service, DrivingLicenseService.EF_COM);
            // The eDL EF.COM has its own format and is parsed with the eDL COMFile, not JMRTD's.
            return new InterpretedBytes<>(bytes, new nl.galtatia.euedl.lds.COMFile(new ByteArrayInputStream(bytes)));
        }
        byte[] bytes = readFile(service, PassportService.EF_COM);
        return new InterpretedBytes<>(bytes, new COMFile(new ByteArrayInputStream(bytes)));
    }

    public static InterpretedBytes<SODFile> getSODFile(DocumentType docType, AbstractMRTDCardService service) throws CardServiceException, IOException {
        byte[] bytes = readFile(service, docType == DocumentType.EU_EDL ? DrivingLicenseService.EF_SOD : PassportService.EF_SOD);
        return new InterpretedBytes<>(bytes, new SODFile(new ByteArrayInputStream(bytes)));
    }

    /** EF.CardAccess, read outside the applet; fails when the chip has none (no PACE). */
    public static InterpretedBytes<CardAccessFile> getCardAccessFile(AbstractMRTDCardService service, ReaderStatus status) throws CardServiceException, IOException {
        // Returns null rather than throwing when stopping, so callers must check for null.
        if (status.shouldStopReading()) {
            return null;
        }
        byte[] bytes = readFile(service, PassportService.EF_CARD_ACCESS);
        return new InterpretedBytes<>(bytes, new CardAccessFile(new ByteArrayInputStream(bytes)));
    }

    /** EF.CardSecurity, read outside the applet after PACE. */
    public static InterpretedBytes<CardSecurityFile> getCardSecurityFile(AbstractMRTDCardService service, ReaderStatus status) throws CardServiceException, IOException {
        if (status.shouldStopReading()) {
            return null;
        }
        byte[] bytes = readFile(service, PassportService.EF_CARD_SECURITY);
        return new InterpretedBytes<>(bytes, new CardSecurityFile(new ByteArrayInputStream(bytes)));
    }

    /** EF.CVCA, at the file id named by the terminal authentication info if it names one. */
    public static InterpretedBytes<CVCAFile> getCVCAFile(AbstractMRTDCardService service, Collection<SecurityInfo> securityInfos) throws CardServiceException, IOException {
        short fid = PassportService.EF_CVCA;
        for (SecurityInfo info : securityInfos) {
            // A file id of 0 or less names no file and leaves the default EF_CVCA; if several
            // infos name one, the last wins.
            if (info instanceof TerminalAuthenticationInfo && ((TerminalAuthenticationInfo) info).getFileId() > 0) {
                fid = (short) ((TerminalAuthenticationInfo) info).getFileId();
            }
        }
        byte[] bytes = readFile(service, fid);
        return new InterpretedBytes<>(bytes, new CVCAFile(fid, new ByteArrayInputStream(bytes)));
    }

    /** Data group numbers with a hash in EF.SOd, ascending. */
    public static List<Integer> getDGList(SODFile sod) {
        // The TreeMap sorts the keys. The result is a new list the caller may change.
        return new ArrayList<>(new TreeMap<>(sod.getDataGroupHashes()).keySet());
    }

    /** Data group numbers listed in EF.COM, ascending. */
    public static List<Integer> getDGList(DocumentType docType, Object com) {
        List<Integer> dgs = new ArrayList<>();
        if (docType == DocumentType.EU_EDL) {
            dgs.addAll(((nl.galtatia.euedl.lds.COMFile) com).getDataGroupNumbers());
        } else {
            for (int tag : ((COMFile) com).getTagList()) {
                // EF.COM holds tags, so each one is turned into a data group number before
                // sorting.
                dgs.add(LDSFileUtil.lookupDataGroupNumberByTag(tag));
            }
        }
        Collections.sort(dgs);
        return dgs;
    }

    /** The data groups whose file id is allowed; a null list allows all. */
    public static List<Integer> getOnlyAllowedDGs(DocumentType docType, List<Integer> dgs, List<Short> allowedFIDs) {
        List<Integer> allowed = new ArrayList<>();
        for (Integer dg : dgs) {
            // An empty list allows nothing, unlike null.
            if (allowedFIDs == null || allowedFIDs.contains(lookupFIDByDataGroupNumber(docType, dg))) {
                allowed.add(dg);
            }
        }
        return allowed;
    }

    /** The data groups readable without terminal authentication, as a new mutable list. */
    public static List<Integer> getUnprotectedDataGroupNumbers(DocumentType docType, List<Integer> dgs) {
        return filterProtected(docType, dgs, false);
    }

    /**
     * The data groups that need terminal authentication: fingerprints and iris (ICAO DG3 and DG4,
     * eDL DG7 and DG8).
     */
    public static List<Integer> getProtectedDataGroupNumbers(DocumentType docType, List<Integer> dgs) {
        return filterProtected(docType, dgs, true);
    }

    private static List<Integer> filterProtected(DocumentType docType, List<Integer> dgs, boolean isProtected) {
        List<Integer> result = new ArrayList<>();
        for (int dg : dgs) {
            // Every number outside the protected pair, unknown ones included, counts as
            // unprotected.
            if ((docType == DocumentType.EU_EDL ? dg == 7 || dg == 8 : dg == 3 || dg == 4) == isProtected) {
                result.add(dg);
            }
        }
        return result;
    }

    /** ICAO DG n lives in file 0x0100 + n, eDL DG n in file n. */
    public static short lookupFIDByDataGroupNumber(DocumentType docType, int dgNumber) {
        // For example, ICAO DG2 gives 0x0102 and eDL DG2 gives 0x0002.
        return docType == DocumentType.EU_EDL ? (short) dgNumber : LDSFileUtil.lookupFIDByDataGroupNumber(dgNumber);
    }

    /**
     * Opens a file for reading; the first bytes are read to learn its length. Null when the
     * reader is stopping.
     */
    public static CardFileInputStream getInputStream(AbstractMRTDCardService service, short fid, int blockSize, ReaderStatus status) throws CardServiceException {
        if (status.shouldStopReading()) {
            return null;
        }
        return service.getInputStream(fid, blockSize);
    }

    public static Map<Integer, Integer> getDataGroupLengths(Map<Integer, CardFileInputStream> streams) {
        Map<Integer, Integer> lengths = new TreeMap<>();
        for (Map.Entry<Integer, CardFileInputStream> entry : streams.entrySet()) {
            // getLength is available right after opening, because opening reads the first bytes.
            lengths.put(entry.getKey(), entry.getValue().getLength());
        }
        return lengths;
    }

    public static int getLDSLength(Map<Integer, Integer> dgLengths) {
        int total = 0;
        for (int length : dgLengths.values()) {
            // Sum of the file lengths; an empty map gives 0.
            total += length;
        }
        return total;
    }

    /**
     * Progress is reported for the image data groups (ICAO DG2-7, eDL DG4-8), the only ones large
     * enough to need it.
     */
    public static boolean shouldReportProgress(DocumentType docType, int dgNumber) {
        return docType == DocumentType.EU_EDL ? dgNumber >= 4 && dgNumber <= 8 : dgNumber >= 2 && dgNumber <= 7;
    }

    /**
     * Parses a data group: ICAO ones with JMRTD, eDL DG1, DG5, DG11 and DG12 with the eDL parsers
     * and eDL DG6 as an ICAO portrait file (both tag 0x75). Data groups without a parser give
     * null; their raw bytes are still kept and hash-checked.
     */
    public static Object interpretDataGroup(DocumentType docType, int dgNumber, byte[] bytes) throws IOException {
        if (docType == DocumentType.EU_EDL) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            switch (dgNumber) {
                case 1: return new DG1File(in);
                case 5: return new DG5File(in);
                // eDL DG6 has the same portrait structure as ICAO DG2, so JMRTD's DG2File parses
                // it.
                case 6: return new DG2File(in);
                case 11: return new DG11File(in);
                case 12: return new DG12File(in);
                default: return null;
            }
        }
        // Checked before getLDSFile, so these numbers never reach the generic parser.
        if (dgNumber >= 8 && dgNumber <= 10 || dgNumber == 13 || dgNumber == 16) {
            return null;
        }
        return LDSFileUtil.getLDSFile(lookupFIDByDataGroupNumber(docType, dgNumber), new ByteArrayInputStream(bytes));
    }

    /** Reads the stream to its end; an empty result when the reader is stopping. */
    public static byte[] readBytes(InputStream in, ReaderStatus status) throws IOException {
        // While stopping, the result is an empty array, so the bytes alone cannot tell a stopped
        // read from an empty file.
        return status.shouldStopReading() ? new byte[0] : readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Loops until -1; a read of 0 bytes simply loops again.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static byte[] readFile(AbstractMRTDCardService service, short fid) throws CardServiceException, IOException {
        // The stream is closed even when a read fails. These files use the default block size, not
        // the configured one.
        try (CardFileInputStream in = service.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)) {
            return readAll(in);
        }
    }
}
