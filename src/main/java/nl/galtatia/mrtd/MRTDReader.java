/*
 * Reads a machine readable travel document through a card service and reports each stage to a
 * caller-supplied callback. read drives the sequence: access control (PACE, BAC and the PACE
 * fallback), then EF.COM and EF.SOd, DG14 with optional early chip authentication and terminal
 * authentication, buffered data group reading, and finally active authentication, late chip
 * authentication and verification. Every step pushes a ReadingStep onto a shared stack that
 * records each APDU exchanged while it is open, then pops it into an ExtendedReaderStatus handed
 * to the matching callback. The volatile readerStatus is shared by all methods: failures move it
 * to FAILED_CAN_CONTINUE or FAILED_FATAL, shouldStopReading checks skip later steps, and cancel
 * may change it from another thread.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.util.Hex;

import nl.galtatia.euedl.service.BAPKeySpec;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.CardServiceProtocolException;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACCAAPDUSender;
import org.jmrtd.protocol.EACCAResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACECAMResult;
import org.jmrtd.protocol.PACEResult;

/**
 * One instance serves one read at a time: read refuses to start unless the status is INIT and puts
 * it back to INIT when it ends, and the callback, cardService and frames fields are reused by
 * every read, so concurrent reads on one instance would share them.
 */
public class MRTDReader {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    private final ExceptionLogger exceptionLogger;
    private final List<KeyStore> keyStores;
    private final Random random;
    private final MRTDVerifier verifier;
    private final FeatureDetector featureDetector;
    /**
     * Stack of open reading steps. Pushes and pops are paired through try/finally blocks, so each
     * callback's status covers exactly the APDUs sent while its step was open. The outermost
     * frame, pushed at the start of read, is popped only in read's final onDocumentFinished call.
     */
    private final Stack<ReadingStep> frames;
    private MRTDCallback callback;
    private AbstractMRTDCardService cardService;
    /**
     * Volatile because cancel runs under the instance lock while read mostly does not, and the
     * reading thread must see a cancel at its next shouldStopReading check. It is compared by
     * identity against the ReaderStatus constants throughout this class.
     */
    private volatile ReaderStatus readerStatus = ReaderStatus.INIT.withReason(ReaderStatus.ReasonCode.FINE);
    /**
     * Created lazily by getApduListener and kept for the lifetime of the reader, so later reads
     * attach the same recording listener to their card service.
     */
    private APDUListener apduListener;

    /**
     * Constructor of reader without key stores for terminal authentication and with a default secure random.
     *
     * @param verifier          Verification strategy to use
     * @param exceptionCallback Optional exception callback
     */
    public MRTDReader(MRTDVerifier verifier, ExceptionLogger exceptionCallback) {
        // Passing null key stores means terminal authentication never runs, because read requires
        // a non-empty key store list for it. Passing a null random makes the two-argument
        // constructor fall back to a SecureRandom.
        this(verifier, null, null, exceptionCallback);
    }

    /**
     * Constructor of reader.
     *
     * @param verifier          Verification strategy to use
     * @param keyStores         Key stores to use for terminal authentication
     * @param random            Random source, a secure random when null
     * @param exceptionCallback Optional exception callback
     */
    public MRTDReader(MRTDVerifier verifier, Collection<KeyStore> keyStores, Random random, ExceptionLogger exceptionCallback) {
        // An adapter stands in when no logger is given, so the many exceptionLogger.log calls
        // below never need a null check.
        this.exceptionLogger = exceptionCallback != null ? exceptionCallback : new ExceptionLoggerAdapter();
        // Copied into a new list so later changes to the caller's collection do not alter the key
        // stores used here. A null argument stays null, which disables terminal authentication.
        this.keyStores = keyStores == null ? null : new ArrayList<>(keyStores);
        // This source only fills the 8-byte active authentication challenge when the configuration
        // does not supply one.
        this.random = random == null ? new SecureRandom() : random;
        this.verifier = VerifierFactory.getVerifier(verifier);
        this.featureDetector = new FeatureDetector();
        this.frames = new Stack<>();
    }

    /**
     * Derives the next state from the current one and cancels the verifier as well. A read in
     * progress does not stop at once: it notices the new state at its next shouldStopReading
     * check, which is why readerStatus is volatile.
     */
    public synchronized void cancel() {
        readerStatus = ReaderStatus.nextStateAfterCancel(readerStatus);
        verifier.cancel();
    }

    /**
     * Overload without EAC-CA callbacks: DG14 is then not passed to a callback, and late chip
     * authentication generates its own parameters and ephemeral key locally.
     */
    public void read(CardService cardService, AccessKeySpec accessKey, ReaderConfig config, VerifierConfig verifierConfig, APDUListener apduListener, MRTDCallback callback) {
        read(cardService, accessKey, config, verifierConfig, apduListener, callback, null);
    }

    /**
     * Read and verify MRTD using PACE or BAC.
     *
     * @param cardService Connected to card service
     * @param accessKey   Access key (BAC, BAP or PACE)
     * @param verifConfig Verification configuration for the verifier
     * @param callback    Reader callback
     */
    public void read(CardService cardService, AccessKeySpec accessKey, ReaderConfig config, VerifierConfig verifConfig, APDUListener apduListener, MRTDCallback callback, EACCACallbacks callbacks) {
        // Rejects a second read while one is running or still finishing; the status only returns
        // to INIT in the final block of a read.
        if (readerStatus != ReaderStatus.INIT) {
            throw new IllegalStateException("Cannot start a new read while state is " + readerStatus);
        }
        if (config == null || verifConfig == null) {
            throw new IllegalArgumentException("Cannot read when config not set");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Cannot read when callback not set");
        }

        /* Let Bouncy Castle accept ASN.1 integers with redundant leading bytes */
        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");

        // The status must be READING before any step runs, because every step first asks
        // readerStatus whether to stop.
        readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
        this.callback = callback;
        // The raw card service is wrapped into the MRTD service the rest of the class uses. Both
        // the caller's listener and the internal recording listener are attached, so frames
        // capture the same APDU traffic the caller sees.
        this.cardService = CardServiceUtil.getService(cardService, config);
        this.cardService.addAPDUListener(apduListener);
        this.apduListener = getApduListener();
        this.cardService.addAPDUListener(this.apduListener);
        // Access and verification verdicts accumulate in these builders across all steps and are
        // built into snapshots for each callback.
        AccessControlStatusBuilder access = new AccessControlStatusBuilder().withAccessKey(accessKey);
        VerificationStatusBuilder verif = new VerificationStatusBuilder();
        // A TreeMap keeps data groups ordered by number. DG14 may be stored here early, and
        // readDataGroup then reuses that entry instead of reading DG14 from the card again.
        Map<Integer, InterpretedBytes<Object>> dgs = new TreeMap<>();
        DocumentType docType = config.getDocumentType();
        try {
            // Outermost frame for the whole document. It is popped in the finally block at the end
            // of read, also when an early return happens.
            frames.push(new ReadingStep());
            callback.onDocumentStart(docType);

            // Access control may set FAILED_FATAL, for example when access is denied or the applet
            // cannot be selected. The early return still reaches the finally block, so
            // onDocumentFinished always fires.
            performAccessControl(this.cardService, accessKey, config, access, verif);
            if (readerStatus.shouldStopReading()) {
                return;
            }

            InterpretedBytes<Object> comFile = null;
            try {
                // A parsed file with a null interpreted object is turned into an exception, so
                // parse failures and read failures share one handler. Losing EF.COM is not fatal:
                // the data group list is taken from EF.SOd instead.
                comFile = CardServiceUtil.getCOMFile(docType, this.cardService);
                if (comFile.getInterpretedObject() == null) {
                    throw new NullPointerException("Interpreted object was null");
                }
            } catch (Exception e) {
                handleException(e, false);
                LOGGER.log(Level.WARNING, "Unexpected exception reading EF.COM", e);
                exceptionLogger.log(Level.WARNING, e);
            }

            InterpretedBytes<SODFile> sodFile = null;
            try {
                // Unlike EF.COM, failing to read EF.SOd ends the read with COULD_NOT_READ_SOD. An
                // existing FAILED_FATAL status is left alone so that its original reason survives.
                sodFile = CardServiceUtil.getSODFile(docType, this.cardService);
                if (sodFile.getInterpretedObject() == null) {
                    throw new NullPointerException("Interpreted security object was null");
                }
            } catch (Exception e) {
                handleException(e, false);
                if (readerStatus != ReaderStatus.FAILED_FATAL) {
                    readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
                    LOGGER.log(Level.WARNING, "Unexpected exception reading EF.SOd", e);
                    exceptionLogger.log(Level.WARNING, e);
                }
            }

            List<Integer> dgsFromDocument;
            List<Integer> dgsFromSecurityObject = new ArrayList<>();
            // Without a security object the hash, document signer and country signer checks cannot
            // run, so all three are marked as failed. dgsFromSecurityObject stays empty and the
            // read stops at the next check.
            if (sodFile == null || sodFile.getInterpretedObject() == null) {
                LOGGER.warning("Could not interpret EF.SOd");
                verif.withHT(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null);
                verif.withDS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE);
                verif.withCS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null);
                if (readerStatus != ReaderStatus.FAILED_FATAL) {
                    readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
                }
            } else {
                dgsFromSecurityObject.addAll(CardServiceUtil.getDGList(sodFile.getInterpretedObject()));
            }

            if (!readerStatus.shouldStopReading()) {
                dgsFromDocument = new ArrayList<>(16);
                if (comFile == null || comFile.getInterpretedObject() == null) {
                    LOGGER.info("Could not interpret EF.COM");
                } else {
                    dgsFromDocument.addAll(CardServiceUtil.getDGList(docType, comFile.getInterpretedObject()));
                }
                // A mismatch is only logged; the security object's list drives everything that
                // follows. For example, if EF.COM lists [1, 2, 14] and EF.SOd lists [1, 2, 3, 14],
                // a warning is logged and DG3 is still considered for reading.
                if (!dgsFromSecurityObject.equals(dgsFromDocument)) {
                    LOGGER.warning("Datagroup list reported in document index is different from datagroup list reported in security object, document index is reporting " + dgsFromDocument + ", security object is reporting " + dgsFromSecurityObject);
                }

                // The security object's list is first filtered by the configured allowed files,
                // then split into groups readable now and groups that need terminal
                // authentication. unprotectedDgs must stay mutable because protected groups may be
                // appended to it later.
                List<Integer> allowedDg = CardServiceUtil.getOnlyAllowedDGs(docType, dgsFromSecurityObject, config.getAllowedFileList());
                List<Integer> unprotectedDgs = CardServiceUtil.getUnprotectedDataGroupNumbers(docType, allowedDg);
                List<Integer> protectedDgs = CardServiceUtil.getProtectedDataGroupNumbers(docType, allowedDg);

                List<SecurityInfo> securityInfos = new ArrayList<>();
                // DG14 is read ahead of the other groups because its security infos are needed for
                // feature detection, early chip authentication and terminal authentication before
                // the bulk reading starts.
                if (unprotectedDgs.contains(14)) {
                    CardFileInputStream stream = CardServiceUtil.getInputStream(this.cardService, CardServiceUtil.lookupFIDByDataGroupNumber(docType, 14), PassportService.DEFAULT_MAX_BLOCKSIZE, readerStatus);
                    if (stream != null) {
                        // With progress reporting off, readStream reads the whole stream in one go
                        // and ignores the size arguments.
                        byte[] dg14Bytes = readStream(14, stream, false, stream.getLength(), stream.getLength(), 0, stream.getLength());
                        try {
                            stream.close();
                        } catch (IOException e) {
                            LOGGER.log(Level.FINEST, "Closing stream failed", e);
                        }
                        // The raw bytes are stored before parsing. If DG14 parses badly, its bytes
                        // are still kept and readDataGroup reuses this entry rather than
                        // re-reading the file.
                        dgs.put(14, new InterpretedBytes<>(dg14Bytes, null));

                        // Callback failures are caught as Throwable and only logged, so a faulty
                        // callback cannot abort the read.
                        if (callbacks != null) {
                            try {
                                callbacks.handleDG14(dg14Bytes);
                            } catch (Throwable t) {
                                LOGGER.log(Level.WARNING, "Unexpected exception in EAC-CA callback", t);
                                exceptionLogger.log(Level.WARNING, t);
                            }
                        }

                        try {
                            DG14File dg14 = new DG14File(new ByteArrayInputStream(dg14Bytes));
                            // On a successful parse the raw-only entry is replaced by one that
                            // also carries the parsed file.
                            dgs.put(14, new InterpretedBytes<>(dg14Bytes, dg14));
                            securityInfos.addAll(dg14.getSecurityInfos());
                        } catch (Exception e) {
                            handleException(e, false);
                            LOGGER.log(Level.WARNING, "Unexpected exception reading EF.DG14", e);
                            exceptionLogger.log(Level.WARNING, e);
                        }
                    }
                }

                if (!readerStatus.shouldStopReading()) {
                    // Records which access control features the document declares, based on the
                    // data group list and the security infos from DG14.
                    featureDetector.detectAccessControlFeatures(docType, dgsFromSecurityObject, securityInfos, access);
                    EACCAResult eaccaResult = null;
                    // Early chip authentication runs before the data groups are read. A null
                    // result, which also covers a missing preferred chip authentication info or an
                    // interruption, replaces any verdict performEACCA set with a failed one.
                    if (config.isEACCAEnabled() && config.doEarlyEACCA()) {
                        eaccaResult = performEACCA(this.cardService, config, securityInfos, verif);
                        if (eaccaResult == null) {
                            verif.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
                        } else {
                            // The chip authentication outcome is left not checked here; the
                            // verifier decides it later from the CAResult.
                            verif.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.UNKNOWN, new CAResult(eaccaResult, null, null));
                        }
                    }
                    // Terminal authentication needs every one of these: an ICAO document, EAC-TA
                    // declared present, at least one key store, and EAC-TA enabled in the
                    // configuration.
                    if (DocumentType.ICAO_MRTD.equals(docType) &&
                            access.isEACTAPresent() &&
                            keyStores != null &&
                            !keyStores.isEmpty() &&
                            config.isEACTAEnabled()) {
                        performTerminalAuthentication(accessKey, eaccaResult, securityInfos, access);
                        if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(access.getEACTA())) {
                            // Only after terminal authentication succeeds are the protected groups
                            // appended, so they are read after every unprotected group.
                            unprotectedDgs.addAll(protectedDgs);
                        }
                    }
                    Map<Integer, CardFileInputStream> inputStreams = null;
                    byte[] comBytes = null;
                    Object com = null;
                    byte[] sodBytes = null;
                    SODFile sod = null;
                    AccessControlStatus accessBeforeAA = null;
                    VerificationStatus verifBeforeAA = null;
                    ExtendedReaderStatus afterAA = null;
                    // This frame covers opening the data group streams and verification feature
                    // detection. It is popped below and its status goes to onLDSStart.
                    frames.push(new ReadingStep());
                    // Opens one stream per listed group; a group whose stream cannot be opened is
                    // logged and left out of the map. The map's key set is what verification
                    // feature detection sees.
                    inputStreams = readDataGroups(docType, this.cardService, config.getMaxBufferBlockSize(), unprotectedDgs);
                    Map<Integer, Integer> dgLengths = CardServiceUtil.getDataGroupLengths(inputStreams);
                    // The total length of all opened groups becomes the denominator for progress
                    // reporting in readStream.
                    int ldsLength = CardServiceUtil.getLDSLength(dgLengths);

                    if (comFile != null) {
                        comBytes = comFile.getRawBytes();
                    }
                    com = comFile == null ? null : comFile.getInterpretedObject();
                    if (sodFile != null) {
                        sodBytes = sodFile.getRawBytes();
                    }
                    sod = sodFile == null ? null : sodFile.getInterpretedObject();

                    featureDetector.detectVerificationFeatures(docType, dgsFromSecurityObject, inputStreams.keySet(), securityInfos, verif);

                    // Closes the inspection frame with the current status and opens a new frame
                    // for buffered reading, which the finally block below pops.
                    afterAA = frames.pop().withStatus(readerStatus).build();
                    frames.push(new ReadingStep());

                    // Snapshots are built now so that onLDSStart reports the state before active
                    // authentication and verification change the builders.
                    accessBeforeAA = access.build();
                    verifBeforeAA = verif.build();

                    callback.onLDSStart(
                            dgsFromSecurityObject,
                            dgLengths,
                            ldsLength,
                            comBytes,
                            com,
                            sodBytes,
                            sod,
                            accessBeforeAA,
                            verifBeforeAA,
                            afterAA);
                    try {
                        readDataGroupsBuffered(config, unprotectedDgs, ldsLength, inputStreams, dgs);
                    } catch (Exception e) {
                        handleException(e, true);
                        if (readerStatus != ReaderStatus.FAILED_FATAL) {
                            readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                            LOGGER.log(Level.WARNING, "Unexpected exception during buffering", e);
                            exceptionLogger.log(Level.WARNING, e);
                        }
                    } finally {
                        // A recoverable failure is reset to READING so that verification still
                        // runs. FAILED_FATAL is kept and stops the read at the next check.
                        if (readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
                            readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                        }
                        ExtendedReaderStatus afterLDS = frames.pop().withStatus(readerStatus).build();
                        callback.onLDSFinished(dgs, afterLDS);
                    }

                    if (readerStatus.shouldStopReading()) {
                        return;
                    }

                    frames.push(new ReadingStep());
                    callback.onVerificationStart();
                    try {
                        // Active authentication and late chip authentication write their results
                        // into the builder. Those results are then taken out and handed to the
                        // verifier together with all data group bytes.
                        performAAAndEACCA(config, dgs, securityInfos, verif, callbacks, exceptionLogger);
                        ActiveAuthenticationResult aaResult = verif.getAAResult();
                        CAResult caResult = verif.getEACCAResult();
                        VerificationStatus afterVerif = verifier.verify(docType, verifConfig, com, InterpreterUtil.toDataGroupBytes(dgs), sod, aaResult, caResult);
                        // The verifier's status replaces the builder wholesale. If verification
                        // throws, the builder keeps its pre-verification verdicts, and those are
                        // what onVerificationFinished reports.
                        verif = new VerificationStatusBuilder(afterVerif);
                    } catch (Exception e) {
                        handleException(e, false);
                        if (readerStatus != ReaderStatus.FAILED_FATAL) {
                            readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                            LOGGER.log(Level.WARNING, "Unexpected exception during verification", e);
                            exceptionLogger.log(Level.WARNING, e);
                        }
                    } finally {
                        if (readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
                            readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                        }
                        ExtendedReaderStatus afterVerif = frames.pop().withStatus(readerStatus).build();
                        callback.onVerificationFinished(verif.build(), afterVerif);
                    }
                }
            }
        } catch (Exception e) {
            // Catch-all for anything not handled inside a step. It sets FAILED_FATAL with UNKNOWN
            // unless a fatal reason was already recorded.
            handleException(e, false);
            if (readerStatus != ReaderStatus.FAILED_FATAL) {
                readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                LOGGER.log(Level.WARNING, "Unexpected exception", e);
                exceptionLogger.log(Level.WARNING, e);
            }
        } finally {
            // Pops the outermost frame pushed at the start of read. The status returns to INIT
            // even after a cancel or a fatal failure, so the same reader can start another read.
            callback.onDocumentFinished(docType, dgs, access.build(), verif.build(), frames.pop().withStatus(readerStatus).build());
            readerStatus = ReaderStatus.INIT;
        }
    }

    /**
     * Opens streams in list order, passing the current status to the stream lookup. A failure on
     * one group goes through handleException and is logged, but the other groups are still
     * attempted.
     */
    private Map<Integer, CardFileInputStream> readDataGroups(DocumentType docType, AbstractMRTDCardService service, int maxBlockSize, List<Integer> unprotectedDgs) {
        Map<Integer, CardFileInputStream> inputStreams = new TreeMap<>();
        for (Integer dgNumber : unprotectedDgs) {
            try {
                CardFileInputStream stream = CardServiceUtil.getInputStream(service, CardServiceUtil.lookupFIDByDataGroupNumber(docType, dgNumber), maxBlockSize, readerStatus);
                if (stream != null) {
                    inputStreams.put(dgNumber, stream);
                }
            } catch (Exception e) {
                handleException(e, false);
                LOGGER.log(Level.WARNING, "Exception while inspecting EF.DG" + dgNumber, e);
                exceptionLogger.log(Level.WARNING, e);
            }
        }
        return inputStreams;
    }

    private void readDataGroupsBuffered(ReaderConfig config, List<Integer> unprotectedDgs, int lds, Map<Integer, CardFileInputStream> inputStreams, Map<Integer, InterpretedBytes<Object>> dgs) {
        // Clears a recoverable failure left over from opening streams, so the first group is not
        // skipped because of an earlier problem.
        if (readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
            readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
        }
        // Groups are read in list order, so protected groups added after terminal authentication
        // come last. A group without an opened stream still gets its start and finish callbacks
        // from readDataGroup.
        for (Integer dgNumber : unprotectedDgs) {
            readDataGroup(config.getDocumentType(), dgNumber, lds, config.getProgressReportingChunkSize(), inputStreams.get(dgNumber), dgs);
        }
    }

    /**
     * Returns the data group as raw bytes plus its parsed form, and stores it in dgs. If reading
     * fails, it returns whatever was obtained, which may be null bytes and a null object.
     */
    private InterpretedBytes<Object> readDataGroup(DocumentType docType, int dgNumber, int lds, int dgChunkSize, CardFileInputStream stream, Map<Integer, InterpretedBytes<Object>> dgs) {
        InterpretedBytes<Object> result = null;
        byte[] rawBytes = null;
        Object interpreted = null;
        try {
            frames.push(new ReadingStep());
            callback.onDGStart(dgNumber);
            // An entry already in dgs, in practice DG14 read ahead, is reused as is and its stream
            // is only closed.
            if (dgs.containsKey(dgNumber)) {
                result = dgs.get(dgNumber);
                rawBytes = result.getRawBytes();
                interpreted = result.getInterpretedObject();
            } else {
                if (stream == null) {
                    // Turned into an exception so that the missing group is reported through the
                    // shared catch and onDGFinished path, like any other read failure.
                    throw new IllegalArgumentException("Inputstream was null, datagroup " + dgNumber + " could not be read");
                }
                int len = stream.getLength();
                rawBytes = readStream(dgNumber, stream, CardServiceUtil.shouldReportProgress(docType, dgNumber), dgChunkSize, len, 0, lds);
                interpreted = CardServiceUtil.interpretDataGroup(docType, dgNumber, rawBytes);
                result = new InterpretedBytes<>(rawBytes, interpreted);
                dgs.put(dgNumber, result);
            }
        } catch (Exception e) {
            // tagLost is true only for data group reads, so fatal status words found in the
            // exception chain end the read here with TAG_LOST.
            handleException(e, true);
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            exceptionLogger.log(Level.WARNING, e);
            result = new InterpretedBytes<>(rawBytes, interpreted);
        } finally {
            // The status is captured before the reset below, so onDGFinished still reports a
            // failure of this group. Only then is a recoverable failure reset, so the next group
            // can be read.
            ExtendedReaderStatus status = frames.pop().withStatus(readerStatus).build();
            callback.onDGFinished(dgNumber, interpreted, rawBytes, status);
            if (readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
                readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
            }
            // The stream is closed in every case, including when a reused entry made reading it
            // unnecessary.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LOGGER.log(Level.FINEST, "Closing stream failed", e);
                }
            }
        }
        return result;
    }

    /**
     * Reads the stream fully. When progress is requested, it reads into a buffer of dgChunkSize
     * bytes and reports the running totals after every read call.
     */
    private byte[] readStream(int dgNumber, InputStream stream, boolean reportProgress, int dgChunkSize, int totalSize, int alreadyRead, int lds) throws IOException {
        if (!reportProgress) {
            return CardServiceUtil.readBytes(stream, readerStatus);
        }
        byte[] buffer = new byte[dgChunkSize];
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(totalSize)) {
            // The stop check happens once, before the loop. A cancel during the loop does not end
            // the read of this group, which then runs to the end of the stream.
            if (readerStatus.shouldStopReading()) {
                return baos.toByteArray();
            }
            int readInThisChunk = 0;
            while (true) {
                // The stream may return fewer bytes than the buffer holds. For example, with a
                // chunk size of 1000 and a 2500-byte group, the reads might return 1000, 1000 and
                // 500, giving progress calls at 1000, 2000 and 2500 out of 2500.
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                baos.write(buffer, 0, read);
                // alreadyRead starts from the passed offset, which is always 0 here, so it and
                // readInThisChunk grow together.
                alreadyRead += read;
                readInThisChunk += read;
                callback.onDGProgress(dgNumber, readInThisChunk, totalSize, alreadyRead, lds);
            }
            return baos.toByteArray();
        }
    }

    /**
     * Returns null when interrupted, when there are no security infos, when no chip authentication
     * info matches the preferred orders (without setting a verdict), when the matching public key
     * info is missing (marked failed), or when the protocol throws (marked failed).
     */
    private EACCAResult performEACCA(AbstractMRTDCardService service, ReaderConfig config, Collection<SecurityInfo> securityInfos, VerificationStatusBuilder verif) {
        if (readerStatus.shouldStopReading()) {
            LOGGER.info("Not trying Chip Authentication, interrupted");
            return null;
        }
        if (securityInfos == null) {
            LOGGER.warning("Not executing Chip Authentication, unable to get security infos");
            return null;
        }
        // The preferred cipher and key agreement orders from the configuration choose among
        // several chip authentication infos. Its key id then selects the public key info to use.
        ChipAuthenticationInfo caInfo = SecurityInfoUtil.getPreferredChipAuthenticationInfo(securityInfos, config.getEACCASymmetricCipherPreferredOrderOrder(), config.getEACCAAgreementTypePreferredOrder());
        if (caInfo == null) {
            return null;
        }
        BigInteger keyId = caInfo.getKeyId();
        ChipAuthenticationPublicKeyInfo caPublicKeyInfo = SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(keyId, securityInfos);
        if (caPublicKeyInfo == null) {
            LOGGER.warning("Could not get chip authentication public key info corresponding to keyId " + keyId);
            verif.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
            return null;
        }
        String oid = caInfo.getObjectIdentifier();
        String publicKeyOid = caPublicKeyInfo.getObjectIdentifier();
        PublicKey publicKey = caPublicKeyInfo.getSubjectPublicKey();
        try {
            return service.doEACCA(keyId, oid, publicKeyOid, publicKey);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception during chip authentication, continuing", e);
            handleException(e, false);
            exceptionLogger.log(Level.WARNING, e);
            verif.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
            return null;
        }
    }

    private void performAAAndEACCA(ReaderConfig config, Map<Integer, InterpretedBytes<Object>> dgs, Collection<SecurityInfo> securityInfos, VerificationStatusBuilder verif, EACCACallbacks callbacks, ExceptionLogger exceptionLogger) {
        if (readerStatus.shouldStopReading()) {
            LOGGER.info("Not executing AA or EAC-CA, interrupted");
            return;
        }
        // Simplified, this block runs when active authentication is enabled, or when chip
        // authentication is enabled but not set to run early, because the early run already
        // happened in read.
        if (config.isAAEnabled() || config.isEACCAEnabled() && (!config.isEACCAEnabled() || !config.doEarlyEACCA())) {
            if (config.isAAEnabled() && verif.isAAPresent()) {
                DocumentType docType = config.getDocumentType();
                // The AA configuration is derived from the data group bytes, so DG15 must already
                // have been read. A null result marks active authentication as failed rather than
                // not performed.
                AAConfig aaConfig = featureDetector.determineAAConfig(docType, InterpreterUtil.toDataGroupBytes(dgs), securityInfos);
                if (aaConfig == null) {
                    LOGGER.info("Not executing AA, could not determined AA configuration");
                    verif.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
                } else if (!config.shouldPreferEACCAOverAAIfAARequiresExtendedLength() || !config.isEACCAEnabled() || !verif.isEACCAPresent() || !featureDetector.aaRequiresExtendedLength(aaConfig)) {
                    // A configured challenge is used as is; otherwise 8 bytes come from the
                    // reader's random source.
                    byte[] challenge = config.getAAChallenge();
                    if (challenge == null) {
                        challenge = new byte[8];
                        this.random.nextBytes(challenge);
                    }
                    performActiveAuthentication(cardService, aaConfig, challenge, verif, exceptionLogger);
                } else {
                    LOGGER.info("Not executing AA, requires extended length");
                    verif.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
                }
            } else {
                LOGGER.info("Not executing AA, not requested");
                verif.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
            }
            // Late chip authentication only runs when it is enabled and not set to run early. The
            // early result from read is left untouched.
            if (!config.isEACCAEnabled() || config.isEACCAEnabled() && config.doEarlyEACCA()) {
                LOGGER.info("Not performing EAC-CA, not requested");
                return;
            }
            if (!verif.isEACCAPresent()) {
                LOGGER.info("Not performing EAC-CA, not present");
                return;
            }
            // The protocol is built before the parameters are obtained, but no APDU is sent until
            // doBlindedCA runs.
            BlindedCAProtocol protocol = new BlindedCAProtocol(this.cardService, new EACCAAPDUSender(this.cardService), this.cardService.getWrapper());
            BlindedCAParameters caParameters;
            PrivateKey ephemeralPrivateKey = null;
            // With callbacks, the parameters come from outside, given DG14's raw bytes or null.
            // The ephemeral private key then stays null in the CAResult. Without callbacks, the
            // parameters are generated from the security infos and the private key is kept.
            if (callbacks != null) {
                try {
                    InterpretedBytes<Object> dg14 = dgs.get(14);
                    caParameters = callbacks.getCAChallenge(dg14 == null ? null : dg14.getRawBytes());
                } catch (Throwable t) {
                    handleException(new Exception(t), false);
                    LOGGER.log(Level.INFO, "EAC-CA has failed, exception in callback.", t);
                    exceptionLogger.log(Level.WARNING, t);
                    verif.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
                    return;
                }
            } else {
                try {
                    BlindedCAProtocol.CAParameters caInfos = BlindedCAProtocol.generateParameters(securityInfos, config.getEACCASymmetricCipherPreferredOrderOrder(), config.getEACCAAgreementTypePreferredOrder());
                    caParameters = caInfos.getBlindedCAParameters();
                    ephemeralPrivateKey = caInfos.getEphemeralPrivateKey();
                } catch (Exception e) {
                    handleException(e, false);
                    LOGGER.log(Level.INFO, "EAC-CA has failed, could not generate parameters.", e);
                    exceptionLogger.log(Level.WARNING, e);
                    verif.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
                    return;
                }
            }

            // Null parameters, for example returned by a callback, mean chip authentication was
            // detected but not attempted.
            if (caParameters == null) {
                verif.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
                return;
            }
            try {
                ResponseAPDU status = protocol.doBlindedCA(caParameters);
                // The card's response and the ephemeral key material are stored unchecked for the
                // verifier. On failure the same key material is kept with a null response.
                verif.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.UNKNOWN, new CAResult(caParameters.getKeyId(), caParameters.getEphemeralPublicKey(), ephemeralPrivateKey, caParameters.getOid(), status));
            } catch (Exception e) {
                handleException(e, false);
                LOGGER.log(Level.INFO, "EAC-CA has failed during protocol", e);
                exceptionLogger.log(Level.WARNING, e);
                verif.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, new CAResult(caParameters.getKeyId(), caParameters.getEphemeralPublicKey(), ephemeralPrivateKey, caParameters.getOid(), null));
            }
        }
    }

    /**
     * Runs PACE first if the document has it and PACE is enabled, then selects the ICAO applet and
     * runs BAC where it is needed. Finally it tries PACE as a fallback when BAC did not succeed
     * and PACE was present but not used. Each attempt gets its own frame and its own start and
     * finish callbacks.
     */
    private void performAccessControl(AbstractMRTDCardService service, AccessKeySpec accessKey, ReaderConfig config, AccessControlStatusBuilder access, VerificationStatusBuilder verif) throws CardServiceException {
        PACEInfo paceInfo;
        if (!service.isOpen()) {
            service.open();
        }
        // The lookup runs under the instance lock, the same lock cancel uses, so a cancel cannot
        // change the status in the middle of it.
        synchronized(this) {
            paceInfo = findPACEInfo(service, config.getPACEMappingPreferredOrder(), config.getPACEAgreementTypePreferredOrder());
        }
        // The PACE verdict is always set here, as absent or as present but not performed, so later
        // checks such as isPACEPresent and the fallback condition have a value to test.
        if (paceInfo == null) {
            access.withPACE(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, accessKey, paceInfo, null);
        } else {
            access.withPACE(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.PRESENCE_DETECTED, accessKey, paceInfo, null);
        }
        if (access.isPACEPresent() && config.isPACEEnabled()) {
            frames.push(new ReadingStep());
            callback.onAccessControlStart(AccessControlType.PACE, accessKey);
            try {
                PACEResult paceResult = performPACE(service, paceInfo, accessKey, access);
                AccessControlStatus.Verdict paceStatus = access.getPACE();
                // A null result without a failed verdict means performPACE returned early because
                // of an interruption, and that case is recorded as failed too.
                if (!AccessControlStatus.Verdict.PRESENT_FAILED.equals(paceStatus) && paceResult == null) {
                    access.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, accessKey, paceInfo, null);
                } else if (paceResult != null && PACEInfo.MappingType.CAM.equals(paceResult.getMappingType())) {
                    try {
                        InterpretedBytes<CardSecurityFile> cardSecurityFile = CardServiceUtil.getCardSecurityFile(service, readerStatus);
                        if (cardSecurityFile != null) {
                            verifier.verifyPACECAM(cardSecurityFile.getInterpretedObject(), (PACECAMResult) paceResult, verif);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Failed to verify PACE-CAM, ignoring for now", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "PACE failed", e);
                access.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, accessKey, paceInfo, null);
                handleException(e, false);
            } finally {
                ExtendedReaderStatus status = frames.pop().withStatus(readerStatus).build();
                callback.onAccessControlFinished(AccessControlType.PACE, accessKey, access.build(), status);
            }
        }
        try {
            if (readerStatus.shouldStopReading()) {
                LOGGER.info("Not selecting ICAO applet, interrupted");
                return;
            }
            // The applet is selected whether or not PACE ran, with a flag saying whether PACE
            // succeeded. Failing to select it ends the read with COULD_NOT_SELECT_AID.
            service.sendSelectApplet(access.isPACESucceeded());
        } catch (Exception e) {
            handleException(e, false);
            if (readerStatus != ReaderStatus.FAILED_FATAL) {
                readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID);
                LOGGER.log(Level.WARNING, "Could not select ICAO applet", e);
                exceptionLogger.log(Level.WARNING, e);
            }
        }
        // BAC is considered only when PACE is absent or did not succeed. shouldPerformBAC also
        // records why BAC is skipped.
        if ((!access.isPACEPresent() || !access.isPACESucceeded()) && shouldPerformBAC(service, accessKey, config, access)) {
            frames.push(new ReadingStep());
            callback.onAccessControlStart(AccessControlType.BAC, accessKey);
            try {
                performBAC(service, accessKey, access);
            } finally {
                // A recoverable BAC failure is cleared before deciding: the read becomes fatal
                // with ACCESS_DENIED only if BAC did not succeed and PACE failed, is absent, or
                // may not be used as a fallback.
                if (readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
                    readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                }
                if (!ReaderStatus.FAILED_FATAL.equals(readerStatus) && !access.isBACSucceeded()) {
                    AccessControlStatus.Verdict paceStatus = access.getPACE();
                    if (AccessControlStatus.Verdict.PRESENT_FAILED.equals(paceStatus) || !access.isPACEPresent() || !config.isPrimaryAccessControlFallbackEnabled()) {
                        readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
                    }
                }
                ExtendedReaderStatus status = frames.pop().withStatus(readerStatus).build();
                callback.onAccessControlFinished(AccessControlType.BAC, accessKey, access.build(), status);
            }
        }
        if (readerStatus.shouldStopReading()) {
            return;
        }

        // Fallback PACE runs when BAC did not succeed, fallback is enabled, and PACE is present
        // but was never tried, which is the case when PACE is disabled in the configuration.
        if (!access.isBACSucceeded() && config.isPrimaryAccessControlFallbackEnabled() && AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED.equals(access.getPACE())) {
            frames.push(new ReadingStep());
            callback.onAccessControlStart(AccessControlType.PACE, accessKey);
            try {
                // The master file is selected before PACE and the applet is selected again after
                // it, since the applet had already been selected for the BAC attempt.
                service.sendSelectMF();
                PACEResult paceResult = performPACE(service, paceInfo, accessKey, access);
                AccessControlStatus.Verdict paceStatus = access.getPACE();
                if (!AccessControlStatus.Verdict.PRESENT_FAILED.equals(paceStatus) && paceResult == null) {
                    access.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, accessKey, paceInfo, null);
                    if (!ReaderStatus.FAILED_FATAL.equals(readerStatus)) {
                        readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
                    }
                }
                AccessControlStatus.Verdict paceVerdict = access.getPACE();
                if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(paceVerdict)) {
                    // Once fallback PACE succeeds, BAC is marked as not present so that
                    // isBACSucceeded checks elsewhere, such as in terminal authentication, take
                    // the PACE path.
                    access.withBAC(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, accessKey, null);
                }
                service.sendSelectApplet(true);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "PACE failed in fallback to BAC", e);
                access.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, accessKey, paceInfo, null);
                if (!ReaderStatus.FAILED_FATAL.equals(readerStatus)) {
                    readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
                }
            } finally {
                // If both BAC and fallback PACE have failed and no fatal status has been set yet,
                // the read is ended here with ACCESS_DENIED.
                if (!ReaderStatus.FAILED_FATAL.equals(readerStatus) && AccessControlStatus.Verdict.PRESENT_FAILED.equals(access.getBAC())) {
                    AccessControlStatus.Verdict paceStatus = access.getPACE();
                    if (AccessControlStatus.Verdict.PRESENT_FAILED.equals(paceStatus)) {
                        readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
                    }
                }
                ExtendedReaderStatus status = frames.pop().withStatus(readerStatus).build();
                callback.onAccessControlFinished(AccessControlType.PACE, accessKey, access.build(), status);
            }
        }
    }

    /**
     * The checks run in order and the first match decides. BAC is skipped when disabled, when PACE
     * already succeeded, when PACE is enabled without fallback, or when a PACE key has a key
     * reference other than 1. Otherwise BAC runs when it is on by default, or when a probe read
     * shows it is needed.
     */
    private boolean shouldPerformBAC(AbstractMRTDCardService service, AccessKeySpec accessKey, ReaderConfig config, AccessControlStatusBuilder access) {
        if (!config.isBACEnabled()) {
            access.withBAC(AccessControlStatus.Verdict.UNKNOWN, AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL, accessKey, null);
            return false;
        } else if (access.isPACESucceeded()) {
            access.withBAC(AccessControlStatus.Verdict.UNKNOWN, AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL, accessKey, null);
            return false;
        } else if (config.isPACEEnabled() && !config.isPrimaryAccessControlFallbackEnabled()) {
            return false;
        } else if (accessKey instanceof PACEKeySpec && ((PACEKeySpec) accessKey).getKeyReference() != 1) {
            return false;
        } else if (config.isBACByDefaultEnabled()) {
            return true;
        } else {
            try {
                /* Try to read EF.COM without access control */
                service.getInputStream(PassportService.EF_COM, PassportService.DEFAULT_MAX_BLOCKSIZE).read();
                access.withBAC(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, accessKey, null);
                return false;
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Attempt to read EF.COM before BAC failed with (expected) exception", e);
                // The expected probe failure still goes through handleException, so a lost
                // connection becomes fatal. A recoverable status it leaves behind is cleared after
                // BAC in performAccessControl.
                handleException(e, false);
                access.withBAC(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, accessKey, null);
                return true;
            }
        }
    }

    private void performTerminalAuthentication(AccessKeySpec accessKey, EACCAResult eaccaResult, Collection<SecurityInfo> securityInfos, AccessControlStatusBuilder access) {
        performTerminalAuth(cardService, eaccaResult, securityInfos, accessKey, keyStores, access);
    }

    /**
     * Returns null when interrupted, when EF.CardAccess is missing or cannot be parsed, or when
     * reading it throws. The caller treats every one of these cases as PACE not present.
     */
    private PACEInfo findPACEInfo(AbstractMRTDCardService service, ReaderConfig.PACEMappingPreferredOrder order, ReaderConfig.AgreementTypePreferredOrder agreementTypePreferredOrder) {
        if (readerStatus.shouldStopReading()) {
            LOGGER.info("Not checking for PACE support, interrupted.");
        } else {
            try {
                InterpretedBytes<CardAccessFile> cardAccessFile = CardServiceUtil.getCardAccessFile(service, readerStatus);
                if (cardAccessFile == null) {
                    return null;
                }
                CardAccessFile intCardAccessFile = cardAccessFile.getInterpretedObject();
                if (intCardAccessFile == null) {
                    return null;
                } else {
                    // Chooses among the PACE infos using the configured mapping and key agreement
                    // preference orders.
                    return SecurityInfoUtil.getPreferredPACEInfo(intCardAccessFile.getSecurityInfos(), order, agreementTypePreferredOrder);
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Failed checking PACE support, probaby there is no EF.CardAccess file", e);
            }
        }
        return null;
    }

    private void performActiveAuthentication(AbstractMRTDCardService service, AAConfig aaConfig, byte[] challenge, VerificationStatusBuilder verif, ExceptionLogger exceptionLogger) {
        LOGGER.info("Execute AA, challenge = " + Hex.bytesToHexString(challenge));
        if (aaConfig == null) {
            verif.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
            LOGGER.warning("Cannot execute AA with empty configuration");
            return;
        }
        if (service == null) {
            verif.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
            LOGGER.warning("Cannot execute AA with empty service");
            return;
        }
        try {
            // The card's signature over the challenge is stored unchecked; the verifier checks it
            // later against the public key in the AA configuration.
            byte[] response = service.doAA(aaConfig.getPublicKey(), aaConfig.getDigestAlgorithm(), aaConfig.getSignatureAlgorithm(), challenge).getResponse();
            ActiveAuthenticationResult aaResult = new ActiveAuthenticationResult(aaConfig, challenge, response);
            verif.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.UNKNOWN, aaResult);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            exceptionLogger.log(Level.WARNING, e);
            // On failure the challenge is kept in the result with a null response, so the failed
            // attempt can still be reported.
            ActiveAuthenticationResult aaResult = new ActiveAuthenticationResult(aaConfig, challenge, null);
            verif.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, aaResult);
            handleException(e, false);
        }
    }

    private void performBAC(AbstractMRTDCardService service, AccessKeySpec accessKey, AccessControlStatusBuilder access) {
        // Only BAC and BAP keys are accepted. Any other key type throws, and that exception is not
        // caught here, so it passes through performAccessControl's finally block into read's
        // catch-all.
        if (accessKey instanceof BACKeySpec || accessKey instanceof BAPKeySpec) {
            if (readerStatus.shouldStopReading()) {
                LOGGER.info("Not performing BAC or BAP, interrupted");
                return;
            }
            try {
                BACResult result = service.doBAC(accessKey);
                access.withBAC(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, accessKey, result);
            } catch (Exception e) {
                handleException(e, false);
                // handleException has already updated the status. If it now says stop, for example
                // because the connection was lost, the failure is treated as a lost tag. Otherwise
                // the status stays recoverable.
                if (readerStatus.shouldStopReading()) {
                    LOGGER.log(Level.WARNING, "BAC failed with unexpected exception", e);
                    exceptionLogger.log(Level.WARNING, e);
                    access.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, accessKey, null);
                    readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
                } else {
                    LOGGER.log(Level.INFO, "BAC failed with exception", e);
                    exceptionLogger.log(Level.FINE, e);
                    // A protocol failure at step 1 is reported as BAC not supported; any other
                    // failure counts as wrong credentials.
                    if (e instanceof CardServiceProtocolException && ((CardServiceProtocolException) e).getStep() == 1) {
                        access.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.NOT_SUPPORTED, accessKey, null);
                    } else {
                        access.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, accessKey, null);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Unsupported key, was expecting BAC or BAP key spec");
        }
    }

    /**
     * Returns null on every failure path. Like performBAC, it tells a lost tag apart from wrong
     * credentials by checking the status after handleException, but wrong credentials here also
     * set FAILED_CAN_CONTINUE with ACCESS_DENIED.
     */
    private PACEResult performPACE(AbstractMRTDCardService service, PACEInfo paceInfo, AccessKeySpec accessKey, AccessControlStatusBuilder access) throws CardServiceException {
        if (readerStatus.shouldStopReading()) {
            LOGGER.info("Not performing PACE, interrupted");
            return null;
        }
        try {
            // The PACE parameters come from the PACE info's object identifier and parameter id. No
            // card access file parameters are passed.
            PACEResult result = service.doPACE(accessKey, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()), null);
            access.withPACE(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, accessKey, paceInfo, result);
            return result;
        } catch (Exception e) {
            handleException(e, false);
            if (readerStatus.shouldStopReading()) {
                LOGGER.log(Level.WARNING, "PACE failed with unexpected exception", e);
                exceptionLogger.log(Level.WARNING, e);
                access.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, accessKey, paceInfo, null);
                readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
            } else {
                LOGGER.log(Level.INFO, "PACE failed with access denied exception", e);
                exceptionLogger.log(Level.FINE, e);
                access.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, accessKey, paceInfo, null);
                readerStatus = ReaderStatus.FAILED_CAN_CONTINUE.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
            }
        }
        return null;
    }

    /**
     * Tries each CVCA reference from EF.CVCA, primary first and then alternative, and uses the
     * first one that has credentials in the key stores. It stops after the first successful
     * authentication.
     */
    private void performTerminalAuth(AbstractMRTDCardService service, EACCAResult eaccaResult, Collection<SecurityInfo> securityInfos, AccessKeySpec accessKey, List<KeyStore> keyStores, AccessControlStatusBuilder access) {
        if (readerStatus.shouldStopReading()) {
            LOGGER.info("Not performing Terminal Authentication, interrupted");
            return;
        }
        CVCAFile cvcaFile = null;
        try {
            InterpretedBytes<CVCAFile> cvcaFileData = CardServiceUtil.getCVCAFile(service, securityInfos);
            if (cvcaFileData != null) {
                cvcaFile = cvcaFileData.getInterpretedObject();
            }
        } catch (Exception e) {
            // A failure reading EF.CVCA is only logged; authentication still goes ahead with the
            // fallback reference below.
            LOGGER.log(Level.WARNING, "EAC-TA failed with exception", e);
            exceptionLogger.log(Level.WARNING, e);
        }
        try {
            List<CVCPrincipal> cvcaRefs = new ArrayList<>();
            if (cvcaFile != null) {
                CVCPrincipal cvcaRef = cvcaFile.getCAReference();
                if (cvcaRef != null) {
                    cvcaRefs.add(cvcaRef);
                }
                CVCPrincipal altCvcaRef = cvcaFile.getAltCAReference();
                if (altCvcaRef != null) {
                    cvcaRefs.add(altCvcaRef);
                }
            }
            if (cvcaRefs.isEmpty()) {
                LOGGER.warning("Performing EAC-TA without having seen EF.CVCA");
                // Without any CVCA reference, one fixed principal is tried, so a document without
                // EF.CVCA can still be attempted.
                cvcaRefs.add(new CVCPrincipal("UTTEST00001"));
            }
            for (CVCPrincipal cvcaRef : cvcaRefs) {
                EACTACredentials eacTACredentials = CredentialLookup.find(cvcaRef, keyStores);
                if (eacTACredentials == null) {
                    continue;
                }
                PrivateKey terminalKey = eacTACredentials.getPrivateKey();
                Certificate[] chain = eacTACredentials.getChain();
                // Each certificate in the chain is cast to a card verifiable certificate. A chain
                // of another type throws, and the outer catch then ends the attempt without
                // setting an EAC-TA verdict.
                List<CardVerifiableCertificate> terminalCerts = new ArrayList<>(chain.length);
                for (Certificate c : chain) {
                    terminalCerts.add((CardVerifiableCertificate) c);
                }
                // BAC-secured sessions authenticate using the document number taken from the
                // access key; PACE sessions use the PACE result. If neither succeeded, the loop
                // moves on without any attempt.
                if (access.isBACSucceeded()) {
                    EACTAResult result = service.doEACTA(cvcaRef, terminalCerts, terminalKey, null, eaccaResult, ((BACKeySpec) accessKey).getDocumentNumber());
                    access.withEACTA(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, result);
                    break;
                }
                if (access.isPACESucceeded()) {
                    EACTAResult result = service.doEACTA(cvcaRef, terminalCerts, terminalKey, null, eaccaResult, access.getPACEResult());
                    access.withEACTA(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, result);
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception", e);
            exceptionLogger.log(Level.WARNING, e);
        }
    }

    /**
     * Every caught failure passes through here. A FINE reason on a recoverable state is replaced
     * by UNKNOWN so callbacks never see a failure marked fine. A lost connection always becomes
     * fatal with TAG_LOST, and a fatal status word in the cause chain does too when tagLost is
     * set.
     */
    private void handleException(Exception e, boolean tagLost) {
        readerStatus = ReaderStatus.nextStateAfterNonFatalException(readerStatus);
        if (readerStatus == ReaderStatus.FAILED_CAN_CONTINUE && readerStatus.getReason() == ReaderStatus.ReasonCode.FINE) {
            readerStatus = ReaderStatus.FAILED_CAN_CONTINUE.withReason(ReaderStatus.ReasonCode.UNKNOWN);
        }
        if (cardService.isConnectionLost(e) || (tagLost && isFatalCause(e))) {
            readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
        }
    }

    /**
     * Checks the exception and then walks its cause chain. The loop stops when the chain ends or
     * when an exception is its own cause. For example, an IOException wrapping a
     * CardServiceException with a matching status word returns true.
     */
    private static boolean isFatalCause(Throwable e) {
        if (e == null) {
            return false;
        }
        if (isFatalStatusWord(e)) {
            return true;
        }
        for (Throwable current = e, next = current.getCause(); next != null && current != next; current = next, next = current.getCause()) {
            if (isFatalStatusWord(next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the recording listener once under the lock. Every later call returns the same
     * instance.
     */
    private APDUListener getApduListener() {
        synchronized(this) {
            if (this.apduListener != null) {
                return this.apduListener;
            }

            apduListener = new APDUListener() {
                @Override
                public void exchangedAPDU(APDUEvent event) {
                    // Stack iterates from the bottom up, so the event is recorded in the outermost
                    // frame first. Every enclosing step therefore also holds the APDUs of the
                    // steps nested inside it.
                    for (ReadingStep frame : frames) {
                        frame.record(event);
                    }
                }
            };
        }
        return apduListener;
    }

    /**
     * Only CardServiceException carries a status word. Its low 16 bits are compared with the three
     * listed values, and any other exception type counts as not fatal.
     */
    private static boolean isFatalStatusWord(Throwable e) {
        if (!(e instanceof CardServiceException)) {
            return false;
        }
        CardServiceException cse = (CardServiceException) e;
        short sw = (short) cse.getSW();
        return sw == 0x6882 || sw == 0x6982 || sw == 0x6988;
    }
}
