/*
 * Declares the logging surface the reading code calls during a session: device, app and library
 * facts, NFC progress and metrics, VIZ captures, access-control settings, parsed LDS files, API
 * calls and exceptions. Most methods return Loggable, and three helper queries return plain
 * values. Many inputs come in two forms, session-model types from nl.galtatia.mrtd.model and
 * log-tree types from nl.galtatia.logging.data, offered as overloads of the same name.
 */
package nl.galtatia.logging;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.ChipType;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.VIZCaptureTrace;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCPerformanceMetric;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.VIZCapture;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.api.APICall;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;

/**
 * Records the events of a read session. Every log method returns this logger, so calls chain.
 */
public interface Loggable {

    /**
     * The boxed Boolean leaves room for a null third answer next to true and false.
     */
    Boolean equalsUnlessNull(String first, String second);

    /**
     * Takes a java.util.logging Level, the same type the log(Level, ...) overloads accept.
     */
    boolean isLoggable(Level level);

    boolean isNullOrEmpty(String s);

    Loggable log(AccessControlStatus accessControlStatus);

    Loggable logBack(VIZCapture vizCapture, VIZImage vizImage);

    Loggable logChipRead(boolean chipRead);

    Loggable logCustom(VIZCapture vizCapture, VIZImage vizImage);

    Loggable logDocumentMetaDataCreationTimestamp(Long timestamp);

    Loggable logDocumentMetaDataSource(DocumentMetadata.Source source);

    Loggable logExceptions(Collection<ExceptionLogItem> exceptionLogItems);

    Loggable logFront(VIZCapture vizCapture, VIZImage vizImage);

    /**
     * The priority is the model configuration's enum and the flag is boxed, so an unknown
     * extended-length setting can be passed as null.
     */
    Loggable logNFCAttempt(
        MRTDConfiguration.AccessControlPriority accessControlPriority, Boolean extendedLengthEnabled,
        Long timestamp
    );

    /**
     * One status code with its count, filed under one of the four reader phases.
     */
    Loggable logNFCCommunicationStatusCode(NFCReaderPhase readerPhase, int statuscode, int count);

    Loggable logNFCFindTime(long findTime);

    Loggable logNFCReadTime(long readTime);

    Loggable logNFCextendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered);

    Loggable logTagFound();

    Loggable logTagLost();

    Loggable logTagTechnologies(String[] tagTechnologies);

    Loggable logextendedLengthAPDUFallbackSupport(Boolean extendedLengthAPDUFallbackSupport);

    Loggable log(ChipType[] chipTypes);

    Loggable log(DeviceInfo deviceInfo);

    Loggable log(Document document);

    /**
     * With byte... the raw bytes are optional; a call that passes none hands over an empty array,
     * not null.
     */
    Loggable log(DrivingLicenseFile drivingLicenseFile, byte... bytes);

    Loggable log(LDSFile ldsFile, byte... bytes);

    /**
     * The string set names the EF files to include, next to the parsed file and its raw bytes.
     */
    Loggable log(LDSFile ldsFile, Set<String> efFilesToInclude, byte... bytes);

    Loggable log(Level level, String message, Throwable t);

    Loggable log(Level level, Throwable t);

    Loggable log(MRZOCR mrzData);

    Loggable log(String engine, MRZOCR mrzData);

    /**
     * Fully qualified because the ICAO DG12File imported in ImageType's package differs from the
     * driving-licence DG12File taken here.
     */
    Loggable log(nl.galtatia.euedl.lds.DG12File dg12File, String text);

    Loggable log(App app);

    Loggable log(Lib lib);

    Loggable log(nl.galtatia.mrtd.model.App app);

    Loggable log(nl.galtatia.mrtd.model.ChipType[] mrtdChipTypes);

    Loggable log(nl.galtatia.mrtd.model.DeviceInfo deviceInfo);

    Loggable log(ExceptionLogItem exceptionLogItem);

    Loggable log(nl.galtatia.mrtd.model.Lib mrtdLib);

    /**
     * DG11 comes first and DG1 second, the same order projectDg11 takes them in.
     */
    Loggable log(DG11File icaoDG11File, DG1File icaoDG1File);

    Loggable log(DG1File dg1File, String text);

    /**
     * The parameters match those of ICAODataGroupsProjector.projectDg1, where a null image type
     * selects the OCR comparison instead of a VIZ side.
     */
    Loggable log(DG1File dg1File, ImageType imageType, String mrzText);

    Loggable log(VerificationStatus verificationStatus);

    /**
     * The seven counters and the reader status of one phase as separate values; the next overload
     * takes the same data as one model object.
     */
    Loggable log(
        NFCReaderPhase readerPhase, int apduEventCount, int bytesReceived, int bytesSent, int duration,
        int maxAPDUsize, int maxResponseAPDUsize, String readerStatus
    );

    Loggable log(NFCReaderPhase readerPhase, NFCPerformanceMetric nfcPerformanceMetric);

    Loggable log(NFC nfc);

    Loggable log(nl.galtatia.mrtd.model.NFC nfc);

    Loggable log(Chip chip);

    Loggable log(NFCChipSupport nfcChipSupport);

    Loggable log(NFCReadLocation nfcReadLocation);

    Loggable log(AccessControlLimitation accessControlLimitation);

    Loggable log(DocumentMetadata documentMetadata);

    Loggable log(AccessControlPreference accessControlPreference);

    Loggable log(ExtendedLengthAPDUPreference extendedLengthAPDUPreference);

    /**
     * The selector says which API call the timing belongs to.
     */
    Loggable log(APICallSelector selector, APICall call);

    /**
     * The image type says which side the VIZ capture trace belongs to.
     */
    Loggable log(ImageType imageType, VIZCaptureTrace vizCaptureTrace);
}
