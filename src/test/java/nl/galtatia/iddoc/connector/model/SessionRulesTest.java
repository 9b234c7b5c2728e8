/*
 * Checks three pieces of server-session setup against JSON shaped like backend replies: parsing
 * and ageing of active-authentication challenges, versioned parsing of the session configuration,
 * and the upload JSON the serializer builds from a finished NFC read. The two helpers build
 * challenge JSON and parse a config. The upload test drives a ClientServerNFCSession through its
 * callbacks in reading order (document start, SOD, data groups, verification status), then
 * serializes and decodes the result to see which files and verdicts it carries.
 */
package nl.galtatia.iddoc.connector.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.DGsEnum;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.SessionType;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a server session rests on: challenge expiry, config versions and the upload body. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * Builds one challenge entry with a fixed Base64 challenge and token, plus the given session
     * id and a server-side expiry in milliseconds.
     */
    private static String challenge(String id, long expiryTime) {
        return "{\"challenge\":\"AQIDBAUGBwg=\",\"sessionId\":\"" + id + "\",\"jwtToken\":\"t\",\"expiryTime\":" + expiryTime + "}";
    }

    /**
     * Parses a config from a JSON string; the IllegalArgumentException cases below rely on it
     * passing straight through this helper.
     */
    private static SessionConfig config(String json) throws Exception {
        return SessionConfig.parse(new JSONObject(json));
    }

    @Test
    public void challengeIsStaleThreeAndExpiredTwoMinutesBeforeItsServerExpiry() throws Exception {
        final long offset = 3600000L; // the local clock runs an hour ahead of the server's
        // Expiries are written in server time, so fromJSON must subtract the same offset from the
        // local clock when it judges their age.
        final long serverNow = System.currentTimeMillis() - offset;
        // Time left is 200 s for a, 150 s for b and 100 s for c. Against the three-minute stale
        // and two-minute expiry limits, a is neither (200 > 180), b is stale but not expired (120
        // < 150 < 180), and c is expired (100 < 120).
        final JSONObject reply = new JSONObject("{\"value\":[" + challenge("a", serverNow + 200000) + ","
                + challenge("b", serverNow + 150000) + "," + challenge("c", serverNow + 100000) + "]}");
        final List<ActiveAuthenticationChallengeImpl> challenges = ActiveAuthenticationChallenges.fromJSON(reply, offset).getChallenges();
        assertEquals("a", challenges.get(0).getSessionId());
        // The fixed Base64 challenge must decode to eight bytes.
        assertEquals(8, challenges.get(0).getChallenge().length);
        assertFalse(challenges.get(0).isStale());
        assertFalse(challenges.get(0).isExpired());
        assertTrue(challenges.get(1).isStale());
        assertFalse(challenges.get(1).isExpired());
        assertTrue(challenges.get(2).isExpired());
        // A reply with no value array yields null rather than an empty list.
        assertNull(ActiveAuthenticationChallenges.fromJSON(new JSONObject("{\"error\":\"none\"}"), 0));
    }

    @Test
    public void configVersionsAddMandatoryFieldsOverDefaults() throws Exception {
        // The filter list mixes a name and a bare number, and both must map to the enum, giving
        // DG1 and DG2.
        final SessionConfig v4 = config("{\"version\":4,\"config\":{\"application_session_type\":\"LIGHT\","
                + "\"dgs_filter_enabled\":true,\"icao_dgs_filter\":[\"DG1\",\"2\"],\"viz\":{\"commit\":false},"
                + "\"ocr\":{\"commit\":true},\"analytics_posting_enabled\":true}}");
        assertEquals(SessionType.LIGHT, v4.getSessionType());
        assertEquals(EnumSet.of(DGsEnum.DG1, DGsEnum.DG2), v4.getDgsFilter());
        assertFalse(v4.isVizCommit());
        assertTrue(v4.isOcrCommit());
        assertTrue(v4.isAnalyticsPostingEnabled());
        // version 2 has no commit or analytics flags; an unknown session type is STANDARD
        final SessionConfig v2 = config("{\"version\":2,\"config\":{\"application_session_type\":\"OTHER\"}}");
        assertEquals(SessionType.STANDARD, v2.getSessionType());
        assertNull(v2.getDgsFilter());
        // Missing commit flags default to true, so version 2 commits both VIZ and OCR, and a
        // missing filter is null rather than an empty set.
        assertTrue(v2.isVizCommit() && v2.isOcrCommit());
        assertFalse(v2.isAnalyticsPostingEnabled());
        // version 3 requires the commit flags, version 4 the analytics flag as well
        assertThrows(IllegalArgumentException.class, () -> config("{\"version\":3,\"config\":{\"viz\":{\"commit\":true}}}"));
        // The line above lacks ocr.commit; this config has both commit flags and lacks only
        // analytics_posting_enabled, so each throw isolates one missing key.
        assertThrows(IllegalArgumentException.class, () -> config("{\"version\":4,\"config\":{\"viz\":{\"commit\":true},\"ocr\":{\"commit\":true}}}"));
        // without a version: the old key/value list
        assertEquals(SessionType.LIGHT, config("{\"value\":[{\"key\":\"application_session_kind\",\"value\":\"LIGHT\"}]}").getSessionType());
    }

    @Test
    public void uploadCarriesTheReadFilteredByTheConfig() throws Exception {
        // Only DG1 passes the filter, VIZ commit is on and OCR commit is off; the assertions below
        // trace each of these into the upload.
        final SessionConfig config = config("{\"version\":4,\"config\":{\"dgs_filter_enabled\":true,\"icao_dgs_filter\":[\"DG1\"],"
                + "\"viz\":{\"commit\":true},\"ocr\":{\"commit\":false},\"analytics_posting_enabled\":false}}");
        final MRTDConnectorConfiguration connector = new MRTDConnectorConfiguration()
                .setBaseURL(new URL("https://backend.example/api")).setAccessKey("k");
        // The challenge's session id s1 becomes the upload's sessionId, and getAAChallenge later
        // returns its challenge for the AA result.
        final ClientServerReadIDSession session = new ClientServerReadIDSession(RuntimeEnvironment.getApplication(), connector,
                ActiveAuthenticationChallengeImpl.fromJSON(new JSONObject(challenge("s1", 0)), 0), config, "t");
        final ClientServerNFCSession nfc = (ClientServerNFCSession) session.getNFCSession();
        nfc.onDocumentStart(DocumentType.ICAO_MRTD);
        // Each file is only a first tag byte, so the files can be told apart after Base64
        // decoding: 0x77 is the ICAO tag of EF.SOD and 0x60 that of EF.COM.
        nfc.onSODFinished(new byte[]{0x77}, new byte[]{0x60});
        // Data groups are given by number, and their first bytes 0x61, 0x75 and 0x6F mark DG1, DG2
        // and DG15.
        nfc.onDGFinished(1, new byte[]{0x61, 1});
        nfc.onDGFinished(2, new byte[]{0x75, 2});
        nfc.onDGFinished(15, new byte[]{0x6F, 15});
        final Verdict ok = Verdict.PRESENT_SUCCEEDED;
        final ReasonCode fine = ReasonCode.SUCCEEDED;
        // The PRESENT_FAILED / UNTRUSTED_CERTIFICATE_FAILURE pair is the one expected back under
        // CS and CSReason, and the AA result carries the two response bytes 9, 9.
        nfc.setVerificationStatus(new VerificationStatus(ok, fine, null, ok, fine, Verdict.PRESENT_FAILED,
                ReasonCode.UNTRUSTED_CERTIFICATE_FAILURE, null, ok, fine,
                new ActiveAuthenticationResult(null, nfc.getAAChallenge(), new byte[]{9, 9}), Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED, null));
        // An MRZ is set, so its absence from the upload comes from the OCR commit flag and not
        // from an empty OCR session.
        session.setOCRSession(new OCRSession("P<NLD", null, null));

        final JSONObject json = ClientServerReadIDSessionSerializer.readIdSessionToJson(session, config, connector).getJSONObject("session");
        assertEquals("s1", json.getString("sessionId"));
        // clientId is taken from the application's package name.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), json.getString("clientId"));
        final JSONObject upload = json.getJSONObject("nfcSession");
        assertEquals("ICAO_MRTD", upload.getString("documentType"));
        // DG2 is filtered out; EF.SOD, EF.COM and DG15 always go
        final JSONArray data = upload.getJSONArray("data");
        final List<String> files = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            final JSONObject file = data.getJSONObject(i);
            // Each entry is rendered as hex fid and decimal first byte; DG1 at fid 0x101 with
            // first byte 0x61 gives 101:97.
            files.add(Integer.toHexString(file.getInt("fid")) + ":" + Base64.decode(file.getString("data"), Base64.DEFAULT)[0]);
        }
        // The expected order is ascending fid: DG1 (0x101), DG15 (0x10F), EF.SOD (0x11D, byte 0x77
        // = 119) and EF.COM (0x11E, byte 0x60 = 96); DG2 at 0x102 is absent.
        assertEquals("[101:97, 10f:111, 11d:119, 11e:96]", files.toString());
        final JSONObject verification = upload.getJSONObject("verificationStatus");
        assertEquals("PRESENT_FAILED", verification.getString("CS"));
        assertEquals("UNTRUSTED_CERTIFICATE_FAILURE", verification.getString("CSReason"));
        // The AA response is sent as the Base64 of the two bytes passed in the AA result.
        assertEquals("CQk=", verification.getJSONObject("AAResult").getString("response"));
        // OCR commit is off: the MRZ stays on the device
        assertFalse(json.has("ocrSession"));
    }
}
