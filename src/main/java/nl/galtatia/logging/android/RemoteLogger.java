/*
 * Builds a semantic logger tied to a reading session and sends its log message in the background.
 * create() takes the session's stored log message or makes and stores a new one, then records app,
 * device and network-country details both in that message and in the session's own models, each
 * step catching and logging its own failures. send() posts the message through LogPoster on a pool
 * thread and, when the current session can send analytics, also passes the message to it.
 * setReadIDSession takes the message identifier from the session id when that id parses as a UUID.
 */
package nl.galtatia.logging.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.AnalyticsSender;
import nl.galtatia.logging.SemanticLogger;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy;

public class RemoteLogger extends SemanticLogger {
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    /**
     * Cached thread pool, so each send() runs its post on a pool thread rather than the caller's.
     */
    private final ExecutorService executor;
    private final LogPoster logPoster;
    /**
     * Kept here so the background task in send() can check the session for analytics support.
     */
    private ReadIDSession readIdSession;

    private RemoteLogger(ReadIDSession readIdSession, LogMessage logMessage) {
        this(readIdSession, logMessage, Executors.newCachedThreadPool(), new LogPoster());
    }

    /**
     * The message is stored in the session's internal state under "LogMessage", wrapped in a
     * serialisable holder, so every logger created for the same session adds to the same message;
     * a null session gets a fresh message stored nowhere.
     */
    private static LogMessage getOrCreateLogMessage(ReadIDSession session) {
        if (session == null) {
            return new LogMessage();
        }

        Serializable internalState = ReadIDSessionInternalStateProxy.getInternalState(session, "LogMessage");
        if (internalState instanceof LogMessageHolder) {
            return ((LogMessageHolder) internalState).getMessage();
        }

        LogMessage msg = new LogMessage();
        ReadIDSessionInternalStateProxy.setInternalState(session, "LogMessage", new LogMessageHolder(msg));

        return msg;
    }

    /**
     * Device brand, manufacturer, model and OS release are written to the message's device info,
     * made if absent, and then, when a session is given, to the session's device info, which is
     * created and attached if missing.
     */
    private RemoteLogger addDeviceInfo(ReadIDSession session) {
        try {
            DeviceInfo deviceInfo = getLogMessage().getDeviceInfo();
            if (deviceInfo == null) deviceInfo = new DeviceInfo();
            String brand = Build.BRAND;
            deviceInfo.setBrand(brand);
            String manufacturer = Build.MANUFACTURER;
            deviceInfo.setManufacturer(manufacturer);

            String model = Build.MODEL;
            deviceInfo.setModel(model);
            String version = Build.VERSION.RELEASE;
            deviceInfo.setOSVersion(version);
            deviceInfo.setPlatform("android");
            // The device info is handed to the inherited log method before the session copy is
            // filled.
            log(deviceInfo);


            if (session != null) {
                nl.galtatia.mrtd.model.DeviceInfo sessionDeviceInfo = session.getDeviceInfo();
                if (sessionDeviceInfo == null) {
                    sessionDeviceInfo = new nl.galtatia.mrtd.model.DeviceInfo();
                    session.setDeviceInfo(sessionDeviceInfo);
                }
                sessionDeviceInfo.setBrand(brand);
                sessionDeviceInfo.setManufacturer(manufacturer);
                sessionDeviceInfo.setModel(model);
                sessionDeviceInfo.setOSVersion(version);
                sessionDeviceInfo.setPlatform("android");
            }


        } catch (Exception e) {
            logThrowable(e);
        }
        return this;
    }

    /**
     * The three info steps run in this order, and each catches its own exceptions, so a failure in
     * one still lets the others run.
     */
    public static RemoteLogger create(Context context, ReadIDSession session) {
        RemoteLogger rv = new RemoteLogger(session, getOrCreateLogMessage(session));
        rv.addAppInfo(context, session);
        rv.addDeviceInfo(session);
        rv.addLibInfo(context, session);
        return rv;
    }

    /**
     * A null message means there is nothing to send and no task is queued.
     */
    public void send() {
        final LogMessage logMessage = getLogMessage();
        if (logMessage == null) return;
        try {
            executor.execute(() -> {
                logPoster.postLogMessage(logMessage);
                // Forward a copy to the session when it can send analytics
                ReadIDSession session = readIdSession;
                if (session instanceof AnalyticsSender) {
                    AnalyticsSender sender = (AnalyticsSender) session;
                    sender.sendAnalytics(logMessage);
                }
            });
        } catch (Exception e) {
            logger.warning("RemoteLogger.send: " + e.getMessage());
        }
    }

    @Override
    public void setReadIDSession(ReadIDSession readIdSession) {
        super.setReadIDSession(readIdSession);
        this.readIdSession = readIdSession;

        if (readIdSession != null) {
            if (readIdSession.getSessionId() != null) {
                try {
                    // UUID.fromString throws IllegalArgumentException, a RuntimeException, for
                    // text not in UUID form, such as "abc".
                    getLogMessage().setIdentifier(UUID.fromString(readIdSession.getSessionId()));
                } catch (RuntimeException re) {
                    // Ignore, keep the existing identifier.
                }
            }
        }
    }

    /**
     * Package-private so an executor and poster can be injected; setReadIDSession runs before they
     * are assigned, which is fine because it uses neither.
     */
    RemoteLogger(ReadIDSession readIdSession, LogMessage logMessage, ExecutorService executor, LogPoster logPoster) {
        super(logMessage, readIdSession);
        setReadIDSession(readIdSession);
        this.executor = executor;
        this.logPoster = logPoster;
    }

    /**
     * Reports to the local java.util.logging logger and also records the throwable at WARNING
     * level through the inherited log method.
     */
    private void logThrowable(Throwable throwable) {
        if (throwable != null) {
            logger.warning("RemoteLogger.logThrowable: " + throwable.getMessage());
            log(Level.WARNING, throwable);
        }
    }

    /**
     * Reads the package name, versionName and application label and stores them in the message's
     * app info and, if a session is given, in the session's app model, created when absent.
     */
    private RemoteLogger addAppInfo(Context context, ReadIDSession session) {
        try {
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();

                if (packageManager != null && packageName != null) {
                    // An unknown package raises NameNotFoundException, which the catch below logs,
                    // so no app info is recorded.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

                    ApplicationInfo applicationInfo =
                            packageManager.getApplicationInfo(packageName, 0);
                    // The label is a CharSequence; if it is not a String the cast throws and the
                    // catch logs it.
                    String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);

                    App app = getLogMessage().getApp();
                    if (app == null) app = new App();
                    app.setPackageName(packageName);
                    app.setAppVersion(packageInfo.versionName);
                    app.setCustomerName(applicationName);
                    log(app);

                    if (session != null) {
                        nl.galtatia.mrtd.model.App sessionApp = session.getApp();
                        if (sessionApp == null) {
                            sessionApp = new nl.galtatia.mrtd.model.App();
                            session.setApp(sessionApp);
                        }

                        sessionApp.setPackageName(packageName);
                        sessionApp.setAppVersion(packageInfo.versionName);
                        sessionApp.setCustomerName(applicationName);
                    }
                }
            }
        } catch (Exception e) {
            logThrowable(e);
        }
        return this;
    }

    /**
     * Records the network country ISO code from TelephonyManager in the message's lib info and, if
     * a session is given, in the session's lib model, created when absent; without a telephony
     * service nothing is written.
     */
    private RemoteLogger addLibInfo(Context context, ReadIDSession session) {
        try {
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {

                    String networkCountryIso = tm.getNetworkCountryIso();

                    Lib lib = getLogMessage().getLib();
                    if (lib == null) lib = new Lib();
                    lib.setMobileCountryCode(networkCountryIso);
                    log(lib);


                    if (session != null) {
                        nl.galtatia.mrtd.model.Lib sessionLib = session.getLib();
                        if (sessionLib == null) {
                            sessionLib = new nl.galtatia.mrtd.model.Lib();
                            session.setLib(sessionLib);
                        }

                        sessionLib.setMobileCountryCode(networkCountryIso);
                    }


                }
            }
        } catch (Exception e) {
            logThrowable(e);
        }
        return this;
    }

}
