/*
 * Records the stages of reading an identity document into two parallel trees: a LogMessage built
 * from the logging data types and a ReadIDSession built from the model types, both created only
 * when first needed. Most log methods store the model value in the session and put a copy
 * converted by one of the injected projectors into the log message, creating any missing
 * intermediate node through the getInit helpers. Each change is framed by applyBeforeChange and
 * applyAfterChange, which pass the log message through the overridable beforeChange and
 * afterChange hooks and keep whatever they return. Most failures inside a log method are caught
 * and sent to log(Level, String, Throwable), which writes them to the java.util.logging Logger and
 * adds an exception item to the log message and, when a session exists, to the session.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.API;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.DocumentMetadata;
import nl.galtatia.logging.data.ExceptionLogItem;
import nl.galtatia.logging.data.Features;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.logging.data.MRTDConfigurationPreferences;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.NFCAttempt;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCount;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.QualityCriteria;
import nl.galtatia.logging.data.VIZ;
import nl.galtatia.logging.data.VIZCapture;
import nl.galtatia.logging.data.VIZCaptureResult;
import nl.galtatia.logging.data.VIZCaptureTrace;
import nl.galtatia.logging.data.api.Metadata;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.logging.data.lds.datagroups.EFSOD;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.api.APICall;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;

/**
 * Every public log method returns this so calls can be chained, and most of them catch their own
 * exceptions. The getInit methods build the two trees lazily: each one fetches a child from its
 * parent, returns it if present, and otherwise creates it, attaches it and returns the new
 * instance. Repeated calls therefore return the same node.
 */
public class SemanticLogger implements Loggable {

    /**
     * Fixed at INFO and only reported through getLogLevel; whether a record is written is decided
     * by isLoggable, which asks the Logger instead.
     */
    private final Level defaultLogLevel = Level
        .INFO;

    /**
     * Root of the logging tree. It may start as null and is then created on first use by
     * getInitLogMessage. The before and after hooks may replace it with another instance, so a
     * node reference held across a hook call can belong to a message that is no longer current.
     */
    private LogMessage logMessage;
    /**
     * Defaults to the Logger named after this class. setLogger can swap it but never to null,
     * because isLoggable and the error paths call it without a null check.
     */
    private Logger logger;
    /**
     * Helpers for enum names, padding, metric output, MRZ conversion and exception-item
     * conversion, used by many methods; like the projectors below, it is fixed at construction and
     * never reassigned.
     */
    private final ProjectionSupport projectionSupport;
    private final MiscProjector miscProjector;
    private final ICAODataGroupsProjector icaoDataGroupsProjector;
    private final EDLDataGroupsProjector edlDataGroupsProjector;
    private final AccessControlProjector accessControlProjector;
    private final VerificationProjector verificationProjector;
    private final VIZProjector vizProjector;
    /**
     * Root of the model tree. It stays null until a model-side getInit method or setReadIDSession
     * supplies one; the exception logging paths check for null here so that an error on its own
     * does not create a session.
     */
    private ReadIDSession readIdSession;


    /**
     * Starts with no log message and no session; both are created on demand by the getInit
     * methods.
     */
    protected SemanticLogger() {
        this(null);
    }

    /**
     * Returns the live exception list of the log message and installs an empty ArrayList when the
     * list is null, so callers can always add to it. getInitLogMessage runs first, which
     * guarantees that the logMessage field used by the setter below is not null.
     */
    private List<ExceptionLogItem> getInitExceptionLogItems() {
        final List<ExceptionLogItem> exceptionLogItemList;
        exceptionLogItemList = getInitLogMessage()
            .getExceptionLogItems();
        if (exceptionLogItemList == null) {
            final List<ExceptionLogItem> list = new ArrayList<>();
            logMessage.setExceptionLogItems(list);
            return list;
        }

        return exceptionLogItemList;
    }

    /**
     * Creates the session on first use and gives it a random UUID string as its session id. A
     * session supplied through a constructor or setReadIDSession keeps whatever id it already has.
     */
    private ReadIDSession getInitReadIdSession() {
        if (readIdSession == null) {
            readIdSession = new ReadIDSession();
            readIdSession.setSessionId(UUID.randomUUID().toString());
        }
        return readIdSession;
    }

    /**
     * Hook for the inner workings
     */
    void applyAfterChange() {
        // The hook's return value replaces logMessage. A failing hook is written straight to the
        // Logger rather than through log(Level, String, Throwable), because that method calls this
        // hook again and would keep recursing on a hook that always throws.
        try {
            logMessage = afterChange(logMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in calling afterChange implementation", e);
        }
    }

    /**
     * Hook for the inner workings
     */
    void applyBeforeChange() {
        try {
            // Same pattern for beforeChange: the returned message becomes the current one, and if
            // the hook throws, the exception only reaches the Logger and logMessage keeps its
            // previous value.
            logMessage = beforeChange(logMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in calling beforeChange implementation", e);
        }
    }

    /**
     * Lazy getter for the API node. The log message is created first if needed, so the setter at
     * the end always has a message to attach to.
     */
    API getInitApi() {
        final API result;

        // This local shadows the field; the setter below uses the field, which getInitLogMessage
        // has just made non-null.
        final LogMessage logMessage = getInitLogMessage();


        result = logMessage.getApi();

        if (result != null) {
            return result;
        }

        final API api = new API();
        this.logMessage.setApi(api);
        return api;
    }

    /**
     * Relies on getInitApi having attached the API node, which is why logMessage.getApi() below
     * cannot return null when the metadata is created.
     */
    Metadata getInitApiMetadata() {
        Metadata result;
        result = getInitApi().getMetadata();

        if (result != null) {
            return result;
        }

        result = new Metadata();
        logMessage.getApi().setMetadata(result);

        return result;
    }

    /**
     * Model-side twin of getInitApiMetadata. getInitApiModel creates the session and its API node
     * first, so readIdSession is non-null by the time the setter runs.
     */
    nl.galtatia.mrtd.model.api.Metadata getInitApiMetadataModel() {
        nl.galtatia.mrtd.model.api.Metadata result;
        result = getInitApiModel().getMetadata();

        if (result != null) {
            return result;
        }

        result = new nl.galtatia.mrtd.model.api.Metadata();
        readIdSession.getApi().setMetadata(result);

        return result;
    }

    /**
     * Delegates to projectionSupport and converts its result with toBoolean before returning it as
     * a boxed Boolean.
     */
    @Override public Boolean equalsUnlessNull(final String first, final String second) {
        return projectionSupport.equalsUnlessNull(first, second).toBoolean();
    }

    /**
     * Creates the session through getInitReadIdSession before reading its API node, so the
     * readIdSession field used by the setter is set.
     */
    nl.galtatia.mrtd.model.API getInitApiModel() {
        nl.galtatia.mrtd.model.API result;
        result = getInitReadIdSession().getApi();

        if (result != null) {
            return result;
        }

        result = new nl.galtatia.mrtd.model.API();
        readIdSession.setApi(result);

        return result;
    }

    /**
     * Document node that holds the projected data groups. The LDS and driving licence log methods
     * reach it through here, so the first data group logged creates it.
     */
    Document getInitDocument() {
        final Document result;
        result = getInitLogMessage().getDocument();
        if (result != null) {
            return result;
        }

        final Document newDocument = new Document();
        logMessage.setDocument(newDocument);
        return newDocument;
    }

    /**
     * Get a {@link VIZCapture} from the {@link LogMessage}. As each part
     * of the tree, it is optional.
     * If it is not present, create a capture object into {@link
     * LogMessage}, then
     * return it.
     *
     * @return a VizCapture object from this {@link LogMessage}
     */
    public VIZCapture getInitBackVizCapture() {
        VIZCapture back = getInitViz().getBack();

        if (back != null) {
            return back;
        }

        final VIZCapture vizCapture = new VIZCapture();
        // getInitViz has already attached the VIZ node, so getViz() here returns that node and not
        // null.
        logMessage.getViz().setBack(vizCapture);

        return vizCapture;
    }

    /**
     * Model-side back capture. getInitVizModel guarantees both the session and its VIZ node before
     * the setter runs.
     */
    public nl.galtatia.mrtd.model.VIZCapture getInitBackVizCaptureModel() {
        nl.galtatia.mrtd.model.VIZCapture back = getInitVizModel().getBack();

        if (back != null) {
            return back;
        }

        back = new nl.galtatia.mrtd.model.VIZCapture();
        readIdSession.getViz().setBack(back);

        return back;
    }

    public VIZCaptureResult getInitBackVizCaptureResult() {
        VIZCaptureResult vizCaptureResult;
        vizCaptureResult = getInitBackVizCapture().getResult();
        if (vizCaptureResult != null) {
            return vizCaptureResult;
        }
        vizCaptureResult = new VIZCaptureResult();
        // The chain through getViz().getBack() cannot hit null only because getInitBackVizCapture
        // has just created both nodes when they were missing.
        logMessage
            .getViz()
            .getBack()
            .setResult(vizCaptureResult);
        return vizCaptureResult;
    }

    /**
     * Chip node of the log message. The chip type, chip read, access control and verification
     * methods all write into the instance returned here.
     */
    public Chip getInitChip() {
        Chip chip;

        chip = getInitLogMessage().getChip();
        if (chip != null) {
            return chip;
        }
        chip = new Chip();
        logMessage.setChip(chip);
        return chip;
    }

    /**
     * Custom capture slot of the logging VIZ node, created on first use in the same way as the
     * front and back slots.
     */
    public VIZCapture getInitCustomVizCapture() {
        VIZCapture result;
        result = getInitViz().getCustom();
        if (result != null) {
            return result;
        }

        result = new VIZCapture();
        logMessage.getViz().setCustom(result);

        return result;
    }

    /**
     * Model-side custom capture, reached through the session's VIZ node, which getInitVizModel
     * creates first.
     */
    public nl.galtatia.mrtd.model.VIZCapture getInitCustomVizCaptureModel() {
        nl.galtatia.mrtd.model.VIZCapture result;
        result = getInitVizModel().getCustom();
        if (result != null) {
            return result;
        }

        result = new nl.galtatia.mrtd.model.VIZCapture();
        readIdSession.getViz().setCustom(result);

        return result;
    }

    public VIZCaptureResult getInitCustomVizCaptureResult() {
        VIZCaptureResult result;
        result = getInitCustomVizCapture().getResult();

        // Tests for null first and falls through to a single return, unlike its front and back
        // siblings; the result is the same.
        if (result == null) {
            result = new VIZCaptureResult();
            logMessage
                .getViz()
                .getCustom()
                .setResult(result);
        }
        return result;

    }

    /**
     * Logging DG1 node inside the Document. The DG1 log method passes this node to the projector
     * as its target, so all DG1 logging writes into one instance.
     */
    public ICAODG1 getInitDg1() {

        ICAODG1 result;
        result = getInitDocument().getDg1();
        if (result != null) {
            return result;
        }

        result = new ICAODG1();
        logMessage
            .getDocument()
            .setDg1(result);

        return result;

    }

    /**
     * Front capture slot of the logging VIZ node; projectImage and the capture trace method reach
     * it through getVizCapture.
     */
    public VIZCapture getInitFrontVizCapture() {
        VIZCapture result;
        result = getInitViz().getFront();

        if (result != null) {
            return result;
        }

        result = new VIZCapture();
        logMessage.getViz().setFront(result);

        return result;
    }

    /**
     * Model-side front capture; logFront replaces it wholesale rather than going through this
     * getter.
     */
    public nl.galtatia.mrtd.model.VIZCapture getInitFrontVizCaptureModel() {
        nl.galtatia.mrtd.model.VIZCapture result;
        result = getInitVizModel().getFront();

        if (result != null) {
            return result;
        }

        result = new nl.galtatia.mrtd.model.VIZCapture();
        readIdSession.getViz().setFront(result);

        return result;
    }

    /**
     * Result node of the front capture. Both nodes above it exist after getInitFrontVizCapture,
     * which the setter chain below depends on.
     */
    public VIZCaptureResult getInitFrontVizCaptureResult() {
        VIZCaptureResult result;
        result = getInitFrontVizCapture().getResult();
        if (result != null) {
            return result;
        }

        result = new VIZCaptureResult();
        logMessage
            .getViz()
            .getFront()
            .setResult(result);

        return result;
    }

    /**
     * VIZ node of the log message, the parent of the front, back and custom capture slots.
     */
    public VIZ getInitViz() {
        VIZ result;

        result = getInitLogMessage().getViz();
        if (result != null) {
            return result;
        }
        result = new VIZ();
        logMessage.setViz(result);

        return result;
    }

    public VIZImages getInitVizImages() {
        VIZImages vizImages;
        vizImages = getInitReadIdSession().getVIZImages();

        if (vizImages != null) {
            return vizImages;
        }

        // A new VIZImages starts with all three image slots null; logFront, logBack and logCustom
        // each fill one slot.
        vizImages = new VIZImages(null, null, null);
        readIdSession.setVIZImages(vizImages);

        return vizImages;
    }

    /**
     * Model-side VIZ node of the session; logFront, logBack and logCustom replace its capture
     * slots with the captures they receive.
     */
    public nl.galtatia.mrtd.model.VIZ getInitVizModel() {
        nl.galtatia.mrtd.model.VIZ result;

        result = getInitReadIdSession().getViz();

        if (result != null) {
            return result;
        }
        result = new nl.galtatia.mrtd.model.VIZ();
        readIdSession.setViz(result);

        return result;
    }

    /**
     * Always returns the fixed INFO value; it does not change when setLogger installs a Logger
     * with a different level.
     */
    public Level getLogLevel() {
        return defaultLogLevel;
    }

    /**
     * Returns the current root without creating it, so it is null until some method has called
     * getInitLogMessage or a constructor supplied a message.
     */
    public LogMessage getLogMessage() {
        return logMessage;
    }

    DocumentMetadata getInitDocumentMetadata() {
        final DocumentMetadata result;

        // Document metadata of the log message, where enum-valued settings are stored as names
        // produced by projectionSupport.toName.
        result = getInitLogMessage().getDocumentMetadata();

        if (result != null) {
            return result;
        }
        final DocumentMetadata documentMetadata = new DocumentMetadata();

        logMessage.setDocumentMetadata(documentMetadata);
        return documentMetadata;
    }

    nl.galtatia.mrtd.model.DocumentMetadata getInitDocumentMetadataModel() {
        nl.galtatia.mrtd.model.DocumentMetadata result;

        // The second getInitReadIdSession call below returns the same session, because the first
        // call has already created it if it was missing.
        result = getInitReadIdSession().getDocumentMetadata();

        if (result != null) {
            return result;
        }

        result = new nl.galtatia.mrtd.model.DocumentMetadata();
        this
            .getInitReadIdSession()
            .setDocumentMetadata(result);
        return result;
    }

    /**
     * A null level is treated as not loggable, so log(Level, ...) with a null level silently does
     * nothing; otherwise the Logger's own level and handlers decide.
     */
    @Override public boolean isLoggable(final Level level) {
        if (level == null) {
            return false;
        }

        return logger.isLoggable(level);
    }

    /**
     * Delegates to projectionSupport without any extra checks of its own.
     */
    @Override public boolean isNullOrEmpty(final String s) {
        return projectionSupport.isNullOrEmpty(s);
    }

    /**
     * Creates {@link Lib} object on {@link LogMessage} if needed.
     *
     * @return Object of type {@link Lib}.
     */
    Lib getInitLib() {
        final Lib result;

        result = getInitLogMessage().getLib();

        if (result != null) {
            return result;
        }

        // The Lib node is also the parent of the configuration preferences, which
        // getInitMrtdConfigurationPreferences creates beneath it.
        final Lib newLib = new Lib();
        logMessage.setLib(newLib);

        return newLib;
    }

    /**
     * Model Lib of the session, parent of the model configuration preferences.
     */
    nl.galtatia.mrtd.model.Lib getInitLibModel() {
        nl.galtatia.mrtd.model.Lib result;

        result = getInitReadIdSession().getLib();

        if (result != null) {
            return result;
        }

        result = new nl.galtatia.mrtd.model.Lib();
        readIdSession.setLib(result);

        return result;
    }

    /**
     * Only the logging chip is updated and the session is left alone. A null status runs just the
     * after hook. The projector receives the chip's current access control status object as its
     * target instead of a new value being set on the chip.
     */
    @Override public Loggable log(final AccessControlStatus accessControlStatus) {
        if (accessControlStatus == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            final Chip chip = getInitChip();

            accessControlProjector.project(accessControlStatus, chip.getAccessControlStatus());

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(AccessControlStatus)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override
    public Loggable logBack(
        final nl.galtatia.mrtd.model.VIZCapture vizCapture, final VIZImage vizImage
    ) {
        // A null capture returns without running either hook. Otherwise the model capture and
        // image go into the session and projectImage fills the logging back capture; a null image
        // is still stored in the session but projectImage skips it.
        if (vizCapture == null) {
            return this;
        }

        try {

            applyBeforeChange();
            getInitVizModel().setBack(vizCapture);
            getInitVizImages().setBackVizImage(vizImage);
            projectImage(ImageType.BACK, vizCapture, vizImage);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logBack(VIZCapture, mrz)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    /**
     * Only the logging chip records the flag; the session has no matching write here.
     */
    @Override public Loggable logChipRead(final boolean chipRead) {
        try {
            applyBeforeChange();
            getInitChip().setChipRead(chipRead);
        } catch (Exception e) {

            log(Level.SEVERE, "Exception logChipRead(boolean)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override
    public Loggable logCustom(
        final nl.galtatia.mrtd.model.VIZCapture vizCapture, final VIZImage vizImage
    ) {
        // Same flow as logBack, aimed at the custom slot: session capture and image first, then
        // projection into the logging custom capture.
        if (vizCapture == null) {
            return this;
        }

        try {
            applyBeforeChange();
            getInitVizModel().setCustom(vizCapture);
            getInitVizImages().setCustomVizImage(vizImage);
            projectImage(ImageType.CUSTOM, vizCapture, vizImage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logCustom(VIZCapture, mrz)", e);

        } finally {
            applyAfterChange();
        }

        return this;

    }

    /**
     * Writes the same timestamp to both trees, model side first. A null timestamp is not rejected
     * and is stored as given.
     */
    @Override public Loggable logDocumentMetaDataCreationTimestamp(final Long timestamp) {
        try {
            applyBeforeChange();
            getInitDocumentMetadataModel().setCreationTimestamp(timestamp);
            final DocumentMetadata initDocumentMetadata;
            initDocumentMetadata = getInitDocumentMetadata();
            initDocumentMetadata.setCreationTimestamp(timestamp);
        } catch (Exception e) {
            log(
                Level.SEVERE,
                "public Loggable logDocumentMetaDataCreationTimestamp(Long timestamp)",
                e
            );
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * The session keeps the enum value itself, while the log message gets the name that
     * projectionSupport.toName produces for it.
     */
    @Override public Loggable logDocumentMetaDataSource(
        final nl.galtatia.mrtd.model.DocumentMetadata.Source source
    ) {
        try {
            applyBeforeChange();
            getInitDocumentMetadataModel().setSource(source);
            getInitDocumentMetadata().setSource(projectionSupport.toName(source));
        } catch (Exception e) {
            log(
                Level.SEVERE,
                "public Loggable logDocumentMetaDataSource(nl.galtatia.mrtd.model.DocumentMetadata.Source source)",
                e
            );

        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logExceptions(final Collection<nl.galtatia.mrtd.model.ExceptionLogItem> exceptionLogItems) {
        // Each item is handled by log(ExceptionLogItem), so every item gets its own before and
        // after hook pair; null or empty input runs no hooks at all.
        if (exceptionLogItems == null || exceptionLogItems.isEmpty()) {
            return this;
        }

        for (nl.galtatia.mrtd.model.ExceptionLogItem exceptionLogItem : exceptionLogItems) {
            log(exceptionLogItem);
        }

        return this;
    }


    @Override
    public Loggable logFront(
        final nl.galtatia.mrtd.model.VIZCapture vizCapture, final VIZImage vizImage
    ) {
        // Same flow as logBack, aimed at the front slot.
        if (vizCapture == null) {
            return this;
        }

        try {
            applyBeforeChange();
            getInitVizModel().setFront(vizCapture);
            getInitVizImages().setFrontVizImage(vizImage);
            projectImage(ImageType.FRONT, vizCapture, vizImage);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logFront(VIZCapture, mrz)", e);
        } finally {
            applyAfterChange();
        }
        return this;

    }

    /**
     * Has no try block: each helper catches its own failures, so a failing model append does not
     * stop the logging append. The model attempt is added first, keeping both attempt lists in the
     * same call order.
     */
    @Override public Loggable logNFCAttempt(
        final MRTDConfiguration.AccessControlPriority accessControlPriority,
        final Boolean extendedLengthEnabled, final Long timestamp
    ) {
        applyBeforeChange();
        addModelNfcAttempt(accessControlPriority, extendedLengthEnabled, timestamp);
        addNfcAttempt(accessControlPriority, extendedLengthEnabled, timestamp);
        applyAfterChange();
        return this;
    }

    @Override
    public Loggable logNFCCommunicationStatusCode(
        final NFCReaderPhase readerPhase, final int statuscode, final int count
    ) {
        // Validation returns before applyBeforeChange runs, but because these returns sit inside
        // the try, the finally block still fires applyAfterChange.
        try {
            if (readerPhase == null) {
                return log(Level.SEVERE, new NullPointerException("readerPhase is null"));
            }
            // Accepted input is a status code from 0 to 0xFFFF (65535) and a count of at least 1;
            // a count of 0 is rejected along with negative ones.
            if (statuscode < 0) {
                return log(
                    Level.SEVERE,
                    new IllegalArgumentException(String.format("statuscode is negative: %d", statuscode))
                );
            }

            if (count < 1) {
                return log(
                    Level.SEVERE,
                    new IllegalArgumentException(String.format("count is negative: %d", count))
                );
            }
            if (statuscode > 0xFFFF) {
                return log(
                    Level.SEVERE,
                    new IllegalArgumentException(String.format("statusCode is >65535:  %d", statuscode))
                );
            }

            // Example: 0x6A82 (27266) becomes "6A82", while 0x90 (144) becomes "90" and is padded
            // to "0090", so every stored code is four uppercase hex digits.
            final String statuscodeStr
                = Integer.toHexString(statuscode).toUpperCase();
            final String statusCodeString;
            statusCodeString = projectionSupport.leftPad(statuscodeStr, 4, '0');
            applyBeforeChange();
            final List<NFCCommunicationStatusCodeCount> statusCodeCountList;
            // The two lists are picked by phase from the logging and model trees and are kept
            // parallel: every append and every count update below goes to both.
            statusCodeCountList = getStatusCodeCountList(readerPhase);
            final List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> modelStatusCodeCountList;
            modelStatusCodeCountList = getModelStatusCodeCountList(readerPhase);
            // Counts are run-length encoded per phase. An empty list gets a first entry, a code
            // that differs from the last entry starts a new entry, and a repeat of the last code
            // adds to its count. Example: 9000 x1, 9000 x2, 6A82 x1 gives [9000:3, 6A82:1], and a
            // later 9000 appends a new entry instead of merging with the first.
            if (statusCodeCountList.isEmpty()) {

                statusCodeCountList.add(
                    NFCCommunicationStatusCodeCount.of(statusCodeString, count)
                );
                modelStatusCodeCountList.add(
                    nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount.of(
                        statusCodeString,
                        count
                    )
                );
                return this;
            } else {
                final NFCCommunicationStatusCodeCount entry;
                final nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount modelEntry;

                entry = statusCodeCountList.get(statusCodeCountList.size() - 1);
                // The model entry is looked up with the logging list's size, which relies on both
                // lists always having the same length.
                modelEntry = modelStatusCodeCountList.get(statusCodeCountList.size() - 1);

                if (!entry
                    .getStatusCode()
                    .equals(statusCodeString)) {
                    statusCodeCountList.add(
                        NFCCommunicationStatusCodeCount.of(statusCodeString, count)
                    );
                    modelStatusCodeCountList.add(
                        nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount.of(
                            statusCodeString,
                            count
                        )
                    );
                    return this;
                }

                // Same code as the last entry: both counters grow by the new count, so the trees
                // stay in step.
                entry.setCount(entry.getCount() + count);
                modelEntry.setCount(modelEntry.getCount() + count);
            }

        } catch (Exception e) {
            log(
                Level.SEVERE,
                "Exception in logNFCCommunicationStatusCode(NFCReaderPhase,int, int)",
                e
            );
        } finally {
            applyAfterChange();

        }
        return this;
    }

    @Override

    public Loggable logNFCFindTime(final long findTime) {

        // Both trees get the same find time; getInitNfcModel also ensures the model performance
        // metrics node exists on the way.
        try {
            applyBeforeChange();
            getInitNfc().setFindTime(findTime);
            getInitNfcModel().setFindTime(findTime);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCFindTime(long)", e);
        } finally {
            applyAfterChange();
        }

        return this;

    }

    /**
     * Same two-tree write as logNFCFindTime, for the read duration.
     */
    @Override public Loggable logNFCReadTime(final long readTime) {
        try {
            applyBeforeChange();
            getInitNfc().setReadTime(readTime);
            getInitNfcModel().setReadTime(readTime);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCReadTime(long)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logNFCextendedLengthFallbackTriggered(final boolean extendedLengthFallbackTriggered) {
        try {
            // Both NFC nodes are fetched before either flag is set, so a failure in creating
            // either node leaves both flags unchanged.
            applyBeforeChange();
            final NFC initNfc;
            final nl.galtatia.mrtd.model.NFC initNfcModel;
            initNfc = getInitNfc();
            initNfcModel = getInitNfcModel();
            initNfc.setExtendedLengthFallbackTriggered(extendedLengthFallbackTriggered);
            initNfcModel.setExtendedLengthFallbackTriggered(extendedLengthFallbackTriggered);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCextendedLengthFallbackTriggered(boolean)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable logTagFound() {
        // The timestamp is taken and both NFC nodes are fetched before the before hook runs, so
        // the append goes to the nodes found at that moment. The logging tree gets the collection
        // returned by appendTimestamp, while the model list is appended to in place.
        try {
            final long timeStamp = System.currentTimeMillis();
            final NFC nfc = getInitNfc();
            final nl.galtatia.mrtd.model.NFC nfcModel = getInitNfcModel();

            applyBeforeChange();
            nfc.setTagFoundTimestamps(projectionSupport.appendTimestamp(timeStamp, nfc.getTagFoundTimestamps()));
            nfcModel
                .getTagFoundTimestamps()
                .add(timeStamp);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logTagFound()", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable logTagLost() {
        // Mirrors logTagFound for tag-lost events, using the same timestamp for both trees.
        try {
            final long timeStamp = System.currentTimeMillis();
            final NFC initNfc = getInitNfc();
            final nl.galtatia.mrtd.model.NFC initNfcModel = getInitNfcModel();
            applyBeforeChange();
            initNfc.setTagLostTimestamps(projectionSupport.appendTimestamp(timeStamp, initNfc.getTagLostTimestamps()));
            initNfcModel
                .getTagLostTimestamps()
                .add(timeStamp);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logTagLost()", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logTagTechnologies(final String[] tagTechnologies) {
        try {
            // Null or empty input and an absent conversion result return early. Those returns sit
            // inside the try, so the after hook still runs even though the before hook did not.
            if (tagTechnologies == null || tagTechnologies.length == 0) {
                return this;
            }
            final Optional<List<String>> nfcTagTechnologies = projectionSupport.toTagTechnologies(tagTechnologies);

            if (!nfcTagTechnologies.isPresent()) {
                return this;
            }

            final List<String> listOfNfcTagTechnologies;
            listOfNfcTagTechnologies = nfcTagTechnologies.get();
            final String[] technologiesToLog;
            technologiesToLog = listOfNfcTagTechnologies.toArray(new String[listOfNfcTagTechnologies.size()]);

            // Sorting makes the stored order independent of the input order. The logging NFC's
            // array is replaced, whereas the model list is appended to, so a second call adds to
            // the model but overwrites the log message.
            Arrays.sort(technologiesToLog);
            applyBeforeChange();
            getInitNfc().setTagTechnology(technologiesToLog);
            final List<String> logMessageTagTechnology = getInitNfcModel().getTagTechnology();
            Collections.addAll(logMessageTagTechnology, technologiesToLog);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logTagTechnologies(String[])", e);

        } finally {
            applyAfterChange();

        }

        return this;

    }

    @Override
    public Loggable logextendedLengthAPDUFallbackSupport(final Boolean extendedLengthAPDUFallbackSupport) {
        // A null Boolean runs only the after hook; otherwise both document metadata nodes get the
        // same value.
        if (extendedLengthAPDUFallbackSupport == null) {
            applyAfterChange();
            return this;
        }

        try {
            applyBeforeChange();
            getInitDocumentMetadataModel().setExtendedLengthAPDUFallbackSupport(extendedLengthAPDUFallbackSupport);
            getInitDocumentMetadata().setExtendedLengthAPDUFallbackSupport(extendedLengthAPDUFallbackSupport);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logextendedLengthAPDUFallbackSupport(boolean)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }


    /**
     * Root of every logging-side getInit chain. It also recreates the message if a hook has
     * returned null.
     */
    LogMessage getInitLogMessage() {
        if (logMessage == null) {
            logMessage = new LogMessage();
        }
        return logMessage;
    }

    MRTDConfigurationPreferences getInitMrtdConfigurationPreferences() {
        MRTDConfigurationPreferences result;

        // Reached through the Lib node, which is created first when missing, so the preferences
        // always hang under the current Lib.
        final Lib lib = getInitLib();
        result = lib.getMRTDConfigurationPreferences();

        if (result != null) {
            return result;
        }

        result = new MRTDConfigurationPreferences();
        lib.setMRTDConfigurationPreferences(result);
        return result;

    }

    nl.galtatia.mrtd.model.MRTDConfigurationPreferences getInitMrtdConfigurationPreferencesModel() {
        nl.galtatia.mrtd.model.MRTDConfigurationPreferences initMrtdConfigurationPreferencesModel;
        // Model-side twin: the session Lib is created if needed before its preferences are read.
        final nl.galtatia.mrtd.model.Lib lib = getInitLibModel();
        initMrtdConfigurationPreferencesModel = lib.getMRTDConfigurationPreferences();

        if (initMrtdConfigurationPreferencesModel != null) {
            return initMrtdConfigurationPreferencesModel;
        }

        initMrtdConfigurationPreferencesModel = new nl.galtatia.mrtd.model.MRTDConfigurationPreferences();
        lib.setMRTDConfigurationPreferences(initMrtdConfigurationPreferencesModel);
        return initMrtdConfigurationPreferencesModel;
    }

    /**
     * Obtain the {@link NFC} object from an optional field of the
     * {@link LogMessage}.
     * If not set, a new {@link NFC} is set to the {@link LogMessage} and
     * returned.
     *
     * @return NFC originating from the {@link LogMessage}.
     */
    NFC getInitNfc() {
        final NFC result;

        result = getInitLogMessage().getNFC();
        if (result != null) {
            return result;
        }

        // getInitLogMessage has run above, so the field used by this setter is set.
        final NFC newNfc = new NFC();
        logMessage.setNFC(newNfc);
        return newNfc;
    }

    /**
     * Project the given {@link VIZCapture} data from the {@link
     * nl.galtatia.mrtd.model}
     * domain into the correct category within the {@link VIZ}.
     * <p>
     * Nothing is projected when the image type or the image is null.
     *
     * @param imageType flag to indicate FRONT, BACK, CUSTOM.
     * @param vizCapture VIZCapture metadata to log.
     * @param image VIZImage with vizCapture
     */
    public void projectImage(
        final ImageType imageType, final nl.galtatia.mrtd.model.VIZCapture vizCapture,
        final VIZImage image
    ) {
        if (imageType == null) {
            return;
        }
        if (image == null) {
            return;
        }

        final VIZCaptureResult vizCaptureResult;

        // The first projection writes the capture metadata and the image's OCR session into the
        // logging capture for this image type, which is created on demand. Its unwrapped result is
        // not kept, so the projector is expected to work on the target it is given.
        vizProjector.from(vizCapture, image.getVIZOCRSession(), getVizCapture(imageType)).unwrap();

        vizCaptureResult = getVizCaptureResult(imageType);

        final QualityCriteria qualityCriteria;
        // Quality criteria and features replace whatever the capture result held before, so a
        // second call for the same side overwrites them.
        qualityCriteria = vizProjector.from(image.getQualityCriteria()).unwrap();

        vizCaptureResult.setQualityCriteria(qualityCriteria);

        final Features features;

        features = vizProjector.from(image.getFeatures()).unwrap();

        vizCaptureResult.setFeatures(features);
    }

    NFCCommunicationStatusCodeCounts getNfcStatusCodeCounts() {
        // Reads the status code count holder of the logging NFC node through miscProjector; the
        // count lists used by logNFCCommunicationStatusCode come from here.
        return miscProjector.getStatusCodeCounts(getInitNfc());
    }

    nl.galtatia.mrtd.model.NFC getInitNfcModel() {
        NFCPerformanceMetrics nfcPerformanceMetrics;
        nl.galtatia.mrtd.model.NFC result;

        // Unlike the other model getters this one also guarantees the performance metrics object,
        // because the metrics log method calls setters on it without a null check.
        result = getInitReadIdSession().getNFC();

        if (result == null) {
            result = new nl.galtatia.mrtd.model.NFC();

            readIdSession.setNFC(result);
        }

        nfcPerformanceMetrics = result.getNfcPerformanceMetrics();

        if (nfcPerformanceMetrics == null) {
            nfcPerformanceMetrics = new NFCPerformanceMetrics();
            result.setNfcPerformanceMetrics(nfcPerformanceMetrics);
        }

        return result;
    }

    nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts getNfcStatusCodeCountsModel() {
        // Model-side count holder, read through miscProjector from the model NFC node.
        return miscProjector.getModelStatusCodeCounts(getInitNfcModel());
    }

    protected void setLogger(final Logger logger) {
        // Protected so subclasses can redirect output; a null logger is rejected with a
        // NullPointerException carrying this message.
        Objects.requireNonNull(logger, "Logger should not be null");
        this.logger = logger;
    }

    public void setReadIDSession(final ReadIDSession readIdSession) {
        // Replaces the session reference, including with null; after that the model-side getters
        // create a fresh session with a new id.
        this.readIdSession = readIdSession;
    }

    public SemanticLogger(final LogMessage logMessage) {
        // Builds every projector through its create factory and starts with no session.
        this(
            logMessage, null, ProjectionSupport.create(), MiscProjector.create(),
            ICAODataGroupsProjector.create(), EDLDataGroupsProjector.create(),
            AccessControlProjector.create(), VerificationProjector.create(), VIZProjector.create()
        );
    }

    /**
     * @param type a single model {@link ImageType type} as per {@link
     * ImageType}.
     * @return The {@link nl.galtatia.logging.data.VIZCaptureResult}
     * corresponding
     * to the given model {@link ImageType}.
     */
    final VIZCaptureResult getVizCaptureResult(final ImageType type) {
        // A null type yields null; any constant other than FRONT, BACK and CUSTOM throws
        // IllegalStateException.
        if (type == null) {
            return null;
        }
        switch (type) {
        case FRONT:
            return getInitFrontVizCaptureResult();

        case BACK:
            return getInitBackVizCaptureResult();

        case CUSTOM:
            return getInitCustomVizCaptureResult();

        default:
            throw new IllegalStateException("Unknown VIZ kind");

        }

    }

    public SemanticLogger(final LogMessage logMessage, final ReadIDSession readIdSession) {
        // Same defaults as the single-argument constructor, but with a caller-supplied session
        // that keeps its own id.
        this(
            logMessage, readIdSession, ProjectionSupport.create(), MiscProjector.create(),
            ICAODataGroupsProjector.create(), EDLDataGroupsProjector.create(),
            AccessControlProjector.create(), VerificationProjector.create(), VIZProjector.create()
        );
    }

    private List<nl.galtatia.logging.data.ChipType> convertChipTypes(ChipType[] chipTypes) {
        // Model chip types with no logging counterpart are dropped, so the list can be shorter
        // than the input. Example: three input types, one of which maps to nothing, give a
        // two-element list. The caller must pass a non-null array.
        final List<nl.galtatia.logging.data.ChipType> loggingChipTypes;
        loggingChipTypes = new ArrayList<>();
        for (final ChipType mrtdChipType : chipTypes) {
            final Optional<nl.galtatia.logging.data.ChipType> chipType;
            chipType = miscProjector.fromChipType(mrtdChipType);
            if (chipType.isPresent()) {
                loggingChipTypes.add(chipType.get());
            }
        }
        return loggingChipTypes;
    }

    List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> getModelStatusCodeCountList(final NFCReaderPhase phase) {
        final nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts nfcStatusCodeCountsModel;

        // The count holder is read before the phase check. A null phase is logged and answered
        // with an immutable empty list, so callers must not add to the list in that case.
        nfcStatusCodeCountsModel = getNfcStatusCodeCountsModel();
        if (phase == null) {
            log(Level.SEVERE, new IllegalArgumentException("readerPhase is null"));
            return Collections.emptyList();

        }

        return selectModelCounts(phase, nfcStatusCodeCountsModel);
    }

    @Override
    public Loggable log(final nl.galtatia.logging.data.ChipType[] chipTypes) {

        // Null clears the chip types; otherwise a sorted copy is stored and the caller's array
        // stays in its original order. The null-path return inside the try still runs the after
        // hook.
        try {
            applyBeforeChange();

            final Chip chip = getInitChip();
            if (chipTypes == null) {
                chip.setChipTypes(null);
                return this;
            }

            final nl.galtatia.logging.data.ChipType[] chipTypesToAdd;

            chipTypesToAdd = Arrays.copyOf(chipTypes, chipTypes.length);
            Arrays.sort(chipTypesToAdd);
            chip.setChipTypes(chipTypesToAdd);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(ChipType[])", e);
        } finally {
            applyAfterChange();

        }

        return this;
    }

    SemanticLogger(
        final LogMessage logMessage, final ReadIDSession readIDSession,
        final ProjectionSupport projectionSupport, final MiscProjector miscProjector,
        final ICAODataGroupsProjector icaoDataGroupsProjector,
        final EDLDataGroupsProjector edlDataGroupsProjector,
        final AccessControlProjector accessControlProjector,
        final VerificationProjector verificationProjector, final VIZProjector vizProjector
    ) {
        // Package-private constructor that receives every collaborator and is used by the public
        // ones; the arguments are stored without null checks and the logger always starts as the
        // class-named Logger.
        this.logMessage = logMessage;
        this.logger = Logger.getLogger(SemanticLogger.class.getName());
        this.projectionSupport = projectionSupport;
        this.miscProjector = miscProjector;
        this.icaoDataGroupsProjector = icaoDataGroupsProjector;
        this.edlDataGroupsProjector = edlDataGroupsProjector;
        this.accessControlProjector = accessControlProjector;
        this.verificationProjector = verificationProjector;
        this.vizProjector = vizProjector;
        setReadIDSession(readIDSession);
    }

    private List<NFCCommunicationStatusCodeCount> getStatusCodeCountList(final NFCReaderPhase readerPhase) {
        final NFCCommunicationStatusCodeCounts nfcStatusCodeCounts;
        // Logging-side count list for one phase; unlike the model twin it has no null-phase guard
        // of its own.
        nfcStatusCodeCounts = getNfcStatusCodeCounts();
        return selectStatusCodeCounts(readerPhase, nfcStatusCodeCounts);
    }

    void addNfcAttempt(
        final MRTDConfiguration.AccessControlPriority accessControlPriority,
        final Boolean extendedLengthEnabled, final Long timestamp
    ) {
        // Appends to the logging attempt list with the priority converted to its name. Failures
        // are logged but not rethrown, so logNFCAttempt always reaches its after hook.
        try {
            final String modelName = projectionSupport.toName(accessControlPriority);
            final NFCAttempt attempt;

            attempt = NFCAttempt.of(modelName, extendedLengthEnabled, timestamp);
            getInitNfc()
                .getAttempts()
                .add(attempt);

        } catch (Exception e) {
            log(
                Level.SEVERE,
                "void logNFCReadIDAnalyticsAttempt(final nl.galtatia.mrtd.model.MRTDConfiguration.AccessControlPriority accessControlPriority, final Boolean extendedLengthEnabled, final Long timestamp)",
                e
            );
        }
    }

    private List<NFCCommunicationStatusCodeCount> selectStatusCodeCounts(
        final NFCReaderPhase readerPhase, final NFCCommunicationStatusCodeCounts nfcStatusCodeCounts
    ) {
        // Maps each reader phase to its own list in the count holder. A null phase fails at the
        // switch with a NullPointerException, which is why callers check for null first.
        switch (readerPhase) {
        case ACCESS_CONTROL:
            return nfcStatusCodeCounts.getAccessControl();
        case DOCUMENT:
            return nfcStatusCodeCounts.getDocument();
        case LDS_BUFFERING:
            return nfcStatusCodeCounts.getLdsBuffering();
        case VERIFICATION:
            return nfcStatusCodeCounts.getVerification();
        default:
            throw new IllegalStateException("Unknown Reader phase in logging.");
        }
    }

    void addApiCallData(final APICallSelector apiCallSelector, final APICall apiCall) {

        // A null selector, or a call that miscProjector cannot project, leaves the log message
        // unchanged. Each selector fills its own slot in the API metadata, so a repeat call for
        // the same selector overwrites the earlier one.
        if (apiCallSelector == null) {
            return;
        }
        try {
            final Optional<nl.galtatia.logging.data.api.APICall>
                callOptional =
                miscProjector.from(apiCall);
            if (!callOptional.isPresent()) {
                return;
            }

            switch (apiCallSelector) {
            case METADATA_GET_DOCUMENT_INFO:
                getInitApiMetadata().setGetDocumentInfo(callOptional.get());
                break;
            case METADATA_GET_DEVICE_INFO:
                getInitApiMetadata().setGetDeviceInfo(callOptional.get());
                break;
            default:
                throw new IllegalStateException("unknown method");
            }

        } catch (Exception e) {
            log(
                Level.SEVERE,
                "void logReadIDAnalytics(final APICallSelector apiCallSelector, final nl.galtatia.mrtd.model.api.APICall apiCall)",
                e
            );
        }
    }

    @Override public Loggable log(final DeviceInfo deviceInfo) {
        // A null value runs only the after hook. The logging device info is stored on the message
        // as given and the session is not touched.
        if (deviceInfo == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            getInitLogMessage().setDeviceInfo(deviceInfo);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(DeviceInfo)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    private List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> selectModelCounts(
        final NFCReaderPhase readerPhase,
        final nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts nfcStatusCodeCounts
    ) {
        // Model-side twin of selectStatusCodeCounts, with the same phase-to-list mapping and the
        // same failure on an unknown phase.
        switch (readerPhase) {
        case ACCESS_CONTROL:
            return nfcStatusCodeCounts.getAccessControl();

        case DOCUMENT:
            return nfcStatusCodeCounts.getDocument();

        case LDS_BUFFERING:
            return nfcStatusCodeCounts.getLdsBuffering();
        case VERIFICATION:
            return nfcStatusCodeCounts.getVerification();
        default:
            throw new IllegalStateException("Unknown Reader phase in logging.");

        }
    }

    @Override public Loggable log(final Document document) {

        // Replaces the whole document node, so data groups logged earlier into the previous node
        // are no longer reachable from the message.
        if (document == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            getInitLogMessage().setDocument(document);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(Document)", e);
        } finally {
            applyAfterChange();
        }

        return this;

    }

    void addModelNfcAttempt(
        final MRTDConfiguration.AccessControlPriority accessControlPriority,
        final Boolean extendedLengthEnabled, final Long timestamp
    ) {
        // Model attempts keep the priority enum itself, whereas the logging attempts store its
        // name.
        try {
            final nl.galtatia.mrtd.model.NFCAttempt nfcAttempt;
            nfcAttempt = nl.galtatia.mrtd.model.NFCAttempt.of(
                accessControlPriority, extendedLengthEnabled,
                timestamp
            );
            getInitNfcModel()
                .getAttempts()
                .add(nfcAttempt);
        } catch (Exception e) {
            log(
                Level.SEVERE,
                "logNFCModelAttempt(final String accessControlPriority, final Boolean extendedLengthEnabled, final Long timestamp)",
                e
            );
        }
    }

    @Override
    public Loggable log(final DrivingLicenseFile drivingLicenseFile, final byte... bytes) {
        // Dispatches on the driving licence file type: DG1, DG5 and DG11 are projected into their
        // own document slots, DG12 is handed to log(DG12File, String) with no text, a COM file
        // fills the EF.COM slot and any other type is ignored. A null file runs no hooks.
        if (drivingLicenseFile == null) {
            return this;
        }

        try {
            applyBeforeChange();
            final Document result;
            final EDLDG1 personalDetailsData;
            final EDLDG5 portraitData;
            final EDLDG11 additionalPersonalDetailsData;
            final EDLEFCOM efcomData;
            result = getInitDocument();

            if (drivingLicenseFile instanceof DG1File) {

                personalDetailsData = edlDataGroupsProjector
                    .projectDg1((DG1File) drivingLicenseFile).unwrap();
                result.setEdldg1(personalDetailsData);
                return this;

            }
            if (drivingLicenseFile instanceof DG5File) {
                portraitData = edlDataGroupsProjector
                    .projectDg5((DG5File) drivingLicenseFile)
                    .unwrap();
                result.setEdldg5(portraitData);
                return this;
            }

            if (drivingLicenseFile instanceof DG11File) {
                additionalPersonalDetailsData = edlDataGroupsProjector
                    .projectDg11((DG11File) drivingLicenseFile)
                    .unwrap();
                result.setEdldg11(additionalPersonalDetailsData);
                return this;
            }

            if (drivingLicenseFile instanceof DG12File) {
                // The nested call runs its own before and after hooks inside this call, so on this
                // path the after hook fires twice.
                return log((DG12File) drivingLicenseFile, (String) null);

            }

            if (!(drivingLicenseFile instanceof COMFile)) {
                return this;
            }
            efcomData = edlDataGroupsProjector
                .projectComFile((COMFile) drivingLicenseFile)
                .unwrap();
            result.setEdlEFCOM(efcomData);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(DrivingLicenseFile, byte...)", e);
        } finally {
            applyAfterChange();
        }

        return this;

    }

    void addModelApiCall(final APICallSelector apiCallSelector, final APICall apiCall) {
        // Stores the model call as given, including null, in the slot named by the selector; an
        // unknown selector throws inside the try and is logged.
        if (apiCallSelector == null) {
            return;
        }

        try {
            switch (apiCallSelector) {
            case METADATA_GET_DOCUMENT_INFO:
                getInitApiMetadataModel().setGetDocumentInfo(apiCall);
                break;
            case METADATA_GET_DEVICE_INFO:
                getInitApiMetadataModel().setGetDeviceInfo(apiCall);
                break;
            default:
                throw new IllegalStateException("unknown method");
            }
        } catch (Exception e) {
            log(
                Level.SEVERE,
                "void logModel(final APICallSelector apiCallSelector, final nl.galtatia.mrtd.model.api.APICall apiCall)",
                e
            );
        }
    }

    @Override public Loggable log(final LDSFile ldsFile, final byte... bytes) {
        // Short form with no EF filter; the null set is passed on to the SOD projection.
        return log(ldsFile, null, bytes);
    }

    @Override
    public Loggable log(
        final LDSFile ldsFile, final Set<String> efFilesToInclude, final byte... bytes
    ) {

        // Dispatches on the jmrtd file class; each recognised data group is projected into its own
        // Document slot, and the early returns still run the after hook. Only the DG14, DG15 and
        // SOD projections receive the raw bytes, only the SOD one receives efFilesToInclude, and
        // files of any other class are ignored.
        if (ldsFile == null) {

            return this;
        }

        try {
            applyBeforeChange();
            if (ldsFile instanceof DG2File) {
                final ICAODG2 data;
                final DG2File dgFile;
                dgFile = (DG2File) ldsFile;
                data = icaoDataGroupsProjector
                    .projectDg2(dgFile)
                    .unwrap();
                getInitDocument().setDg2(data);
                return this;

            }

            if (ldsFile instanceof DG7File) {
                final ICAODG7 data;
                final DG7File dgFile;
                dgFile = (DG7File) ldsFile;
                data = icaoDataGroupsProjector
                    .projectDg7(dgFile)
                    .unwrap();
                getInitDocument().setDg7(data);
                return this;
            }

            // The fully qualified names select the ICAO DG12 and COM classes rather than the
            // driving licence classes imported at the top.
            if (ldsFile instanceof org.jmrtd.lds.icao.DG12File) {
                final ICAODG12 data;
                final org.jmrtd.lds.icao.DG12File dgFile;

                dgFile = (org.jmrtd.lds.icao.DG12File) ldsFile;
                data = icaoDataGroupsProjector
                    .projectDg12(dgFile)
                    .unwrap();
                getInitDocument().setDg12(data);
                return this;
            }

            if (ldsFile instanceof DG14File) {
                final ICAODG14 data;
                final DG14File dgFile;

                dgFile = (DG14File) ldsFile;
                data = icaoDataGroupsProjector
                    .projectDg14(bytes, dgFile)
                    .unwrap();
                getInitDocument().setDg14(data);
                return this;
            }

            if (ldsFile instanceof DG15File) {
                final ICAODG15 data;
                final DG15File dgFile;

                dgFile = (DG15File) ldsFile;
                data = icaoDataGroupsProjector
                    .projectDg15(bytes, dgFile)
                    .unwrap();

                getInitDocument().setDg15(data);
                return this;
            }

            if (ldsFile instanceof org.jmrtd.lds.icao.COMFile) {
                final ICAOEFCOM data;
                final org.jmrtd.lds.icao.COMFile dgFile;

                dgFile = (org.jmrtd.lds.icao.COMFile) ldsFile;
                data = icaoDataGroupsProjector
                    .projectComFile(dgFile)
                    .unwrap();
                getInitDocument().setEFCOM(data);
                return this;
            }

            // Anything that reached this point and is not an SOD file matches none of the handled
            // classes and is dropped without a record.
            if (!(ldsFile instanceof SODFile)) {
                return this;
            }
            final EFSOD data;
            final SODFile sodFile;
            sodFile = (SODFile) ldsFile;
            data = verificationProjector
                .populateEfsod(bytes, sodFile, efFilesToInclude)
                .unwrap();
            getInitDocument().setEFSOD(data);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(LDSFile, Set<String>, byte...)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final Level level, final String message, final Throwable t) {
        // The message is written to the Logger before anything else, so a record appears even if
        // the conversion below fails.
        if (!isLoggable(level)) {
            return this;
        }
        try {
            logger.log(level, message, t);
            applyBeforeChange();
            final Optional<ExceptionLogItem> exceptionLogItem;
            final Optional<nl.galtatia.mrtd.model.ExceptionLogItem> exceptionModelLogItem;
            // The logging item is always attempted, the model item only when a session already
            // exists, so an error never creates a session on its own.
            exceptionLogItem = projectionSupport.toExceptionLogItem(t, message, level);
            if (exceptionLogItem.isPresent()) {
                getInitLogMessage();
                getInitExceptionLogItems().add(exceptionLogItem.get());
            }
            if (readIdSession != null) {
                exceptionModelLogItem = projectionSupport.toModelExceptionLogItem(t, message, level);
                if (exceptionModelLogItem.isPresent()) {
                    getInitReadIdSession()
                        .getExceptions()
                        .add(exceptionModelLogItem.get());

                }
            }
        } catch (Exception exception) {
            // Uses the Logger directly, since calling log here could fail the same way again and
            // recurse.
            logger.log(Level.SEVERE, "Exception in log(Level, String, Throwable)", exception);
            return this;
        } finally {

            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final Level level, final Throwable t) {
        // Checks the level first so a filtered call returns without any conversion, then logs with
        // an empty message.
        if (!isLoggable(level)) {
            return this;
        }

        return log(level, "", t);
    }

    @Override public Loggable log(final MRZOCR mrzData) {
        // A null value runs only the after hook. On success afterChange is called once directly
        // inside the try and again through applyAfterChange in finally, so an overriding hook sees
        // two calls for one log.
        if (mrzData == null) {
            applyAfterChange();
            return this;
        }

        try {
            applyBeforeChange();
            getInitLogMessage().setMRZOCR(mrzData);
            logMessage = afterChange(logMessage);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(MRZOCR)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * The engine name and OCR data are combined by projectionSupport.from before being stored; the
     * after hook likewise runs twice on success.
     */
    @Override public Loggable log(final String engine, final MRZOCR mrzData) {
        if (mrzData == null) {
            applyAfterChange();
            return this;
        }

        try {
            applyBeforeChange();
            getInitLogMessage()
                .setMRZOCR(projectionSupport.from(engine, mrzData).unwrap());
            logMessage = afterChange(logMessage);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(final String, MRZOCR)", e);
        } finally {
            applyAfterChange();
        }
        return this;

    }

    @Override
    public Loggable log(final nl.galtatia.euedl.lds.DG12File dg12File, final String text) {
        // Driving licence DG12 is projected together with the optional text; the
        // DrivingLicenseFile dispatcher reaches this method with null text.
        if (dg12File == null) {
            return this;
        }

        try {
            applyBeforeChange();
            final EDLDG12 edldg12;

            edldg12 = edlDataGroupsProjector
                .projectDg12(dg12File, text)
                .unwrap();
            getInitDocument().setEdldg12(edldg12);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.euedl.lds.DG12File,String)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override public Loggable log(final App app) {
        // Only the log message gets the App; the session has no counterpart written here.
        if (app == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            getInitLogMessage()
                .setApp(app);
        } catch (Exception e) {
            log(Level.SEVERE, "log(nl.galtatia.logging.data.App)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final Lib lib) {
        // Replaces the Lib node of the message, so configuration preferences stored under the
        // previous Lib are no longer reachable from it.
        if (lib == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            getInitLogMessage()
                .setLib(lib);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.Lib)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * Create a {@link App} object based upon data in a {@link
     * nl.galtatia.mrtd.model}
     * {@link nl.galtatia.mrtd.model.App} and set the given projected
     * object on our root
     * {@link LogMessage}.
     *
     * @param app the model {@link nl.galtatia.mrtd.model.App}.
     * @return {@link Loggable} with the app set as the logging model.
     */
    @Override public Loggable log(final nl.galtatia.mrtd.model.App app) {
        if (app == null) {
            applyAfterChange();
            return this;
        }
        // The session is not updated here, unlike the model device info, lib and document metadata
        // variants.
        try {
            applyBeforeChange();
            getInitLogMessage()
                .setApp(miscProjector.from(app).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception log(nl.galtatia.mrtd.model.App)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * Convert the model {@link nl.galtatia.mrtd.model.ChipType}s to
     * logging {@link nl.galtatia.logging.data.ChipType}s and set them,
     * sorted, on the chip of the {@link LogMessage}.
     *
     * @param mrtdChipTypes the model {@link nl.galtatia.mrtd.model.ChipType}
     * extracted from the model document.
     * @return {@link Loggable} with the set of chip types set as the
     * logging model.
     */
    @Override public Loggable log(final ChipType[] mrtdChipTypes) {
        try {
            applyBeforeChange();
            final Chip chip = getInitChip();
            final List<nl.galtatia.logging.data.ChipType> loggingChipTypes;

            if (mrtdChipTypes == null) {
                chip.setChipTypes(null);
                return this;
            }
            loggingChipTypes = convertChipTypes(mrtdChipTypes);

            // If nothing converts, the method returns without touching the chip, so earlier chip
            // types stay in place rather than being cleared.
            if (loggingChipTypes.isEmpty()) {
                return this;
            }

            final nl.galtatia.logging.data.ChipType[] chipTypes;
            chipTypes = loggingChipTypes.toArray(new nl.galtatia.logging.data.ChipType[loggingChipTypes.size()]);
            Arrays.sort(chipTypes);
            chip.setChipTypes(chipTypes);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception log(nl.galtatia.mrtd.model.ChipType[])", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final nl.galtatia.mrtd.model.DeviceInfo deviceInfo) {
        // The session keeps the model device info and the message gets the version converted by
        // miscProjector.
        if (deviceInfo == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            getInitReadIdSession().setDeviceInfo(deviceInfo);
            getInitLogMessage()
                .setDeviceInfo(miscProjector.from(deviceInfo).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.DeviceInfo)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override public Loggable log(final nl.galtatia.mrtd.model.ExceptionLogItem exceptionLogItem) {
        // A null item runs no hooks. The logging conversion is added when present, and the
        // original item goes into the session only if a session exists; failures go straight to
        // the Logger, so this path cannot recurse into itself.
        if (exceptionLogItem == null) {
            return this;
        }

        try {
            applyBeforeChange();
            final Optional<ExceptionLogItem> loggingItem;
            loggingItem = projectionSupport.fromModelExceptionLogItem(exceptionLogItem);
            if (loggingItem.isPresent()) {
                getInitExceptionLogItems().add(loggingItem.get());
            }

            if (readIdSession != null) {
                readIdSession
                    .getExceptions()
                    .add(exceptionLogItem);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "log(nl.galtatia.mrtd.model.ExceptionLogItem)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final nl.galtatia.mrtd.model.Lib mrtdLib) {
        // The session keeps the model Lib and the message gets its projection, replacing both Lib
        // nodes together with their preferences.
        if (mrtdLib == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            getInitReadIdSession().setLib(mrtdLib);
            getInitLogMessage()
                .setLib(miscProjector.from(mrtdLib).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(final nl.galtatia.mrtd.model.Lib)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final org.jmrtd.lds.icao.DG11File icaoDG11File, final org.jmrtd.lds.icao.DG1File icaoDG1File) {
        // Only the DG11 file is required; the DG1 file is not checked here and is handed to the
        // projector with it. afterChange is also called directly, so it runs twice on success.
        if (icaoDG11File == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            final ICAODG11 icaodg11;
            icaodg11 = icaoDataGroupsProjector
                .projectDg11(icaoDG11File, icaoDG1File)
                .unwrap();
            getInitDocument().setDg11(icaodg11);
            logMessage = afterChange(logMessage);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(org.jmrtd.lds.icao.DG11File, org.jmrtd.lds.icao.DG1File)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * No image type; the text is passed on as the MRZ text.
     */
    @Override public Loggable log(final org.jmrtd.lds.icao.DG1File dg1File, final String text) {
        return log(dg1File, null, text);
    }

    @Override
    public Loggable log(final org.jmrtd.lds.icao.DG1File dg1File, final ImageType imageType, final String mrzText
    ) {

        // Both hooks run twice on success: beforeChange directly and through applyBeforeChange,
        // afterChange directly and through applyAfterChange.
        if (dg1File == null) {
            applyAfterChange();
            return this;
        }
        try {
            applyBeforeChange();
            logMessage = beforeChange(logMessage);

            final ICAODG1 currentLogDg1;
            currentLogDg1 = getInitDg1();
            // The projector receives the current DG1 node as its target and its return value is
            // discarded, so repeated calls write into the same node.
            icaoDataGroupsProjector
                .projectDg1(dg1File, currentLogDg1, imageType, mrzText);

            logMessage = afterChange(logMessage);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(org.jmrtd.lds.icao.DG1File, String)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override public Loggable log(final VerificationStatus verificationStatus) {
        // As with access control, the projector receives the chip's current verification status as
        // its target; a null status runs no hooks.
        if (verificationStatus == null) {
            return this;
        }
        try {
            applyBeforeChange();
            final Chip chip = getInitChip();

            verificationProjector.convertVerificationStatus(verificationStatus, chip.getVerificationStatus());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(VerificationStatus)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override public Loggable log(
        final NFCReaderPhase readerPhase, final int apduEventCount, final int bytesReceived,
        final int bytesSent, final int duration, final int maxAPDUsize,
        final int maxResponseAPDUsize, final String readerStatus
    ) {
        // Stores one performance metric per reader phase in both trees, replacing any earlier
        // metric for that phase, and also prints each value through projectionSupport.logMetric. A
        // null phase makes requireNonNull throw inside the try, which is logged rather than passed
        // to the caller.
        try {
            applyBeforeChange();
            Objects.requireNonNull(readerPhase);
            final String phase = readerPhase.name();
            projectionSupport.logMetric(apduEventCount, "Phase " + phase + ". APDUsExchanged: %s ");
            projectionSupport.logMetric(bytesReceived, "Phase " + phase + ". Received: %s ");
            projectionSupport.logMetric(bytesSent, "Phase  " + phase + ". Sent: %s ");
            projectionSupport.logMetric(duration, "Phase " + phase + ". Duration: %s ");
            projectionSupport.logMetric(maxAPDUsize, "Phase " + phase + ". maxCommandAPDUSize: %s ");
            projectionSupport.logMetric(maxResponseAPDUsize, "Phase " + phase + ". maxResponseAPDUSize: %s ");
            final NFCPerformanceMetric nfcPerformanceMetric;
            nfcPerformanceMetric = NFCPerformanceMetric.of(
                apduEventCount, bytesReceived, bytesSent,
                duration, maxAPDUsize, maxResponseAPDUsize, readerStatus
            );
            final nl.galtatia.mrtd.model.NFCPerformanceMetric nfcPerformanceMetricModel;
            nfcPerformanceMetricModel = nl.galtatia.mrtd.model.NFCPerformanceMetric.of(
                apduEventCount, bytesReceived,
                bytesSent, duration, maxAPDUsize, maxResponseAPDUsize, readerStatus
            );

            final NFC initNfc = getInitNfc();
            final nl.galtatia.mrtd.model.NFC initNfcModel;
            initNfcModel = getInitNfcModel();

            nl.galtatia.logging.data.NFCPerformanceMetrics nfcPerformanceMetrics;
            final nl.galtatia.mrtd.model.NFCPerformanceMetrics nfcPerformanceMetricsModel;

            // The logging metrics holder is created here on demand, while the model holder is
            // already guaranteed by getInitNfcModel.
            nfcPerformanceMetrics = initNfc.getNfcPerformanceMetrics();
            if (nfcPerformanceMetrics == null) {
                nfcPerformanceMetrics = new nl.galtatia.logging.data.NFCPerformanceMetrics();
                initNfc.setNfcPerformanceMetrics(nfcPerformanceMetrics);
            }

            nfcPerformanceMetricsModel = initNfcModel.getNfcPerformanceMetrics();
            // Each phase writes the same values to its own slot in both holders; an unknown phase
            // throws and is logged after the holders were already created.
            switch (readerPhase) {
            case ACCESS_CONTROL:
                nfcPerformanceMetricsModel.setAccessControl(nfcPerformanceMetricModel);
                nfcPerformanceMetrics.setAccessControl(nfcPerformanceMetric);
                break;
            case DOCUMENT:
                nfcPerformanceMetricsModel.setDocument(nfcPerformanceMetricModel);
                nfcPerformanceMetrics.setDocument(nfcPerformanceMetric);
                break;
            case LDS_BUFFERING:
                nfcPerformanceMetricsModel.setLdsBuffering(nfcPerformanceMetricModel);
                nfcPerformanceMetrics.setLdsBuffering(nfcPerformanceMetric);
                break;
            case VERIFICATION:
                nfcPerformanceMetricsModel.setVerification(nfcPerformanceMetricModel);
                nfcPerformanceMetrics.setVerification(nfcPerformanceMetric);
                break;
            default:
                throw new IllegalStateException("Unknown Reader phase in logging.");
            }

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(NFCReaderPhase, int, int, int, int, nt, int, String)", e);
        } finally {
            applyAfterChange();
        }

        return this;
    }

    @Override public Loggable log(
        final NFCReaderPhase readerPhase,
        final nl.galtatia.mrtd.model.NFCPerformanceMetric nfcPerformanceMetric
    ) {
        // The metric object is read before delegating and outside any try, so a null metric throws
        // NullPointerException to the caller.
        return log(
            readerPhase,
            nfcPerformanceMetric.getApduEventCount(),
            nfcPerformanceMetric.getBytesReceived(),
            nfcPerformanceMetric.getBytesSent(),
            nfcPerformanceMetric.getDuration(),
            nfcPerformanceMetric.getMaxCommandAPDUSize(),
            nfcPerformanceMetric.getMaxResponseAPDUSize(),
            nfcPerformanceMetric.getReaderStatus()

        );
    }

    @Override public Loggable log(final NFC nfc) {
        // Replaces the logging NFC node with the argument, null included; attempts, counts and
        // metrics logged earlier on the old node are no longer reachable from the message.
        try {
            applyBeforeChange();
            getInitLogMessage().setNFC(nfc);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.NFC)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * Project the model {@link nl.galtatia.mrtd.model.NFC} to the
     * {@link NFC}
     * and set this {@link NFC} on the {@link LogMessage}.
     *
     * @param nfc {@link nl.galtatia.mrtd.model.NFC} object to be logged.
     * @return {@link Loggable} with the NFC object logged.
     */

    @Override public Loggable log(final nl.galtatia.mrtd.model.NFC nfc) {
        try {
            // The session keeps the model node and the message gets its projection, so any NFC
            // data logged field by field before is replaced in both trees.
            applyBeforeChange();
            getInitReadIdSession().setNFC(nfc);
            getInitLogMessage().setNFC(miscProjector.from(nfc).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFC)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * Set the given Chip object to the chip logged directly on the
     * {@link LogMessage}.
     *
     * @param chip logging Chip object to set.
     * @return Instance of {@link Loggable}
     */
    @Override public Loggable log(final Chip chip) {
        try {
            applyBeforeChange();
            // A null chip is stored as given; the next getInitChip call then creates an empty one.
            getInitLogMessage().setChip(chip);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.Chip)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final NFCChipSupport nfcChipSupport) {
        if (nfcChipSupport == null) {
            applyAfterChange();
            return this;
        }
        try {
            // The session keeps the enum value and the message its name from
            // projectionSupport.toName; a null value runs only the after hook.
            applyBeforeChange();

            getInitDocumentMetadataModel().setNfcChipSupport(nfcChipSupport);
            getInitDocumentMetadata().setNfcChipSupport(projectionSupport.toName(nfcChipSupport));
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFCChipSupport)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final NFCReadLocation nfcReadLocation) {
        if (nfcReadLocation == null) {
            applyAfterChange();
            return this;
        }
        try {
            // Same pattern as the chip support method: enum in the session, its name in the
            // message.
            applyBeforeChange();
            getInitDocumentMetadataModel().setNfcReadLocation(nfcReadLocation);
            getInitDocumentMetadata().setNfcReadLocation(projectionSupport.toName(nfcReadLocation));
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFCReadLocation)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final AccessControlLimitation accessControlLimitation) {
        if (accessControlLimitation == null) {
            applyAfterChange();
            return this;
        }
        try {
            // Same pattern again for the access control limitation, model side first.
            applyBeforeChange();
            getInitDocumentMetadataModel().setAccessControlLimitation(accessControlLimitation);
            getInitDocumentMetadata().setAccessControlLimitation(projectionSupport.toName(accessControlLimitation));
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.AccessControlLimitation)", e);
        } finally {
            applyAfterChange();
        }
        return this;
    }

    /**
     * Create a new {@link DocumentMetadata logging DocumentMetadata}
     * object and populate this object with the
     * data based on the given {@link nl.galtatia.mrtd.model.DocumentMetadata}.
     * Set the
     * created {@link DocumentMetadata} onto the log message.
     *
     * @param documentMetadata {@link nl.galtatia.mrtd.model.DocumentMetadata}
     * object to project and log
     * @return {@link Loggable} with the data set onto the
     * {@link LogMessage}.
     */
    @Override public Loggable log(final nl.galtatia.mrtd.model.DocumentMetadata documentMetadata) {
        if (documentMetadata == null) {
            applyAfterChange();
            return this;
        }
        try {
            // The session keeps the given model metadata, and the message gets a new metadata
            // object built by miscProjector, which replaces any fields logged one by one earlier.
            applyBeforeChange();
            getInitReadIdSession().setDocumentMetadata(documentMetadata);
            getInitLogMessage()
                .setDocumentMetadata(miscProjector.from(documentMetadata).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.DocumentMetadata)", e);
        } finally {
            applyAfterChange();
        }

        return this;

    }

    @Override public Loggable log(final AccessControlPreference accessControlPreference) {
        if (accessControlPreference == null) {
            applyAfterChange();
            return this;
        }
        try {
            // Both preference trees are reached through their Lib nodes, which are created when
            // missing; the session keeps the enum and the message its name.
            applyBeforeChange();
            getInitMrtdConfigurationPreferencesModel().setAccessControlPreference(accessControlPreference);
            getInitMrtdConfigurationPreferences().setAccessControlPreference(projectionSupport.toName(
                accessControlPreference
            ));
        } catch (Exception e) {
            log(
                Level.SEVERE,
                "Exception in log(nl.galtatia.mrtd.model.AccessControlPreference)",
                e
            );
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
        if (extendedLengthAPDUPreference == null) {
            applyAfterChange();
            return this;
        }
        try {
            // Same two-tree pattern as the access control preference, for the extended length APDU
            // preference.
            applyBeforeChange();

            getInitMrtdConfigurationPreferencesModel().setExtendedLengthAPDUPreference(extendedLengthAPDUPreference);
            getInitMrtdConfigurationPreferences().setExtendedLengthAPDUPreference(projectionSupport.toName(
                extendedLengthAPDUPreference
            ));
        } catch (Exception e) {
            log(
                Level.SEVERE,
                "Exception in  log(nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference)",
                e
            );
        } finally {
            applyAfterChange();
        }
        return this;
    }

    @Override public Loggable log(final APICallSelector selector, final APICall call) {
        // No try block: both helpers catch and log their own failures. The model slot is written
        // first, and a null selector makes both helpers return unchanged while the hooks still
        // run.
        applyBeforeChange();
        addModelApiCall(selector, call);
        addApiCallData(selector, call);
        applyAfterChange();
        return this;
    }

    @Override public Loggable log(final ImageType imageType, final VIZCaptureTrace vizCaptureTrace) {
        // A null type or trace runs no hooks; otherwise the trace is set on the logging capture
        // for that side, which is created if needed.
        if (imageType == null) {
            return this;
        }
        if (vizCaptureTrace == null) {
            return this;
        }

        try {
            applyBeforeChange();
            final VIZCapture vizCapture = getVizCapture(imageType);
            vizCapture.setCaptureTrace(vizCaptureTrace);
        } catch (Exception e) {
            log(
                Level.SEVERE,
                "log(final ImageType imageType, final  VIZCaptureTrace vizCaptureTrace)",
                e
            );
        } finally {
            applyAfterChange();
        }
        return this;

    }

    /**
     * Extension point: subclasses can inspect or replace the log message after each change, and
     * the default returns it unchanged. A null return leaves the field null until the next getInit
     * call creates a new message.
     */
    protected LogMessage afterChange(LogMessage logMessage) {
        return logMessage;
    }

    /**
     * Counterpart run before each change; its return value also becomes the current log message.
     */
    protected LogMessage beforeChange(LogMessage logMessage) {
        return logMessage;
    }

    /**
     * @param type a single model {@link ImageType type} as per {@link
     * ImageType}.
     * @return The {@link nl.galtatia.logging.data.VIZCapture} corresponding
     * to the given model {@link ImageType}.
     */
    final VIZCapture getVizCapture(final ImageType type) {
        if (type == null) {
            return null;
        }
        // Each side maps to its own lazily created capture; unlike getVizCaptureResult this
        // returns the capture itself, which serves as the target for capture traces and image
        // projection.
        switch (type) {
        case FRONT:
            return getInitFrontVizCapture();

        case BACK:
            return getInitBackVizCapture();

        case CUSTOM:
            return getInitCustomVizCapture();

        default:
            throw new IllegalStateException("Unknown VIZ kind");

        }

    }
}
