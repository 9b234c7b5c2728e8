package nl.galtatia.nfcjmrtd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider;
import nl.galtatia.mrtd.BlindedCAParameters;
import nl.galtatia.mrtd.EACCACallbacks;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.nfcjmrtd.imagedecoders.BitmapImageDecoder;
import nl.galtatia.nfcjmrtd.utils.Stopwatch;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;

public class MRTDManager {
  private static final String TAG = "MRTDManager";
  private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

  // NFC-A, NFC-B, skip NDEF check
  private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

  /**
   * Hash of the last access key seen; a new read with the same key keeps the earlier start time,
   * so retries of one document are timed from the first attempt.
   */
  private static long lastAccessKeyHash = 0;
  private static Stopwatch.TimeMark lastStartTime;
  private static EACCACallbacks eacCACallback;
  private static String sessionID;

  private static final Object decoderLock = new Object();
  private static boolean decodersInitialized = false;

  /**
   * Registers the default image decoder once per process; the lock keeps concurrent first reads
   * from adding it twice.
   */
  private static void checkAndInitDecoders(){
    synchronized (decoderLock){
      if(!decodersInitialized){
        Image.addDecoder(new BitmapImageDecoder());
        decodersInitialized = true;
      }
    }
  }

  /**
   * Holds the activity weakly so a pending read does not keep a finished activity alive; start
   * does nothing if it has already been collected.
   */
  private static class DocumentReader implements Cancellable {
    private final WeakReference<Activity> activityRef;
    private final MRTDProgressCallback progressCallback;
    private ReaderSession reader;

    public void start(final MRTDReadRequest readRequest) {
      Activity activity = activityRef.get();
      if (activity == null) {
        return;
      }

      reader = MRTDManager.readDocumentInternal(activity, readRequest, progressCallback);
    }

    @Override
    public synchronized void cancel() {
      if (reader != null) {
        reader.cancel();
      }
    }

    private DocumentReader(final Activity activity, final MRTDProgressCallback progressCallback) {
      this.activityRef = new WeakReference<>(activity);
      this.progressCallback = progressCallback;
    }
  }

  /**
   * Disable foreground dispatching on NFC, if NFC present.
   * @param activity The Activity to be used
   */
  public static void disableForegroundDispatcher(final Activity activity) {
    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
      if (nfcAdapter != null) {
        nfcAdapter.disableForegroundDispatch(activity);
      } else {
        Log.e(TAG, "Unable to disable foreground dispatcher!");
      }
    }
  }

  /**
   * Enable foreground dispatching on NFC, if NFC present.
   * @param activity The Activity to be used
   */
  public static void enableForegroundDispatcher(final Activity activity)  {
    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
      if (nfcAdapter != null) {
        int flags = 0;
        // Above Android R the PendingIntent must be marked mutable, so the system can add the tag
        // extras; on older versions flags stay 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
          flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
            activity,
            0,
            new Intent(activity, activity.getClass()),
            flags);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
      } else {
        Log.e(TAG, "Unable to enable foreground dispatcher!");
      }
    }
  }

  /**
   * Check if the license is expired.
   * @return True, if an expiry date is set and has passed, false otherwise.
   */
  private static boolean isExpired() {
    // A null expiry date means the license never expires.
    String expiryDateStr = LicenseInfo.expiryDate;
    boolean expired = false;

    if (expiryDateStr != null) {
      try {
        Date expiryDate = (new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault())).parse (expiryDateStr);
        long now = System.currentTimeMillis();
        expired = now > expiryDate.getTime();
      } catch (ParseException e) {
        expired = false;
      }
    }
    return expired;
  }

  /**
   * Check whether the provided intent can be used to read from a document.
   *
   * @param intent Intent provided by Android to all Activities. Only those that have a filter on
   *               NFC_dispatch will be handled here.
   * @return If true, the Activity that received the intent will be used for reading
   */
  public static boolean isNFCTagDiscovered(final Intent intent) {
    String action;
    // Only the generic TAG_DISCOVERED action counts; NDEF or TECH discovered intents return false.
    return intent != null && (action = intent.getAction()) != null && "android.nfc.action.TAG_DISCOVERED".equals(action);
  }

  /**
   * Return an object, holding the credentials to open the Document. Inside this object are only the document number, birth and expiration
   * date used.
   *
   * @param docNr    Document number, as printed on the document
   * @param birth    Date of birth
   * @param exp      Expiration date
   * @return An object holding the credentials to open the document
   */
  public static AccessKeySpec newBACKey(final String docNr, final String birth, final String exp) {
    return new BACKey(docNr, birth, exp);
  }

  /**
   * Return an object, holding the BAP credentials to open a driving licence document.
   *
   * @param mrzInfo    The key information used to derive the BAP key
   * @return An object holding the credentials to open the document
   */
  public static AccessKeySpec newBAPKey(final String mrzInfo) {
    return new BAPKey(mrzInfo);
  }

  /**
   * Read the active document. Details are being sent to the progressCallback.
   *
   * @param activity        The activity to be used, in order to know the context
   * @param readRequest     The information on how to read the document
   * @param progressCallback Gives an indication of what step the document reader is
   * @return Object that can be used to cancel reading.
   */
  public static Cancellable readDocument(final Activity activity, final MRTDReadRequest readRequest, final MRTDProgressCallback progressCallback) {
    final DocumentReader documentReader = new DocumentReader(activity, progressCallback);
    documentReader.start(readRequest);
    return documentReader;
  }

  private static ReaderSession readDocumentInternal(final Activity activity, final MRTDReadRequest readRequest, final MRTDProgressCallback progressCallback) {
    final Context applicationContext = activity.getApplicationContext();
    final NfcReadLogger readLogger = new NfcReadLogger(applicationContext, readRequest.getReadIDSession());

    readLogger.logRequestStart(readRequest, getCoreVersionName(), getVersionName());

    checkAndInitDecoders();

    final ReadIDSession readIDSession = readRequest.getReadIDSession();
    final AccessKeySpec accessKeySpec = readRequest.getAccessKeySpec();
    // Only the hash is kept, so two different keys with equal hashes are treated as the same
    // document and keep the old start time.
    int accessKeyHash = accessKeySpec.hashCode();
    if (lastAccessKeyHash != accessKeyHash) {
      lastAccessKeyHash = accessKeyHash;
      lastStartTime = Stopwatch.markNow();
    }

    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext);
    // Throws rather than returning null, so callers of readDocument see an exception on devices
    // without NFC.
    if (nfcAdapter == null) {
      LOGGER.severe("ERROR: enableReaderMode called but no NFC nfcAdapter present");
      throw new UnsupportedOperationException("no NFC nfcAdapter present");
    }

    Bundle options = new Bundle();
    options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, readRequest.getNFCReaderModePresenceCheckDelay());
    final ReaderSession readerSession = new ReaderSession(nfcAdapter, activity, readRequest, progressCallback, readIDSession, readLogger);
    // Reading starts only when the adapter calls back onTagDiscovered on the returned session.
    nfcAdapter.enableReaderMode(activity, readerSession, READER_FLAGS, options);
    return readerSession;
  }

  /**
   * Synchronized on the class because it updates the shared logger levels, session ID and EAC-CA
   * callback; returns null when the license has expired or the tag has no IsoDep.
   */
  private synchronized static Cancellable readMRTD(final Context context, final NfcReadLogger readLogger, final MRTDReadRequest readRequest, final Tag tag, final MRTDProgressCallback progressCallback, final ReadIDSession readIDSession, final Runnable cleanupRunnable) {
    final Logger logger = Logger.getLogger("org.jmrtd");
    // The log levels are process-wide, so the last request's debug setting applies to every later
    // read.
    if (!readRequest.isDebugModeEnabled()) {
      logger.setLevel(Level.OFF);
      LOGGER.setLevel(Level.OFF);
    } else {
      logger.setLevel(Level.ALL);
      LOGGER.setLevel(Level.ALL);
      LOGGER.info("Debugging mode is on");
    }
    readLogger.logTag(tag);
    if (isExpired()) {
      showExpiredDialog(context);
    } else {
      final NFCSession nfcSession = readIDSession.getNFCSession();

      // Stays null when AA is disabled, which the handler gets as "no AA challenge".
      byte[] aaChallenge = null;
      if (readRequest.isAAEnabled()) {
        if (nfcSession instanceof ActiveAuthenticationChallengeProvider) {
          aaChallenge = ((ActiveAuthenticationChallengeProvider) nfcSession).getAAChallenge();
          LOGGER.log(Level.FINE, "Using server-generated AA challenge");
        }
        else{
          // Without a server challenge, an 8-byte random challenge is made on the device.
          final SecureRandom random = new SecureRandom();
          aaChallenge = new byte[8];
          random.nextBytes(aaChallenge);
          LOGGER.log(Level.FINE, "Using locally generated AA challenge");
        }
      }

      String newSessionID = readIDSession.getSessionId();
      // The EAC-CA callback is reused across reads of the same session ID and rebuilt only when
      // the ID changes, so retries keep one provider.
      if (sessionID == null || !sessionID.equals(newSessionID)) {
        eacCACallback = null;
        sessionID = newSessionID;
      }
      if (readRequest.isEACCAEnabled() && (nfcSession instanceof ChipAuthenticationChallengeProvider) && eacCACallback == null) {
        final ChipAuthenticationChallengeProvider provider = (ChipAuthenticationChallengeProvider) nfcSession;
        eacCACallback = new EACCACallbacks() {
          @Override
          public BlindedCAParameters getCAChallenge(final byte[] dg14Raw) {
            try {
              ChipAuthenticationChallenge caChallenge = provider.getCAChallenge(dg14Raw);
              if (caChallenge == null) {
                LOGGER.warning("Received empty response for BlindedCAParameters. Not performing EAC-CA");
                return null;
              }
              LOGGER.fine("Received valid response for BlindedCAParameters. Performing EAC-CA");
              return new BlindedCAParameters(caChallenge.getKeyId(), caChallenge.getOid(), caChallenge.getEphemeralPublicKey(), caChallenge.getChallenge());
            } catch (final Throwable t) {
              LOGGER.log(Level.SEVERE, "Unexpected exception during request for blinded EAC-CA parameters", t);
              return null;
            }
          }

          @Override
          public void handleDG14(final byte[] dg14) {
            try {
              provider.requestCAChallenge(dg14);
            } catch (final Throwable t) {
              LOGGER.log(Level.SEVERE, "Unexpected exception during request for blinded EAC-CA parameters", t);
            }
          }
        };
      }

      // A failing onTagFound callback is only logged so it cannot stop the read.
      try {
        progressCallback.onTagFound(readIDSession, tag);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Exception during onTagFound", e);
      }

      final IsoDep isoDep = IsoDep.get(tag);
      // A tag without ISO-DEP (e.g. a transit or memory card) cannot be read; reader mode stays on
      // for the document.
      if (isoDep == null) {
        LOGGER.warning("Tag does not support IsoDep, not reading");
        return null;
      }
      int prevTimeout = isoDep.getTimeout();
      // Only raises the timeout: with a minimum of 2000 ms and a tag default of 618 ms the timeout
      // becomes 2000; a larger tag default is kept.
      int newTimeout = Math.max(readRequest.getNFCMinimalIsoDepTimeout(), prevTimeout);
      isoDep.setTimeout(newTimeout);
      readLogger.logDeviceInfo(isoDep);
      final DocumentReadHandler handler = new DocumentReadHandler(readIDSession, readRequest, lastStartTime, readLogger, eacCACallback, progressCallback, aaChallenge, cleanupRunnable, isoDep);
      handler.start();
      return handler;
    }
    return null;
  }

  /**
   * Receives the tag from reader mode and starts the read; reader mode is disabled either by
   * cancel before a tag arrives or by the cleanup runnable afterward.
   */
  private static class ReaderSession implements NfcAdapter.ReaderCallback, Cancellable {
    private final NfcAdapter nfcAdapter;
    private boolean tagHandled = false;
    Cancellable pendingRead;
    private final WeakReference<Activity> activityRef;
    private final MRTDReadRequest readRequest;
    private final MRTDProgressCallback progressCallback;
    private final ReadIDSession readIDSession;
    private final NfcReadLogger readLogger;

    @Override
    public synchronized void cancel() {
      Activity activity = activityRef.get();
      // Once a tag was handled, disabling reader mode is left to the cleanup runnable, so cancel
      // only stops the pending read.
      if (!tagHandled && activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
        nfcAdapter.disableReaderMode(activity);
      }
      if (pendingRead != null) {
        pendingRead.cancel();
      }
    }

    @Override
    public synchronized void onTagDiscovered(final Tag tag) {
      final Activity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      // The cleanup runnable disables reader mode when the read ends and swallows runtime errors,
      // since the activity may already be gone.
      pendingRead = MRTDManager.readMRTD(activity, readLogger, readRequest, tag, progressCallback, readIDSession, () -> {
        try {
          if (!activity.isDestroyed() && !activity.isFinishing()) {
            nfcAdapter.disableReaderMode(activity);
          }
        } catch (final RuntimeException e) {
          LOGGER.log(Level.WARNING, "Error while disabling reader mode", e);
        }
      });
      // Set even when readMRTD returned null for an expired license.
      tagHandled = true;
    }

    private ReaderSession(final NfcAdapter nfcAdapter, final Activity activity, final MRTDReadRequest readRequest, final MRTDProgressCallback progressCallback, final ReadIDSession readIDSession, final NfcReadLogger readLogger) {
      this.nfcAdapter = nfcAdapter;
      this.activityRef = new WeakReference<>(activity);
      this.readRequest = readRequest;
      this.progressCallback = progressCallback;
      this.readIDSession = readIDSession;
      this.readLogger = readLogger;
    }
  }

  private static void showExpiredDialog(final Context context) {
    // Posted to the main looper because onTagDiscovered runs off the UI thread and dialogs must be
    // built on it.
    new Handler(Looper.getMainLooper()).post(() -> {
      final SpannableString spannableString = new SpannableString("Your ReadID license has expired. Please contact support@licensing.example to extend your license.");
      Linkify.addLinks(spannableString, Linkify.EMAIL_ADDRESSES);
      final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
      dialogBuilder.setTitle("ReadID");
      dialogBuilder.setMessage(spannableString);
      dialogBuilder.setPositiveButton("OK", null);
      final AlertDialog popup = dialogBuilder.show();
      ((TextView) popup.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    });
  }

  /**
   * Get the version of the NFCjmrtd library.
   *
   * @return Version of NFCjmrtd library
   */
  public static String getVersionName() {
    return "4.80.0";
  }

  /**
   * Get the version of the BAC/PACE stack library.
   *
   * @return Version of the BAC/PACE stack library
   */
  public static String getCoreVersionName() {
    return "4.80.0";
  }
}
