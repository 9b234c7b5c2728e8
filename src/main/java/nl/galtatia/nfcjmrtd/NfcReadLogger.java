/*
 * Records what happens during an NFC document read in two places at once: the ReadIDSession model
 * and a RemoteLogger message that sendLog ships. The caller drives it phase by phase.
 * logRequestStart comes first, then logDeviceInfo and logTag once a tag is found, then access
 * control, LDS buffering and verification, and finally logDocumentResult or logFailedRead. Session
 * sub-objects such as DeviceInfo, NFC, Lib and Chip are created lazily on first use and reused
 * afterwards, so later calls update the same instances. Metadata DB and enum-mapping helpers turn
 * library types into the logging model's types.
 */
package nl.galtatia.nfcjmrtd;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.docmetadata.AccessControlLimitationType;
import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.docmetadata.ReadLocationInfo;
import nl.galtatia.docmetadata.SupportType;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.logging.ImageType;
import nl.galtatia.logging.NFCReaderPhase;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.mrtd.ExtendedReaderStatus;
import nl.galtatia.mrtd.ReaderConfig;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VIZOCRSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.nfclocation.DocumentInfo2;
import nl.galtatia.nfcjmrtd.utils.NfcSessionStore;
import nl.galtatia.nfcjmrtd.utils.Stopwatch;

import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;

public class NfcReadLogger {

    /**
     * Local java.util.logging logger for warnings that stay on the device; anything meant for the
     * remote log goes through remoteLogger instead.
     */
    private static final Logger LOG = Logger.getLogger("nl.galtatia");

    private final RemoteLogger remoteLogger;
    private final MetadataLoader metadataProvider;
    /**
     * Session model that is filled in alongside the remote log. Several methods create its child
     * objects on demand and store them back into it.
     */
    private final ReadIDSession session;
    private final RequestConfigMapper converter;

    /**
     * Builds the real collaborators from the Android context; the package-private constructor
     * below accepts them directly so they can be replaced.
     */
    public NfcReadLogger(Context context, ReadIDSession session) {
        this(
                session,
                RemoteLogger.create(context, session),
                new MetadataLoader(context),
                new RequestConfigMapper()
        );
    }

    public void logThrowable(Level level, Throwable throwable) {
        remoteLogger.log(level, throwable);
    }

    public void logRequestStart(MRTDReadRequest request, String libCoreVersion, String libNfcVersion) {
        // No IsoDep exists yet at request start, so only the DeviceInfo without tag-specific
        // fields is recorded; logDeviceInfo can be called again later with the tag.
        logDeviceInfo(null);
        logLibrary(request, libCoreVersion, libNfcVersion);
    }

    public void sendLog() {
        remoteLogger.send();
    }

    NfcReadLogger(
            ReadIDSession session,
            RemoteLogger remoteLogger,
            MetadataLoader metadataProvider,
            RequestConfigMapper converter
    ) {
        this.remoteLogger = remoteLogger;
        this.metadataProvider = metadataProvider;
        this.session = session;
        this.converter = converter;
    }

    /**
     * Ensures the session holds a DeviceInfo, creating one if absent. When a tag is given it adds
     * the extended-length APDU flag and the maximum transceive length, then logs the object.
     * Calling it twice updates the same instance rather than replacing it.
     */
    public void logDeviceInfo(IsoDep tagIsoDep) {
        DeviceInfo deviceInfo = session.getDeviceInfo();
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            session.setDeviceInfo(deviceInfo);
        }

        if (tagIsoDep != null) {
            deviceInfo.setExtendedLengthApduSupported(tagIsoDep.isExtendedLengthApduSupported());
            deviceInfo.setMaxTransceiveLength(tagIsoDep.getMaxTransceiveLength());
        }

        remoteLogger.log(deviceInfo);
    }

    public void logTagFound() {
        remoteLogger.logTagFound();
    }

    /**
     * Derives chip types from the tag's technology class names and writes them to the session NFC,
     * the session Chip, the remote NFC entry and the remote init chip. If the tech list is null or
     * empty, nothing is recorded.
     */
    public void logTag(Tag tag) {
        String[] technologyNames = tag.getTechList();
        if (technologyNames != null && technologyNames.length > 0) {
            // Sorting the array also fixes the order of the technology list stored below, so the
            // same tag always produces the same list.
            Arrays.sort(technologyNames);
            // TreeSet removes duplicates, for example when two names reduce to Unknown, and keeps
            // chip types in the enum's natural order for the array built in toLogChipTypes.
            Set<ChipType> chipTypes = new TreeSet<>();
            for (String technologyName : technologyNames) {
                if (technologyName != null && !technologyName.isEmpty()) {
                    try {
                        // Keeps the simple class name after the last dot. For example,
                        // "android.nfc.tech.IsoDep" becomes "IsoDep", which maps to
                        // ChipType.IsoDep. A name with no dot is used whole because lastIndexOf
                        // returns -1, which makes the start index 0.
                        chipTypes.add(ChipType.valueOf(technologyName.substring(technologyName.lastIndexOf(".") + 1)));
                    } catch (IllegalArgumentException e) {
                        // A name with no matching enum constant is still counted as Unknown rather
                        // than dropped.
                        chipTypes.add(ChipType.Unknown);
                    }
                }
            }

            List<String> technologyList = new ArrayList<>();
            Collections.addAll(technologyList, technologyNames);

            NFC nfc = session.getNFC();
            if (nfc == null) {
                nfc = new NFC();
                session.setNFC(nfc);
            }
            // The attempt count comes from NfcSessionStore for this session, so it reflects
            // earlier attempts and not just this call.
            nfc.setReadAttempts(NfcSessionStore.getAttemptCount(session));
            nfc.setTagTechnology(technologyList);
            nfc.setNFCTypeA(chipTypes.contains(ChipType.NfcA));
            nfc.setNFCTypeB(chipTypes.contains(ChipType.NfcB));

            nl.galtatia.mrtd.model.Chip chip = getOrCreateChip();
            chip.setChipTypes(chipTypes);

            // Reuses the NFC entry already on the log message if there is one; otherwise a fresh
            // entry is filled in and handed to the logger.
            nl.galtatia.logging.data.NFC logNfc = remoteLogger.getLogMessage().getNFC();
            if (logNfc == null) {
                logNfc = new nl.galtatia.logging.data.NFC();
            }
            logNfc.setReadAttempts(NfcSessionStore.getAttemptCount(session));
            logNfc.setTagTechnology(technologyList.toArray(new String[0]));
            logNfc.setNFCTypeA(chipTypes.contains(ChipType.NfcA));
            logNfc.setNFCTypeB(chipTypes.contains(ChipType.NfcB));
            remoteLogger.log(logNfc);

            Chip initChip = remoteLogger.getInitChip();
            initChip.setChipTypes(toLogChipTypes(chipTypes));
            remoteLogger.log(initChip);
        }
    }

    /**
     * Copies the set in its iteration order into an array of exactly its size, converting each
     * element with toLogChipType.
     */
    private nl.galtatia.logging.data.ChipType[] toLogChipTypes(Set<ChipType> chipTypes) {
        nl.galtatia.logging.data.ChipType[] array = new nl.galtatia.logging.data.ChipType[chipTypes.size()];
        int i = 0;
        for (ChipType type : chipTypes) {
            array[i++] = toLogChipType(type);
        }
        return array;
    }

    /**
     * Maps each library chip type to the logging enum by name. Unknown and any constant not listed
     * here fall through to UNKNOWN.
     */
    private nl.galtatia.logging.data.ChipType toLogChipType(ChipType chipType) {
        switch (chipType) {
            case MifareUltralight:
                return nl.galtatia.logging.data.ChipType.MIFARE_ULTRA_LIGHT;
            case MifareClassic:
                return nl.galtatia.logging.data.ChipType.MIFARE_CLASSIC;
            case NfcBarcode:
                return nl.galtatia.logging.data.ChipType.NFC_BARCODE;
            case NdefFormatable:
                return nl.galtatia.logging.data.ChipType.NDEF_FORMATABLE;
            case Ndef:
                return nl.galtatia.logging.data.ChipType.NDEF;
            case NfcV:
                return nl.galtatia.logging.data.ChipType.NFC_V;
            case NfcF:
                return nl.galtatia.logging.data.ChipType.NFC_F;
            case NfcB:
                return nl.galtatia.logging.data.ChipType.NFC_B;
            case NfcA:
                return nl.galtatia.logging.data.ChipType.NFC_A;
            case IsoDep:
                return nl.galtatia.logging.data.ChipType.ISO_DEP;
            case Unknown:
            default:
                return nl.galtatia.logging.data.ChipType.UNKNOWN;
        }
    }

    /**
     * Lazily creates the session Chip. Both logTag and logReadResult go through this helper, so
     * they write to the same object in either order.
     */
    private nl.galtatia.mrtd.model.Chip getOrCreateChip() {
        nl.galtatia.mrtd.model.Chip chip = session.getChip();
        if (chip == null) {
            chip = new nl.galtatia.mrtd.model.Chip();
            session.setChip(chip);
        }
        return chip;
    }

    /**
     * Stores the core and NFC library versions on the session Lib. When a request is present, it
     * also converts the request into a fresh MRTDConfiguration and logs the attempt with the
     * current wall-clock time, plus the access-control and extended-length preferences. With a
     * null request, only the versions are logged.
     */
    public void logLibrary(MRTDReadRequest request, String libCoreVersion, String libNfcVersion) {
        Lib lib = session.getLib();
        if (lib == null) {
            lib = new Lib();
            session.setLib(lib);
        }
        lib.setCoreVersion(libCoreVersion);
        lib.setNFCVersion(libNfcVersion);
        if (request != null) {
            MRTDConfiguration mrtdConfiguration = converter.applyRequest(request, new MRTDConfiguration());
            lib.setMRTDConfiguration(mrtdConfiguration);
            remoteLogger.logNFCAttempt(mrtdConfiguration.getAccessControlPriority(), mrtdConfiguration.getExtendedLengthAPDUEnabled(), System.currentTimeMillis());
            remoteLogger.log(converter.toAccessControlPreference(request.getAccessControlOption()));
            remoteLogger.log(converter.toExtendedLengthAPDUPreference(request.getExtendedLengthAPDUPreference()));
        }
        remoteLogger.log(lib);
    }

    public void logAccessControl(AccessControlStatus accessControlStatus,
                                 ExtendedReaderStatus extendedReaderStatus) {
        remoteLogger.log(accessControlStatus);
        logReaderStatus(NFCReaderPhase.ACCESS_CONTROL, extendedReaderStatus);
    }

    /**
     * The COM object can be either the ICAO or the driving-licence variant, and any other type is
     * skipped for COM. The SOD is cast and logged on every call together with its raw bytes.
     */
    public void logDataGroupFiles(Object comObject, Object sodFile, byte[] sodBytes) {
        if (comObject instanceof COMFile) {
            remoteLogger.log((COMFile) comObject);
        } else if (comObject instanceof nl.galtatia.euedl.lds.COMFile) {
            remoteLogger.log((nl.galtatia.euedl.lds.COMFile) comObject);
        }
        remoteLogger.log((SODFile) sodFile, sodBytes);
    }

    /**
     * Checks the status-word history for an extended-length fallback before logging the LDS phase
     * counters and then each buffered data group.
     */
    public void logLdsBuffering(
            ReaderConfig readerConfig,
            Map<Integer, Object> dataGroups,
            Map<Integer, byte[]> dataGroupBytes,
            ExtendedReaderStatus extendedReaderStatus
    ) {
        List<ExtendedReaderStatus.StatusWordCountEntry> statusWordCounts = extendedReaderStatus.getStatusWordCounts();
        remoteLogger.logNFCextendedLengthFallbackTriggered(isExtendedLengthFallbackTriggered(readerConfig, statusWordCounts));

        logReaderStatus(NFCReaderPhase.LDS_BUFFERING, extendedReaderStatus);
        logDataGroups(dataGroups, dataGroupBytes);
    }

    public void logVerification(VerificationStatus verificationStatus,
                                 ExtendedReaderStatus extendedReaderStatus) {
        remoteLogger.log(verificationStatus);
        logReaderStatus(NFCReaderPhase.VERIFICATION, extendedReaderStatus);
    }

    /**
     * A failed read has no ExtendedReaderStatus, so it is recorded with FAILED_FATAL and skips the
     * phase counters and document-version lookup that logDocumentResult performs.
     */
    public void logFailedRead(
            MRTDReadRequest request,
            Stopwatch.TimeMark firstAttemptTimeMark,
            Stopwatch.TimeMark readStartTimeMark
    ) {
        logReadResult(request, ReaderStatus.FAILED_FATAL, firstAttemptTimeMark, readStartTimeMark);
    }

    public void logDocumentResult(
            MRTDReadRequest request,
            ExtendedReaderStatus extendedReaderStatus,
            Stopwatch.TimeMark firstAttemptTimeMark,
            Stopwatch.TimeMark readStartTimeMark
    ) {
        // The read result is logged first, then the DOCUMENT phase counters. Tag loss is flagged
        // only for FAILED_FATAL. The document version is looked up last, and that lookup only
        // proceeds when the session already holds document content.
        logReadResult(request, extendedReaderStatus.getReaderStatus(), firstAttemptTimeMark, readStartTimeMark);
        logReaderStatus(NFCReaderPhase.DOCUMENT, extendedReaderStatus);
        if (ReaderStatus.FAILED_FATAL.equals(extendedReaderStatus.getReaderStatus())) {
            remoteLogger.logTagLost();
        }
        logDocumentVersion(request);
    }

    /**
     * Logs one phase's APDU count, byte totals, duration, max APDU sizes and reader status as a
     * string, followed by one entry per distinct status word with its count.
     */
    private void logReaderStatus(NFCReaderPhase readerPhase, ExtendedReaderStatus extendedReaderStatus) {
        remoteLogger.log(
                readerPhase,
                extendedReaderStatus.getAPDUEventCount(),
                (int) extendedReaderStatus.getBytesReceived(),
                (int) extendedReaderStatus.getBytesSent(),
                (int) extendedReaderStatus.getDuration(),
                extendedReaderStatus.getMaxCommandAPDUSize(),
                extendedReaderStatus.getMaxResponseAPDUSize(),
                extendedReaderStatus.getReaderStatus().toString()
        );
        for (ExtendedReaderStatus.StatusWordCountEntry entry : extendedReaderStatus.getStatusWordCounts()) {
            // Status words are signed shorts, so masking widens them without sign extension. For
            // example, (short) 0x9000 is -28672, and -28672 & 0xffff is 36864, which is 0x9000.
            remoteLogger.logNFCCommunicationStatusCode(readerPhase, entry.getStatusWord() & 0xffff, entry.getCount());
        }
    }

    /**
     * Committable sessions already carry document metadata on the request, so they bypass the
     * local metadata DB. Other sessions need a document type and look up the version in the
     * decrypted DB using fields from the read document content.
     */
    private void logDocumentVersion(MRTDReadRequest request) {
        if (session.getDocumentContent() == null) {
            return;
        }
        if (session instanceof Committable) {
            logDocumentMetaData(request.getDocumentMetadata());
        } else {
            DocumentType documentType = request.getDocumentType();
            if (documentType == null) {
                return;
            }
            try {
                // Decryption and I/O failures are reported both locally and remotely. Any other
                // exception, such as a failed cast in findDocumentVersion, is caught by the last
                // branch and only logged locally, so the read result is not affected.
                MetadataDB metadataDB = metadataProvider.loadMetadata();
                DocumentVersion documentVersion = findDocumentVersion(metadataDB, documentType, session.getDocumentContent());
                if (documentVersion != null) {
                    logDocumentMetaData(new DocumentInfo2(DocumentMetadata.Source.CLIENT, metadataDB.getCreationTimeStamp(), documentVersion));
                }
            } catch (GeneralSecurityException e) {
                LOG.log(Level.WARNING, "Could not decrypt metadata DB", e);
                remoteLogger.log(Level.WARNING, "Could not decrypt metadata DB", e);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Could not open metadata DB", e);
                remoteLogger.log(Level.WARNING, "Could not open metadata DB", e);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unexpected exception while trying to log document-version", e);
            }
        }
    }

    /**
     * Logs the metadata source and creation timestamp, then chip support, read location,
     * access-control limitation and fallback support taken from the document version. A null
     * documentInfo logs nothing.
     */
    public void logDocumentMetaData(DocumentInfo2 documentInfo) {
        if (documentInfo == null) {
            return;
        }
        remoteLogger.logDocumentMetaDataSource(documentInfo.getSource());
        remoteLogger.logDocumentMetaDataCreationTimestamp(documentInfo.getTimestamp());
        DocumentVersion version = documentInfo.getVersion();
        SupportType chipSupport = version.getChipSupport();
        remoteLogger.log(toLogChipSupport(chipSupport));
        ReadLocationInfo readLocationInfo = version.getReadLocation();
        remoteLogger.log(toLogReadLocation(readLocationInfo));
        // The Android-specific limitation takes precedence; the general one is used only when no
        // Android value is set.
        AccessControlLimitationType accessControlLimitation = version.getAccessControlLimitationAndroid();
        if (accessControlLimitation == null) {
            accessControlLimitation = version.getAccessControlLimitation();
        }
        remoteLogger.log(toLogAccessControlLimitation(accessControlLimitation));
        remoteLogger.logextendedLengthAPDUFallbackSupport(version.isExtendedLengthAPDUFallbackSupported());
    }

    /**
     * Casts the content to the subtype that matches documentType. ICAO documents are looked up by
     * document code, country, birth date and expiry date. EU driving licences are looked up by the
     * fixed code "D1", the country and a version number derived from the SAI string. Other types
     * return null after a warning.
     */
    private DocumentVersion findDocumentVersion(MetadataDB metadataDB, DocumentType documentType, DocumentContent documentContent) {
        String dob = documentContent.getDateOfBirth();
        String doe = documentContent.getDateOfExpiry();
        String issuingCountry = documentContent.getIssuingCountry();
        switch (documentType) {
            case ICAO_MRTD:
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent)documentContent;
                return metadataDB.getDocumentVersion(icaoDocumentContent.getDocumentCode(), issuingCountry, dob, doe);
            case EU_EDL:
                EDLDocumentContent edlDocumentContent = (EDLDocumentContent)documentContent;
                return metadataDB.getDocumentVersion(
                        "D1",
                        issuingCountry,
                        getEdlDocumentVersion(edlDocumentContent)
                );
            default:
                LOG.warning("Unsupported document-type " + documentType);
        }
        return null;
    }

    /**
     * Matching is case-insensitive on the prefixes listed. For example, "d1nld2..." becomes
     * "D1NLD2..." and gives 2. A null SAI, any "…NLD1" prefix or an unmatched string gives 1.
     */
    private int getEdlDocumentVersion(EDLDocumentContent documentContent) {
        String sai = documentContent.getSAIString();
        if (sai == null) {
            return 1;
        }
        sai = sai.toUpperCase();
        if (sai.startsWith("NLD1") || sai.startsWith("1NLD1") || sai.startsWith("D1NLD1")) {
            return 1;
        }
        if (sai.startsWith("NLD2") || sai.startsWith("1NLD2") || sai.startsWith("D1NLD2")) {
            return 2;
        }
        return 1;
    }

    /**
     * Treats a read as successful only when the status is READING. The extended-length flag is
     * only ever set to true, on both the init chip and the session chip, and is never cleared
     * here.
     */
    private void logReadResult(
            MRTDReadRequest request,
            ReaderStatus readerStatus,
            Stopwatch.TimeMark firstAttemptTimeMark,
            Stopwatch.TimeMark readStartTimeMark
    ) {
        boolean isReadSuccess = readerStatus == ReaderStatus.READING;
        boolean extendedLengthAPDUSupported = isReadSuccess && request.isExtendedLengthAPDUEnabled();
        if (extendedLengthAPDUSupported) {
            remoteLogger.getInitChip().setExtendedLengthAPDUSupported(true);
        }
        remoteLogger.logChipRead(isReadSuccess);
        // Both timings need the read-start mark. Find time is the span from the first attempt to
        // read start. Read time, from read start to now, is logged only on success.
        if (readStartTimeMark != null) {
            remoteLogger.logNFCFindTime(readStartTimeMark.elapsedSince(firstAttemptTimeMark));
            if (isReadSuccess) {
                remoteLogger.logNFCReadTime(Stopwatch.markNow().elapsedSince(readStartTimeMark));
            }
        }

        nl.galtatia.mrtd.model.Chip chip = getOrCreateChip();
        chip.setChipRead(isReadSuccess);
        if (extendedLengthAPDUSupported) {
            chip.setExtendedLengthAPDUSupported(true);
        }
    }

    private NFCChipSupport toLogChipSupport(SupportType chipSupport) {
        if (chipSupport == null) {
            return null;
        }
        switch (chipSupport) {
            case UNKNOWN:
                return NFCChipSupport.UNKNOWN;
            case SUPPORTED:
                return NFCChipSupport.SUPPORTED;
            case UNSUPPORTED:
                return NFCChipSupport.UNSUPPORTED;
            case NO_CHIP:
                return NFCChipSupport.NO_NFC_CHIP;
            default:
                LOG.warning("Unsupported support type " + chipSupport);
                return null;
        }
    }

    private NFCReadLocation toLogReadLocation(ReadLocationInfo readLocationInfo) {
        if (readLocationInfo == null) {
            return null;
        }
        switch (readLocationInfo) {
            case PASSPORT_FRONT_LOW:
                return NFCReadLocation.PASSPORT_FRONT_LOW;
            case PASSPORT_FRONT_MIDDLE:
                return NFCReadLocation.PASSPORT_FRONT_MIDDLE;
            case PASSPORT_INNER_BACK_MIDDLE:
                return NFCReadLocation.PASSPORT_INNER_BACK_MIDDLE;
            case ID_MIDDLE:
                return NFCReadLocation.ID_MIDDLE;
            case DL_MIDDLE:
                return NFCReadLocation.DL_MIDDLE;
            default:
                LOG.warning("Unsupported read location info " + readLocationInfo);
                return null;
        }
    }

    private AccessControlLimitation toLogAccessControlLimitation(AccessControlLimitationType accessControlLimitationType) {
        if (accessControlLimitationType == null) {
            return null;
        }
        switch (accessControlLimitationType) {
            case UNKNOWN:
                return AccessControlLimitation.UNKNOWN;
            case NONE:
                return AccessControlLimitation.NONE;
            case NO_BAC:
                return AccessControlLimitation.NO_BAC;
            case NO_PACE:
                return AccessControlLimitation.NO_PACE;
            default:
                LOG.warning("Unsupported access control limitation type " + accessControlLimitationType);
                return null;
        }
    }

    // A success status word seen after a wrong-length style status word, with a buffer block
    // size above 256, means the reader fell back from extended-length APDUs.
    private boolean isExtendedLengthFallbackTriggered(ReaderConfig readerConfig, List<ExtendedReaderStatus.StatusWordCountEntry> statusWordCounts) {
        // The flag is sticky across entries, so list order matters. With max buffer block size
        // 512, [0x6700, 0x9000] returns true, while [0x9000, 0x6700] returns false because the
        // 0x9000 is seen before the flag is set. 0x9000 & 0x6700 is 0, so a success word never
        // sets the flag itself.
        boolean isFallbackError = false;
        for (ExtendedReaderStatus.StatusWordCountEntry statusWordCount : statusWordCounts) {
            short statusWord = statusWordCount.getStatusWord();
            if ((statusWord & 0x6700) == 0x6700) {
                isFallbackError = true;
            }
            if (statusWord == (short) 0x9000 && isFallbackError) {
                // Returns at the first qualifying success word; with a block size of 256 or less,
                // the result is false.
                return readerConfig.getMaxBufferBlockSize() > 256;
            }
        }
        return false;
    }

    /**
     * Dispatches each buffered group by its runtime type. The specific DG1, DG11 and DG12 checks
     * come before the generic DataGroup branch, because jmrtd's DG1File and DG11File are DataGroup
     * subclasses and would otherwise be logged through the raw-bytes path.
     */
    private void logDataGroups(Map<Integer, Object> dataGroups, Map<Integer, byte[]> dataGroupContents) {
        for (Map.Entry<Integer, Object> dataGroupEntry : dataGroups.entrySet()) {
            Integer dgNum = dataGroupEntry.getKey();
            Object dataGroupObj = dataGroupEntry.getValue();
            if (dataGroupObj instanceof DG1File) {
                logDg1((DG1File) dataGroupObj, session.getOCRSession(), session.getVIZImages());
            } else if (dataGroupObj instanceof DG11File) {
                // DG11 is logged together with the DG1 stored under key 1, which is null when DG1
                // was not buffered.
                DG1File dg1 = (DG1File) dataGroups.get(1);
                remoteLogger.log((DG11File) dataGroupObj, dg1);
            } else if (dataGroupObj instanceof DG12File) {
                // The DG12 entry is paired with the MRZ from the OCR session, or null when no OCR
                // session exists.
                String mrz = null;
                if (session.getOCRSession() != null) {
                    mrz = session.getOCRSession().getMRZ();
                }
                remoteLogger.log((DG12File) dataGroupObj, mrz);
            } else if (dataGroupObj instanceof DataGroup) {
                // Generic data groups and driving-licence files are logged with their raw bytes
                // under the same group number. A missing entry in the bytes map gives null.
                remoteLogger.log((DataGroup) dataGroupObj, dataGroupContents.get(dgNum));
            } else if (dataGroupObj instanceof DrivingLicenseFile) {
                remoteLogger.log((DrivingLicenseFile) dataGroupObj, dataGroupContents.get(dgNum));
            } else {
                LOG.log(Level.WARNING, "Could not log DG" + dgNum);
            }
        }
    }

    /**
     * Logs DG1 once against the OCR MRZ, then once per ImageType against that image's VIZ OCR MRZ.
     * A missing image or OCR session yields null for that entry.
     */
    private void logDg1(DG1File dg1File, OCRSession ocrSession, VIZImages vizImages) {
        String mrz = null;
        if (ocrSession != null) {
            mrz = ocrSession.getMRZ();
        }
        remoteLogger.log(dg1File, mrz);
        for (ImageType imageType : ImageType.values()) {
            remoteLogger.log(dg1File, imageType, getVizImage(vizImages, imageType));
        }
    }

    /**
     * Returns null when no VIZ images exist. FRONT, BACK and CUSTOM each read their own image's
     * MRZ through getMrz, and any other type is warned about and yields null.
     */
    private String getVizImage(VIZImages vizImages, ImageType imageType) {
        if (vizImages == null) {
            return null;
        }
        switch (imageType) {
            case FRONT:
                VIZImage front = vizImages.getFrontVizImage();
                return getMrz(front);
            case BACK:
                VIZImage back = vizImages.getBackVizImage();
                return getMrz(back);
            case CUSTOM:
                VIZImage custom = vizImages.getCustomVizImage();
                return getMrz(custom);
            default:
                LOG.warning("Unsupported image type " + imageType);
                return null;
        }
    }

    /**
     * Walks from the image to its VIZ OCR session to the MRZ, returning null if any step is
     * absent.
     */
    private String getMrz(VIZImage vizImage) {
        if (vizImage == null) {
            return null;
        }
        VIZOCRSession vizOCRSession = vizImage.getVIZOCRSession();
        return vizOCRSession != null ? vizOCRSession.getMRZ() : null;
    }
}
