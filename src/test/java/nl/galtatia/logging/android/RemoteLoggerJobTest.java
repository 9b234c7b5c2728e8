/*
 * Runs RemoteLogger against a local BackendServer in the order its callers use it: create for a
 * session, log a value, send. send posts the log message to the URL held in the
 * LoggerConfiguration singleton only while logging is enabled. In both cases shown, it also posts
 * an analytics event to the session's server. The test also shows that a logger writes into the
 * session's model, and that a log message stored in a serialized session is picked up by a logger
 * created for the restored copy.
 */
package nl.galtatia.logging.android;

import static nl.galtatia.stubs.server.BackendTestSupport.KEY;
import static nl.galtatia.stubs.server.BackendTestSupport.await;
import static nl.galtatia.stubs.server.BackendTestSupport.connector;
import static nl.galtatia.stubs.server.BackendTestSupport.newSession;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.google.gson.JsonObject;

import nl.galtatia.logging.SemanticLogger;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy;
import nl.galtatia.stubs.server.BackendServer;
import nl.galtatia.stubs.server.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RemoteLogger as NfcReadLogger and BaseFragment use it: create, log, send. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerJobTest {
    @Test
    public void sendPostsTheLogMessageThatTheServerStores() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final BackendServer.Config config = new BackendServer.Config();
        try (BackendServer server = BackendTestSupport.start(config)) {
            final LoggerConfiguration logging = LoggerConfiguration.getInstance();
            // The log URL goes into the process-wide singleton, while the session's server comes
            // from the connector, so both endpoints reach the same stub.
            logging.setUrl(server.getLogUrl());
            final ReadIDSession session = newSession(connector(server, KEY));

            // with logging off nothing goes to the log URL; the analytics copy still goes to the session's server
            logging.setEnabled(false);
            final RemoteLogger off = RemoteLogger.create(context, session);
            off.logNFCFindTime(1);
            off.send();
            // The test waits with await instead of asserting right after send; one analytics event
            // arrives while the log list stays empty.
            await(() -> server.getAnalyticsEvents().size() == 1);
            assertEquals(0, server.getLogMessages().size());

            logging.setEnabled(true);
            final RemoteLogger logger = RemoteLogger.create(context, session);
            logger.logNFCFindTime(1234);
            logger.send();
            // Two analytics events are counted in total, the disabled logger's and this one's, so
            // get(1) below belongs to this logger.
            await(() -> server.getLogMessages().size() == 1 && server.getAnalyticsEvents().size() == 2);
            // get(0) is this logger's message, since the disabled logger posted none.
            final JsonObject message = server.getLogMessages().get(0);
            // The message identifier is the session id.
            assertEquals(session.getSessionId(), message.get("identifier").getAsString());
            assertEquals(1234, message.getAsJsonObject("nfc").get("findTime").getAsLong());
            assertEquals(context.getPackageName(), message.getAsJsonObject("app").get("packageName").getAsString());
            assertEquals("android", message.getAsJsonObject("deviceInfo").get("platform").getAsString());
            final JsonObject event = server.getAnalyticsEvents().get(1);
            assertEquals("LogMessage", event.get("type").getAsString());
            // The analytics event carries the whole log message as its payload, equal field for
            // field.
            assertEquals(message, event.getAsJsonObject("payload"));
            // the session model, which the commit uploads, is kept in step
            assertEquals(Long.valueOf(1234), session.getNFC().getFindTime());

            // a session saved with its log message and restored keeps it, and a new logger adds to it
            final LogMessage saving = new LogMessage();
            new SemanticLogger(saving).logNFCFindTime(55);
            final ReadIDSession saved = new ReadIDSession();
            // The holder goes into the session's internal state under the key LogMessage, and Java
            // serialization must carry it through the round trip below.
            ReadIDSessionInternalStateProxy.setInternalState(saved, "LogMessage", new LogMessageHolder(saving));
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(saved);
            final ReadIDSession restored = (ReadIDSession) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            final RemoteLogger again = RemoteLogger.create(context, restored);
            again.logNFCReadTime(66);
            again.send();
            await(() -> server.getLogMessages().size() == 2);
            final JsonObject nfc = server.getLogMessages().get(1).getAsJsonObject("nfc");
            // The restored message keeps findTime 55 from before the save and gains readTime 66
            // from the new logger.
            assertEquals(55, nfc.get("findTime").getAsLong());
            assertEquals(66, nfc.get("readTime").getAsLong());
        } finally {
            // The singleton outlives this test, so logging is switched off again even if an
            // assertion fails.
            LoggerConfiguration.getInstance().setEnabled(false);
        }
    }
}
