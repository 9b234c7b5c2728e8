/*
 * Runs one NFC document read on a pool thread and relays each stage of it to the NFCSession, the
 * read event logger and the client's progress callback. start() submits a task that builds the
 * interpreter for the request's document type, opens a CardService on the IsoDep tag and hands
 * this handler to a new MRTDReader as its callback. The reader then calls the on* methods in stage
 * order: document, access control, LDS start, each data group, LDS finished, verification,
 * document finished. Each relay logs and swallows exceptions thrown by the client callback, and
 * LIGHT sessions receive nulls in place of raw COM, SOD and data group bytes. The cleanup action
 * runs when the document finishes or the task fails.
 */
package nl.galtatia.nfcjmrtd;

import android.nfc.tech.IsoDep;

import java.security.Security;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;

import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.mrtd.EACCACallbacks;
import nl.galtatia.mrtd.EDLInterpreter;
import nl.galtatia.mrtd.ExceptionLogger;
import nl.galtatia.mrtd.ExtendedReaderStatus;
import nl.galtatia.mrtd.ICAOInterpreter;
import nl.galtatia.mrtd.InterpretedBytes;
import nl.galtatia.mrtd.InterpreterUtil;
import nl.galtatia.mrtd.JMRTDSecurityProvider;
import nl.galtatia.mrtd.MRTDCallback;
import nl.galtatia.mrtd.MRTDReader;
import nl.galtatia.mrtd.MRTDVerifier;
import nl.galtatia.mrtd.ReaderConfig;
import nl.galtatia.mrtd.ReaderConfigBuilder;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.VerifierConfig;
import nl.galtatia.mrtd.VerifierConfigBuilder;
import nl.galtatia.mrtd.VerifierFactory;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.ConsolidatedDocumentContentContributor;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.SessionType;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.util.Cancellable;

import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.AccessControlOption;
import nl.galtatia.nfcjmrtd.concurrent.ReadExecutors;
import nl.galtatia.nfcjmrtd.utils.NfcSessionStore;
import nl.galtatia.nfcjmrtd.utils.ReadIdSecurityProvider;
import nl.galtatia.nfcjmrtd.utils.Stopwatch;

import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;

/**
 * Bridges JMRTD's {@link MRTDCallback} model to the SDK's progress callback while feeding read data
 * into the session. It interprets data groups and sends the callbacks at the different stages.
 *
 * This class represents a single read operation.
 */
class DocumentReadHandler implements MRTDCallback, Cancellable {

    private static final Logger logger = Logger.getLogger("nl.galtatia.nfcjmrtd");
    private final NfcReadLogger readEventSink;
    /**
     * Passed in from outside and never reset. It is logged alongside readStart, so a result can
     * report time since the first attempt and time since this tag's document start.
     */
    private final Stopwatch.TimeMark firstAttemptStart;
    private final ExceptionLogger exceptionLogger;
    private final ReadIDSession readIdSession;
    private final NFCSession nfcSession;
    private final MRTDReadRequest readRequest;
    private final EACCACallbacks eaccaCallbacks;
    private final MRTDVerifier verifier;
    /**
     * Handed unchanged to the reader config through withAAChallenge.
     */
    private final byte[] aaChallenge;
    private final MRTDProgressCallback progressCallback;
    private final Runnable cleanupAction;
    private final IsoDep isoDep;
    /**
     * Keyed by data group number, so a TreeMap iterates in ascending order. Filled by
     * onDGFinished, cleared by onDocumentStart and passed to logLdsBuffering. A second object for
     * the same number replaces the first.
     */
    private final Map<Integer, Object> dataGroups = new TreeMap<>();

    private static final APDUListener apduListener = null;
    /* mutable */
    private DocumentType documentType;
    /**
     * Created inside the read task. If cancel runs before the task has created it, only the Future
     * is cancelled.
     */
    private MRTDReader reader;
    private ReaderConfig readerConfig;
    /**
     * Null until onLDSStart stores it. It is then forwarded with onLDSFinished and
     * onDocumentFinished for sessions that are not LIGHT.
     */
    private byte[] sodBytes;
    /**
     * initInterpreter creates exactly one of these two interpreters, chosen by the request's
     * document type; the other stays null.
     */
    private EDLInterpreter edlInterpreter = null;
    private ICAOInterpreter icaoInterpreter = null;
    private Stopwatch.TimeMark readStart;
    private Future<?> readFuture;
    /** Whether the access control outcome has been recorded for this read. */
    private boolean accessControlReported;

    /**
     * Construction has side effects before any read starts. It registers a security provider,
     * builds the verifier from the request's trusted certificate stores and counts an attempt in
     * NfcSessionStore, so a handler that is built but never started still counts as an attempt.
     */
    public DocumentReadHandler(ReadIDSession readIdSession,
                               MRTDReadRequest readRequest,
                               Stopwatch.TimeMark firstAttemptStart,
                               NfcReadLogger readEventSink,
                               EACCACallbacks eaccaCallbacks,
                               MRTDProgressCallback progressCallback,
                               byte[] aaChallenge,
                               Runnable cleanupAction,
                               IsoDep isoDep) {
        // Security.addProvider appends at the lowest priority and returns -1 without change when a
        // provider of that name is already installed, so building many handlers does not stack
        // duplicates.
        Security.addProvider(new ReadIdSecurityProvider());
        this.readEventSink = readEventSink;
        this.firstAttemptStart = firstAttemptStart;
        // Every exception reported by the reader or verifier goes both to the read event sink, for
        // the uploaded log, and to the java.util.logging logger.
        this.exceptionLogger = (logLevel, t) -> {
            readEventSink.logThrowable(logLevel, t);
            logger.log(logLevel, "Exception in reader or verifier", t);
        };
        this.readIdSession = readIdSession;
        this.nfcSession = readIdSession.getNFCSession();
        this.readRequest = readRequest;
        this.eaccaCallbacks = eaccaCallbacks;
        // The begin and end calls bracket only the verifier construction. The finally block
        // restores the provider preference even if the factory throws, and in that case the
        // constructor fails.
        Object bcToken = JMRTDSecurityProvider.beginPreferBouncyCastleProvider();
        try {
            this.verifier = new VerifierFactory()
                    .getVerifierFromTrustedCertStores(readRequest.getTrustedCertStores(), exceptionLogger);
        } finally {
            JMRTDSecurityProvider.endPreferBouncyCastleProvider(bcToken);
        }
        this.aaChallenge = aaChallenge;
        this.progressCallback = progressCallback;
        this.cleanupAction = cleanupAction;
        this.isoDep = isoDep;
        this.accessControlReported = false;

        // Count this read attempt against the session.
        NfcSessionStore.incrementAttempts(readIdSession);
    }

    /**
     * The pool comes from ReadExecutors, given the tag's current transceive timeout in
     * milliseconds. The returned Future is kept so that cancel can interrupt the task.
     */
    private void startReadTask() {
        this.readFuture = ReadExecutors.getInstance(isoDep.getTimeout())
                .getThreadPool()
                .submit(() -> {
                    // Stays null until begin returns, so the finally block only ends a preference
                    // that was actually begun.
                    Object bcToken = null;
                    try {
                        bcToken = JMRTDSecurityProvider.beginPreferBouncyCastleProvider();
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        // Runs before the card service is opened. A null or unsupported document
                        // type throws here and takes the catch path without any card traffic.
                        initInterpreter();
                        // A null service takes the same failure steps as an exception: cleanup
                        // first, then the failed-read log, then sendLog.
                        CardService cardService = CardService.getInstance(isoDep);
                        if (cardService != null) {
                            this.readerConfig = buildReaderConfig(readRequest, aaChallenge);
                            VerifierConfig verifierConfig = buildVerifierConfig(readRequest);
                            // A new reader is made for each task and stored in the field so that
                            // cancel can reach it.
                            reader = new MRTDReader(verifier, exceptionLogger);
                            // Passes this handler as the MRTDCallback, so the on* methods below
                            // are invoked by the reader with the session's key spec and both
                            // configs.
                            reader.read(cardService, readRequest.getAccessKeySpec(), readerConfig,
                                    verifierConfig, apduListener, this, eaccaCallbacks);
                        } else {
                            logger.severe("Could not build service from IsoDep");
                            runCleanup();
                            readEventSink.logFailedRead(readRequest, this.firstAttemptStart, readStart);
                            readEventSink.sendLog();
                        }
                    } catch (Exception e) {
                        // Catches any Exception from interpreter setup, config building or the
                        // read itself. Errors are not caught here, and they bypass cleanup and the
                        // failed-read log.
                        logger.log(Level.WARNING, "Exception in reading task", e);
                        readEventSink.logThrowable(Level.SEVERE, e);
                        runCleanup();
                        readEventSink.logFailedRead(readRequest, this.firstAttemptStart, readStart);
                        readEventSink.sendLog();
                    } finally {
                        if (bcToken != null) {
                            JMRTDSecurityProvider.endPreferBouncyCastleProvider(bcToken);
                        }
                    }
                });
    }

    /**
     * The interpreter is created on the read thread, before the read that uses it. A missing or
     * unsupported document type throws there and ends the read task as a failed read.
     */
    private void initInterpreter() {
        DocumentType docType = readRequest.getDocumentType();
        logger.info("DocumentType = " + docType);
        // The explicit check gives a clear message; switching on a null enum would otherwise throw
        // a NullPointerException.
        if (docType == null) {
            throw new IllegalStateException("Document type is null");
        }
        switch (docType) {
            case ICAO_MRTD:
                icaoInterpreter = new ICAOInterpreter();
                break;
            case EU_EDL:
                edlInterpreter = new EDLInterpreter();
                break;
            default:
                throw new IllegalStateException("Unsupported document type: " + docType);
        }
    }

    /**
     * Each call submits a new read task and replaces readFuture with it.
     */
    public void start() {
        startReadTask();
    }

    @Override
    public void cancel() {
        if (reader != null) {
            reader.cancel();
        }
        if (readFuture != null && !readFuture.isCancelled() && !readFuture.isDone()) {
            this.readFuture.cancel(true);
        }
    }

    @Override
    public void onAccessControlFinished(AccessControlType mechanism, KeySpec keySpec, AccessControlStatus accessControlStatus, ExtendedReaderStatus readerStatusExtended) {
        // Record the access control outcome only once per read.
        if (!accessControlReported) {
            NfcSessionStore.recordOutcome(readIdSession, mechanism, accessControlStatus,
                    readerStatusExtended.getReaderStatus());
            accessControlReported = true;
        }

        ReaderStatus readerStatus = readerStatusExtended.getReaderStatus();
        readEventSink.logAccessControl(accessControlStatus, readerStatusExtended);
        // Any status other than READING marks BAC as failed on the session, whatever mechanism was
        // reported.
        if (readerStatus != ReaderStatus.READING) {
            nfcSession.onBACFailed();
        }
        nfcSession.setAccessControlStatus(accessControlStatus);
        try {
            // Client exceptions are logged and not rethrown, so a faulty callback cannot stop the
            // reader.
            progressCallback.onAccessControlFinished(readIdSession, keySpec, accessControlStatus, readerStatus);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onAccessControlFinished callback", t);
        }
    }

    @Override
    public void onAccessControlStart(AccessControlType accessControlType, KeySpec keySpec) {
        try {
            progressCallback.onAccessControlStart(readIdSession, keySpec);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onAccessControlStart callback", t);
        }
    }

    @Override
    public void onDGFinished(int dgNumber, Object dg, byte[] dgBytes, ExtendedReaderStatus readerStatusExtended) {
        ReaderStatus readerStatus = readerStatusExtended.getReaderStatus();
        try {
            dataGroups.put(dgNumber, dg);
            if (readerStatus != ReaderStatus.READING) {
                nfcSession.onDGFailed(dgNumber);
            }
            nfcSession.onDGFinished(dgNumber, dgBytes);
            // Only ICAO_MRTD and EU_EDL are interpreted; any other document type skips
            // interpretation but still updates the session and callback.
            switch (documentType) {
                case ICAO_MRTD:
                    interpretIcaoDataGroup(dgNumber, dg);
                    break;
                case EU_EDL:
                    interpretEdlDataGroup(dgNumber, dg);
                    break;
            }
            ConsolidatedIdentityData identityData = readIdSession.getConsolidatedIdentityData();
            // The consolidated data is created on the first data group and reused after that, so
            // contributions from later groups accumulate in one object.
            if (identityData == null) {
                identityData = new ConsolidatedIdentityData();
                readIdSession.setConsolidatedIdentityData(identityData);
            }
            // Pull any early data from DGs.
            ConsolidatedDocumentContentContributor.contributeTo(identityData, readIdSession);
        } finally {
            try {
                // A null session type is treated as STANDARD. Only LIGHT suppresses the raw data
                // group bytes in the callback.
                SessionType sessionType = readIdSession.getSessionType();
                if (sessionType == null) {
                    sessionType = SessionType.STANDARD;
                }
                switch (sessionType) {
                    case LIGHT:
                        progressCallback.onDGFinished(readIdSession, dgNumber, null, readerStatus);
                        break;
                    default:
                        progressCallback.onDGFinished(readIdSession, dgNumber, dgBytes, readerStatus);
                        break;
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception in onDGFinished callback", t);
            }
        }
    }

    @Override
    public void onDGProgress(int dgNumber, int readInChunk, int dgSize, int alreadyRead, int ldsSize) {
        try {
            progressCallback.onDGProgress(readIdSession, dgNumber, readInChunk, dgSize, alreadyRead, ldsSize);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onDGProgress callback", t);
        }
    }

    @Override
    public void onDGStart(int dgID) {
        try {
            progressCallback.onDGStart(readIdSession, dgID);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onDGStart callback", t);
        }
    }

    @Override
    public void onDocumentFinished(DocumentType documentType,
                                   Map<Integer,
                                           InterpretedBytes<Object>> interpretedBytesMap,
                                   AccessControlStatus accessControlStatus,
                                   VerificationStatus verificationStatus,
                                   ExtendedReaderStatus readerStatusExtended) {
        Map<Integer, byte[]> dataGroupBytes = InterpreterUtil.toDataGroupBytes(interpretedBytesMap);
        ReaderStatus readerStatus = readerStatusExtended.getReaderStatus();
        runCleanup();

        // Record a BAC failure when the read failed fatally before any access control outcome was reported.
        if (!accessControlReported
                && !AccessControlOption.PACE_PREFERRED.equals(readRequest.getAccessControlOption())
                && AccessControlStatus.Verdict.UNKNOWN.equals(accessControlStatus.getBAC())
                && !accessControlStatus.isPACESucceeded()
                && ReaderStatus.FAILED_FATAL.equals(readerStatus)
                && ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID.equals(readerStatus.getReason())) {
            // All six conditions must hold. For example, a BAC_ONLY request whose reader fails
            // fatally with COULD_NOT_SELECT_AID, with BAC verdict UNKNOWN and no PACE success,
            // stores a BAC outcome here. The same failure under PACE_PREFERRED stores nothing.
            NfcSessionStore.recordOutcome(readIdSession, AccessControlType.BAC,
                    accessControlStatus, readerStatus);
            accessControlReported = true;
        }

        // The result is logged with both time marks and then flushed by sendLog, before the client
        // callback runs.
        readEventSink.logDocumentResult(readRequest, readerStatusExtended, this.firstAttemptStart, readStart);
        readEventSink.sendLog();

        try {
            SessionType sessionType = readIdSession.getSessionType();
            if (sessionType == null) {
                sessionType = SessionType.STANDARD;
            }
            switch (sessionType) {
                case LIGHT:
                    // LIGHT sessions get neither the SOD nor the data group bytes, only the reader
                    // status.
                    progressCallback.onDocumentFinished(readIdSession, null, null, readerStatus);
                    break;
                default:
                    progressCallback.onDocumentFinished(readIdSession, sodBytes, dataGroupBytes, readerStatus);
                    break;
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onDocumentFinished callback", t);
        }
    }

    @Override
    public void onDocumentStart(DocumentType documentType) {
        this.documentType = documentType;
        nfcSession.onDocumentStart(documentType);
        readStart = Stopwatch.markNow();
        dataGroups.clear();

        readEventSink.logTagFound();
        try {
            progressCallback.onDocumentStart(readIdSession, documentType);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onDocumentStart callback", t);
        }
    }

    @Override
    public void onLDSFinished(Map<Integer, InterpretedBytes<Object>> datagroupMap, ExtendedReaderStatus readerStatusExtended) {
        Map<Integer, byte[]> dataGroupBytes = InterpreterUtil.toDataGroupBytes(datagroupMap);
        readEventSink.logLdsBuffering(readerConfig, dataGroups, dataGroupBytes, readerStatusExtended);
        try {
            SessionType sessionType = readIdSession.getSessionType();
            if (sessionType == null) {
                sessionType = SessionType.STANDARD;
            }
            switch (sessionType) {
                case LIGHT:
                    progressCallback.onLDSFinished(readIdSession, null, null, readerStatusExtended.getReaderStatus());
                    break;
                default:
                    progressCallback.onLDSFinished(readIdSession, sodBytes, dataGroupBytes, readerStatusExtended.getReaderStatus());
                    break;
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onLDSFinished callback", t);
        }
    }

    @Override
    public void onLDSStart(List<Integer> sfiDGList,
                           Map<Integer, Integer> sfiSizes,
                           int totalLDSSize,
                           byte[] comBytes,
                           Object comObject,
                           byte[] sodBytes,
                           Object sodObject,
                           AccessControlStatus accessControlStatus,
                           VerificationStatus verificationStatus,
                           ExtendedReaderStatus readerStatusExtended) {
        try {
            readEventSink.logDataGroupFiles(comObject, sodObject, sodBytes);
            // The COM object is dispatched by its runtime class: the JMRTD COMFile goes to the
            // ICAO interpreter and the eDL COMFile to the eDL interpreter. A null or other object
            // goes to neither.
            if (comObject instanceof COMFile) {
                icaoInterpreter.withCOM((COMFile) comObject);
                logger.info("Handle COM for ICAO case");
            } else if (comObject instanceof nl.galtatia.euedl.lds.COMFile) {
                edlInterpreter.withCOM((nl.galtatia.euedl.lds.COMFile) comObject);
                logger.info("Handle COM for eDL case");
            }
            // Stored before the callbacks, so that onLDSFinished and onDocumentFinished can
            // forward it later.
            this.sodBytes = sodBytes;
            SessionType sessionType = readIdSession.getSessionType();
            // The BAC flag is split by document type. For example, an EU_EDL document with BAC
            // present gives bacAvailable false and eDLBacAvailable true.
            boolean bacAvailable = DocumentType.ICAO_MRTD == documentType && accessControlStatus.isBACPresent();
            boolean eDLBacAvailable = DocumentType.EU_EDL == documentType && accessControlStatus.isBACPresent();
            nfcSession.onFeaturesDiscovered(verificationStatus.isAAPresent(), bacAvailable, eDLBacAvailable, verificationStatus.isEACCAPresent(), accessControlStatus.isPACEPresent());
            nfcSession.setVerificationStatus(verificationStatus);
            if (sessionType == null) {
                sessionType = SessionType.STANDARD;
            }
            switch (sessionType) {
                case LIGHT:
                    progressCallback.onLDSStart(readIdSession, sfiSizes, totalLDSSize, null, null, null, null, accessControlStatus, verificationStatus);
                    break;
                default:
                    progressCallback.onLDSStart(readIdSession, sfiSizes, totalLDSSize, comBytes, comObject, sodBytes, sodObject, accessControlStatus, verificationStatus);
                    break;
            }
            // The session receives SOD and COM bytes only after the client callback has returned
            // without throwing.
            nfcSession.onSODFinished(sodBytes, comBytes);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onLDSStart callback", t);
        }
    }

    @Override
    public void onVerificationFinished(VerificationStatus verificationStatus, ExtendedReaderStatus readerStatusExtended) {
        // The session's status is updated before the client is notified, and the event is logged
        // after the callback.
        nfcSession.setVerificationStatus(verificationStatus);
        try {
            progressCallback.onVerificationFinished(readIdSession, readerStatusExtended.getReaderStatus());
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onVerificationFinished callback", t);
        }
        readEventSink.logVerification(verificationStatus, readerStatusExtended);
    }

    @Override
    public void onVerificationStart() {
        try {
            progressCallback.onVerificationStart(readIdSession);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onVerificationStart callback", t);
        }
    }

    /**
     * Called from onDocumentFinished and from both failure paths of the read task.
     */
    private void runCleanup() {
        this.cleanupAction.run();
    }

    /**
     * The data group number selects the cast and the interpreter method. DG6 is parsed as a JMRTD
     * DG2File. A group whose object has another class throws ClassCastException out of
     * onDGFinished. Numbers without a case are only logged.
     */
    private void interpretEdlDataGroup(int dgNumber, Object dg) {
        switch(dgNumber) {
            case 1:
                DG1File dg1 = (DG1File) dg;
                edlInterpreter.withDG1(dg1);
                break;
            case 5:
                DG5File dg5 = (DG5File) dg;
                edlInterpreter.withDG5(dg5);
                break;
            case 6:
                DG2File dg6 = (DG2File) dg;
                edlInterpreter.withDG6(dg6);
                break;
            case 11:
                DG11File dg11 = (DG11File) dg;
                edlInterpreter.withDG11(dg11);
                break;
            case 12:
                DG12File dg12 = (DG12File) dg;
                edlInterpreter.withDG12(dg12);
                break;
            default:
                logger.warning(String.format("Not interpreting DG%d: %s", dgNumber, dg != null ? dg.toString() : null));
        }
        // interpret() runs after every data group, so the session's document content is rebuilt
        // and replaced as each group arrives.
        readIdSession.setDocumentContent(edlInterpreter.interpret());
    }

    /**
     * Works like the eDL variant but with the ICAO data group classes. DG14 and DG15 are skipped
     * without a warning, yet the content is still reinterpreted afterwards.
     */
    private void interpretIcaoDataGroup(int dgNumber, Object dg) {
        switch (dgNumber) {
            case 1:
                org.jmrtd.lds.icao.DG1File dg1 = (org.jmrtd.lds.icao.DG1File) dg;
                icaoInterpreter.withDG1(dg1);
                break;
            case 2:
                DG2File dg2 = (DG2File) dg;
                icaoInterpreter.withDG2(dg2);
                break;
            case 7:
                DG7File dg7 = (DG7File) dg;
                icaoInterpreter.withDG7(dg7);
                break;
            case 11:
                org.jmrtd.lds.icao.DG11File dg11 = (org.jmrtd.lds.icao.DG11File) dg;
                icaoInterpreter.withDG11(dg11);
                break;
            case 12:
                org.jmrtd.lds.icao.DG12File dg12 = (org.jmrtd.lds.icao.DG12File) dg;
                icaoInterpreter.withDG12(dg12);
                break;
            case 14:
            case 15:
                // DG14 and DG15 are not interpreted here.
                break;
            default:
                logger.warning(String.format("Not interpreting DG%d: %s", dgNumber, dg != null ? dg.toString() : null));
        }
        readIdSession.setDocumentContent(icaoInterpreter.interpret());
    }

    /**
     * Without extended-length APDUs, the transceive size is 256 and the buffer block is 256 − 33 =
     * 223 bytes. With them, the transceive size is 65536 and the block size comes from the
     * request. Early EAC-CA and SFI reading are always off.
     */
    private static ReaderConfig buildReaderConfig(MRTDReadRequest readRequest, byte[] aaChallenge) {
        final int DEFAULT_APDU_SIZE = 256;
        final int MAX_BUFFER_SIZE_SHORT = DEFAULT_APDU_SIZE - 33;
        final int MAX_BUFFER_SIZE_LONG = 65536;
        AccessControlOption accessControlOption = readRequest.getAccessControlOption();
        return new ReaderConfigBuilder()
                .withDocumentType(readRequest.getDocumentType())
                .withPACEEnabled(readRequest.isPACEEnabled())
                .withBACByDefaultEnabled(readRequest.isBACByDefaultEnabled())
                .withAllowedFileList(readRequest.getAllowedFIDs())
                .withAAEnabled(readRequest.isAAEnabled())
                .withAAChallenge(aaChallenge)
                .withEACCAEnabled(readRequest.isEACCAEnabled())
                .withEarlyEACCA(false)
                .withSFIEnabled(false)
                .withMaxTranceiveSize(readRequest.isExtendedLengthAPDUEnabled() ? MAX_BUFFER_SIZE_LONG : DEFAULT_APDU_SIZE)
                .withMaxBufferBlockSize(readRequest.isExtendedLengthAPDUEnabled() ? readRequest.getExtendedLengthMaxBufferBlockSize() : MAX_BUFFER_SIZE_SHORT)
                .withPrimaryAccessControlFallbackEnabled(!AccessControlOption.BAC_ONLY.equals(accessControlOption) && !AccessControlOption.PACE_ONLY.equals(accessControlOption))
                .build();
    }

    /**
     * Takes the AA and EAC-CA flags from the same request getters as buildReaderConfig, so reading
     * and verification agree on which checks run.
     */
    private static VerifierConfig buildVerifierConfig(MRTDReadRequest readRequest) {
        return new VerifierConfigBuilder()
                .withDSCSVerificationEnabled(readRequest.isDSCSEnabled())
                .withAAEnabled(readRequest.isAAEnabled())
                .withEACCAEnabled(readRequest.isEACCAEnabled())
                .build();
    }
}
