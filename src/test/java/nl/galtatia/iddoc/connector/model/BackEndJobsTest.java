/*
 * Calls the connector's session, commit, verification and session-factory jobs against a
 * BackendServer and waits on their asynchronous callbacks with await. start brings up a server
 * that knows SimulatedPassport's CSCA certificate and opens one session. readAndCommit reads a
 * simulated chip into that session, attaches an OCR session, commits, and returns the session the
 * commit handed back. The other tests configure the server themselves, with a one-millisecond
 * session lifetime, credentials or a custom route, to check refusals, retries and certificate
 * pinning. Every test assigns server, so stop can close it.
 */
package nl.galtatia.iddoc.connector.model;

import static nl.galtatia.stubs.server.BackendTestSupport.KEY;
import static nl.galtatia.stubs.server.BackendTestSupport.await;
import static nl.galtatia.stubs.server.BackendTestSupport.connector;
import static nl.galtatia.stubs.server.BackendTestSupport.newSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import com.google.gson.JsonObject;

import net.sf.scuba.data.Gender;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.api.VerifyOnfidoCallback;
import nl.galtatia.iddoc.connector.api.VerifyVeriffCallback;
import nl.galtatia.iddoc.connector.data.OnfidoCheck;
import nl.galtatia.iddoc.connector.data.OnfidoReport;
import nl.galtatia.iddoc.connector.data.VeriffDecision;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;
import nl.galtatia.nfcjmrtd.SessionReads;
import nl.galtatia.stubs.chip.ShadowIsoDep;
import nl.galtatia.stubs.chip.SimulatedPassport;
import nl.galtatia.stubs.server.BackendServer;
import nl.galtatia.stubs.server.BackendTestSupport;

import org.jmrtd.lds.icao.MRZInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The connector's jobs against the back-end stand-in, called as a host app calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIsoDep.class)
public class BackEndJobsTest {
    /**
     * The birth and expiry dates here come back unchanged from the committed session; the expiry
     * also comes back reformatted in the document content.
     */
    private static final MRZInfo MRZ = new MRZInfo("P", "NLD", "DE BRUIJN", "WILLEKE", "SPECI2014", "NLD",
            "650310", Gender.FEMALE, "351231", "999999990");
    private BackendServer server;

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * The session it returns belongs to the server just started; tests open further sessions
     * through connector(server, KEY).
     */
    private ClientServerReadIDSession start() throws Exception {
        final BackendServer.Config config = new BackendServer.Config();
        config.cscaCertificates.add(SimulatedPassport.getCscaCertificate());
        server = BackendTestSupport.start(config);
        return (ClientServerReadIDSession) newSession(connector(server, KEY));
    }

    private ClientServerReadIDSession readAndCommit(ClientServerReadIDSession session) throws Exception {
        final SimulatedPassport chip = new SimulatedPassport(MRZ, BackendTestSupport.faceJpeg(120, 160));
        // The chip gets a 120 x 160 face image; its size is checked after it is loaded back from
        // the server.
        assertEquals(ReaderStatus.READING, SessionReads.read(RuntimeEnvironment.getApplication(), session, chip, MRZ));
        // The MRZ image, 300 x 60, is uploaded with the commit and later loaded back from the
        // server to check its width.
        session.setOCRSession(new OCRSession(MRZ.toString(), null, new Image(300, 60, "image/jpeg", BackendTestSupport.faceJpeg(300, 60))));
        final AtomicReference<Object> committed = new AtomicReference<>();
        // The same reference takes both the success and the error value, and the instanceof check
        // below tells them apart.
        session.commit(committed::set, committed::set);
        await(() -> committed.get() != null);
        if (committed.get() instanceof Throwable) {
            throw new AssertionError("commit failed", (Throwable) committed.get());
        }
        return (ClientServerReadIDSession) committed.get();
    }

    @Test
    public void newSessionCarriesAFreshChallenge() throws Exception {
        final ClientServerReadIDSession first = start();
        final ClientServerReadIDSession second = (ClientServerReadIDSession) newSession(connector(server, KEY));
        final ClientServerNFCSession nfc = (ClientServerNFCSession) first.getNFCSession();
        // The active-authentication challenge is 8 bytes long, and a second session gets a
        // different one.
        assertEquals(8, nfc.getAAChallenge().length);
        // The NFC session shares the session id of the read session that holds it.
        assertEquals(nfc.getSessionId(), first.getSessionId());
        assertFalse(first.isExpired());
        assertEquals(Committable.CommitStatus.UNCOMMITTED, first.getCommitStatus());
        assertNotEquals(first.getSessionId(), second.getSessionId());
        assertFalse(Arrays.equals(nfc.getAAChallenge(), ((ClientServerNFCSession) second.getNFCSession()).getAAChallenge()));
    }

    @Test
    public void readWithTheServerChallengeIsCommittedWithVerdictsMrzAndFace() throws Exception {
        final ClientServerReadIDSession session = start();
        final ClientServerReadIDSession committed = readAndCommit(session);

        // Once committed, the original session reports COMMITTED and counts as expired.
        assertEquals(Committable.CommitStatus.COMMITTED, session.getCommitStatus());
        assertTrue(session.isExpired());
        assertNotNull(server.getCommittedSession(session.getSessionId()));
        assertEquals(session.getSessionId(), committed.getSessionId());
        final VerificationStatus verdicts = committed.getNFCSession().getVerificationStatus();
        assertEquals(Verdict.PRESENT_SUCCEEDED, verdicts.getHT());
        assertEquals(Verdict.PRESENT_SUCCEEDED, verdicts.getDS());
        assertEquals(Verdict.PRESENT_SUCCEEDED, verdicts.getCS());
        // AA only succeeds on the server when the chip signed the challenge this session was given
        assertEquals(Verdict.PRESENT_SUCCEEDED, verdicts.getAA());
        assertEquals("650310", committed.getConsolidatedIdentityData().getDateOfBirth());
        assertEquals("351231", committed.getConsolidatedIdentityData().getDateOfExpiry());
        final ICAODocumentContent content = (ICAODocumentContent) committed.getDocumentContent();
        assertEquals("NLD", content.getIssuingCountry());
        // The expiry "351231" from the MRZ is interpreted as 31.12.2035.
        assertEquals("31.12.2035", content.getInterpretedDateOfExpiry());

        assertEquals(MRZ.toString(), committed.getOCRSession().getMRZ());

        // the face from the chip, and the MRZ image uploaded with the commit, load from the server
        final AtomicReference<Object> face = new AtomicReference<>();
        final AtomicReference<Object> mrzImage = new AtomicReference<>();
        // Each image loads asynchronously; the same reference is given as both the result and the
        // error handler.
        content.getFaceImages().get(0).getImage(Bitmap.class).andThen(face::set, face::set);
        committed.getOCRSession().getMRZImage().getImage(Bitmap.class).andThen(mrzImage::set, mrzImage::set);
        await(() -> face.get() != null && mrzImage.get() != null);
        assertEquals(120, ((Bitmap) face.get()).getWidth());
        assertEquals(160, ((Bitmap) face.get()).getHeight());
        assertEquals(300, ((Bitmap) mrzImage.get()).getWidth());
    }

    @Test
    public void verifyTokenOnfidoAndVeriffFollowTheCommittedSession() throws Exception {
        final ClientServerReadIDSession session = start();
        final List<Object> facial = new ArrayList<>();
        final FacialCallback callback = new FacialCallback() {
            public void onVerifyTokenError(Throwable error) { facial.add(error); }
            public void onVerifyTokenResult(VerifyToken token) { facial.add(token); }
            public void onVerifyTokenValidationError(Throwable error) { facial.add(error); }
            public void onVerifyTokenValidationResult(VerifyTokenValidation validation) { facial.add(validation); }
        };
        // Before the commit, both third-party lookups report in-progress or pending; after it,
        // they report complete or approved. The first entry holds check and report, each as
        // status/result.
        assertEquals(Arrays.asList("in_progress/null,in_progress/null", "submitted/pending"), thirdPartyVerdicts(session));
        // asked before the commit: the poller keeps asking until the server has a token
        session.retrieveVerifyToken(callback);
        final ClientServerReadIDSession committed = readAndCommit(session);
        // The token arrives only after the commit, as the poller's first and only callback so far.
        await(() -> facial.size() == 1);
        final VerifyToken token = (VerifyToken) facial.get(0);
        assertEquals("LOW", token.getRiskProfile());
        assertEquals(session.getSessionId(), token.getSessionId());
        committed.validateVerifyToken(callback, token);
        await(() -> facial.size() == 2);
        final VerifyTokenValidation validation = (VerifyTokenValidation) facial.get(1);
        assertTrue(validation.isPassed());
        assertTrue(validation.isFrameAvailable());
        // A passed validation uses up one of the token's attempts.
        assertEquals(token.getAttemptsLeft() - 1, validation.getAttemptsLeft());
        // a token the server did not issue is refused
        committed.validateVerifyToken(callback, new VerifyToken(session.getSessionId(), "forged", "LOW", 3));
        await(() -> facial.size() == 3);
        // The forged token arrives as an HttpException with status 403.
        assertEquals(403, ((HttpException) facial.get(2)).getResponseCode());

        assertEquals(Arrays.asList("complete/clear,complete/clear", "approved/success"), thirdPartyVerdicts(committed));
    }

    /** The Onfido check/report and the Veriff decision for the session. */
    private static List<String> thirdPartyVerdicts(ClientServerReadIDSession session) throws InterruptedException {
        // Slot 0 and slot 1 are each filled by one callback, with the result or the error's text,
        // and await waits for both.
        final String[] results = new String[2];
        session.verifyOnfido(new VerifyOnfidoCallback() {
            public void onVerifyOnfidoError(Throwable error) { results[0] = error.toString(); }
            public void onVerifyOnfidoResult(OnfidoCheck check, OnfidoReport report) {
                results[0] = check.getStatus() + "/" + check.getResult() + "," + report.getStatus() + "/" + report.getResult();
            }
        });
        session.verifyVeriff(new VerifyVeriffCallback() {
            public void onVerifyVeriffError(Throwable error) { results[1] = error.toString(); }
            public void onVerifyVeriffResult(VeriffDecision decision) {
                results[1] = decision.getStatus() + "/" + decision.getVerificationStatus();
            }
        });
        await(() -> results[0] != null && results[1] != null);
        return Arrays.asList(results);
    }

    @Test
    public void commitRefusedByTheServerOrNotSent() throws Exception {
        final BackendServer.Config config = new BackendServer.Config();
        // With a one-millisecond lifetime, the session is already expired when the client receives
        // it.
        config.sessionTtlMillis = 1;
        server = BackendTestSupport.start(config);
        final ClientServerReadIDSession late = (ClientServerReadIDSession) newSession(connector(server, KEY));
        assertTrue(late.isExpired());
        final AtomicReference<Object> result = new AtomicReference<>();
        late.commit(result::set, result::set);
        await(() -> result.get() != null);
        // The server refuses the expired session's commit with 410.
        assertEquals(410, ((HttpException) result.get()).getResponseCode());
        // the server has answered: no second upload of the same session
        assertThrows(IllegalStateException.class, () -> late.commit(result::set, result::set));

        // This session is opened before the server closes, so its commit fails at the connection.
        // That gives an IOException that is not an HttpException, and the session stays
        // UNCOMMITTED.
        final ClientServerReadIDSession unsent = (ClientServerReadIDSession) newSession(connector(server, KEY));
        server.close();
        result.set(null);
        unsent.commit(result::set, result::set);
        await(() -> result.get() != null);
        assertTrue(result.get() instanceof IOException && !(result.get() instanceof HttpException));
        assertEquals(Committable.CommitStatus.UNCOMMITTED, unsent.getCommitStatus());
    }

    @Test
    public void sessionFactoryFillsItsPoolAndReportsReady() throws Exception {
        // Only the server is needed here; the session start opens goes unused.
        start();
        final MRTDSessionFactory factory = new MRTDSessionFactory(connector(server, KEY));
        final List<String> events = new ArrayList<>();
        final SessionFactoryStatusListener listener = new SessionFactoryStatusListener() {
            public void factoryError(Throwable throwable) { events.add("error " + throwable); }
            public void factoryReady() { events.add("ready"); }
            public void factoryUnavailable() { events.add("unavailable"); }
        };
        factory.addListener(listener);
        // Listeners are added before start, so the first status report (ready) is not missed.
        factory.start();
        try {
            await(() -> !events.isEmpty());
            assertEquals("ready", events.get(0));
            // the first request fills the pool of five at once
            final List<String> ids = new ArrayList<>();
            // All five sessions come from the filled pool: each is unexpired and has a distinct
            // id.
            for (int i = 0; i < 5; i++) {
                final ClientServerReadIDSession session = factory.newSession(RuntimeEnvironment.getApplication());
                assertFalse(session.isExpired());
                assertFalse(ids.contains(session.getSessionId()));
                ids.add(session.getSessionId());
            }
            // and refills it once taken
            await(factory::isSessionAvailable);
        } finally {
            // Shut down in finally so the factory's background requests stop even when an
            // assertion fails.
            factory.shutdown();
        }
    }

    @Test
    public void sessionFactoryAsksAgainAfterAnEmptyChallengesReply() throws Exception {
        server = BackendTestSupport.start(new BackendServer.Config());
        // under this path the server has no config (so defaults are used) and answers with no challenges
        final AtomicInteger asked = new AtomicInteger();
        // The parentheses in the path are escaped because the route is a pattern. The handler
        // counts each request and always answers with an empty JSON object.
        server.route("GET", "empty/getChallenges\\(number=5\\)", true, (rq, m) -> {
            asked.incrementAndGet();
            return BackendServer.Response.json(new JsonObject());
        });
        // The base URL is resolved against "empty/" so every request reaches the route above, and
        // the 20 retries match the count awaited below.
        final MRTDSessionFactory factory = new MRTDSessionFactory(new MRTDConnectorConfiguration()
                .setBaseURL(new URL(server.getBaseUrl(), "empty/")).setAccessKey(KEY).setHttpRetries(20));
        factory.start();
        try {
            // each empty reply counts as a failed attempt, up to the retries
            await(() -> asked.get() == 20);
        } finally {
            factory.shutdown();
        }
    }

    @Test
    public void credentialsAndPinningDecideAccess() throws Exception {
        final BackendServer.Config config = new BackendServer.Config();
        config.basicUser = "user";
        config.basicPassword = "secret";
        config.oauthToken = "oauth";
        config.readyToken = "ready";
        server = BackendTestSupport.start(config);
        // every kind of credential is sent the way the server expects it
        final URL base = server.getBaseUrl();
        newSession(new MRTDConnectorConfiguration().setBaseURL(base).setBasicAuthCredentials("user", "secret"));
        newSession(new MRTDConnectorConfiguration().setBaseURL(base).setOAuthToken("oauth"));
        newSession(new MRTDConnectorConfiguration().setBaseURL(base).setReadyToken("ready"));
        // without a credential the error still reaches the handler
        final AtomicReference<Object> result = new AtomicReference<>();
        // With no credential set, the error still reaches the error handler as an IOException.
        new MRTDSessionManager(new MRTDConnectorConfiguration().setBaseURL(base))
                .newSession(RuntimeEnvironment.getApplication(), result::set, result::set);
        await(() -> result.get() != null);
        assertTrue(result.get() instanceof IOException);

        // a server whose certificate is not pinned is not trusted
        try (BackendServer other = BackendTestSupport.start(new BackendServer.Config())) {
            // The pin is the first server's certificate, so other, which presents its own
            // certificate, fails with SSLException. The later wrong-key calls go to server, whose
            // certificate is the pinned one, so they get past TLS and reach the 401.
            HttpRequest.setupPinning(server.getCertificatePem());
            result.set(null);
            new MRTDSessionManager(connector(other, KEY)).newSession(RuntimeEnvironment.getApplication(), result::set, result::set);
            await(() -> result.get() != null);
            assertTrue(String.valueOf(result.get()), result.get() instanceof SSLException);
        }

        final MRTDConnectorConfiguration wrong = connector(server, "wrong-key");
        result.set(null);
        new MRTDSessionManager(wrong).newSession(RuntimeEnvironment.getApplication(), result::set, result::set);
        await(() -> result.get() != null);
        assertEquals(401, ((HttpException) result.get()).getResponseCode());
        // a caller that only handles errors still hears of them
        result.set(null);
        // A null success handler is passed, and the error handler is still called.
        new HttpRequest(new URL(base, "getConfig()"), wrong).execute().andThen(null, result::set);
        await(() -> result.get() != null);
        assertEquals(401, ((HttpException) result.get()).getResponseCode());

        // the factory stops at the first 401 instead of retrying
        final MRTDSessionFactory factory = new MRTDSessionFactory(wrong);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final SessionFactoryStatusListener listener = new SessionFactoryStatusListener() {
            public void factoryError(Throwable throwable) { error.set(throwable); }
            public void factoryReady() { }
            public void factoryUnavailable() { }
        };
        factory.addListener(listener);
        factory.start();
        await(() -> error.get() != null);
        assertEquals(401, ((HttpException) error.get()).getResponseCode());
        // After the 401, the factory has no session to hand out.
        assertFalse(factory.isSessionAvailable());
    }
}
