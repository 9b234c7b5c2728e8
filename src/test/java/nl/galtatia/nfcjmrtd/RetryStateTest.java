/*
 * Checks that one session's retry state decides whether the next built request keeps PACE. The
 * main test records three attempts on one session, building a request between them. A second
 * session then checks an applet-selection failure alone. The helpers keep every call the same
 * except the verdicts being compared.
 */
package nl.galtatia.nfcjmrtd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlStatus.ReasonCode;
import nl.galtatia.mrtd.model.AccessControlStatus.Verdict;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.AccessControlOption;
import nl.galtatia.nfcjmrtd.utils.NfcSessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Retry state kept per session in NfcSessionStore, and what the next request built for that
 * session makes of it: a chip-side access control failure switches PACE for the retry, a wrong
 * MRZ does not.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryStateTest {

    @Test
    public void onlyChipSideFailuresSwitchPaceOnTheRetry() {
        ReadIDSession session = new ReadIDSession();
        assertTrue(request(session).isPACEEnabled());

        NfcSessionStore.incrementAttempts(session);
        // A BAC failure with INSUFFICIENT_CREDENTIALS is the wrong-MRZ case: even with a
        // FAILED_FATAL ACCESS_DENIED status it records no failure, so PACE stays on.
        NfcSessionStore.recordOutcome(session, AccessControlType.BAC, status(Verdict.PRESENT_FAILED, ReasonCode.INSUFFICIENT_CREDENTIALS, Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED),
                ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED));
        assertFalse(NfcSessionStore.hasFailure(session));
        assertTrue(request(session).isPACEEnabled());

        NfcSessionStore.incrementAttempts(session);
        NfcSessionStore.recordOutcome(session, AccessControlType.PACE, status(Verdict.UNKNOWN, ReasonCode.UNKNOWN, Verdict.PRESENT_FAILED, ReasonCode.UNEXPECTED_EXCEPTION_FAILURE),
                ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED));
        NfcSessionStore.incrementAttempts(session);
        // A later successful BAC attempt does not clear the PACE failure recorded before it, so
        // the next request is built with PACE off.
        NfcSessionStore.recordOutcome(session, AccessControlType.BAC, status(Verdict.PRESENT_SUCCEEDED, ReasonCode.SUCCEEDED, Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED),
                ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE));
        assertTrue(NfcSessionStore.hasFailure(session));
        assertFalse(request(session).isPACEEnabled());

        // A fresh session keeps the earlier state out. A COULD_NOT_SELECT_AID status with BAC
        // UNKNOWN also counts as a failure here.
        ReadIDSession noApplet = new ReadIDSession();
        NfcSessionStore.incrementAttempts(noApplet);
        NfcSessionStore.recordOutcome(noApplet, AccessControlType.BAC, status(Verdict.UNKNOWN, ReasonCode.UNKNOWN, Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED),
                ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID));
        assertTrue(NfcSessionStore.hasFailure(noApplet));
    }

    /**
     * Only the BAC and PACE verdicts vary. The third verdict is fixed at NOT_PRESENT/NOT_SUPPORTED
     * and the other two arguments are null.
     */
    private static AccessControlStatus status(Verdict bac, ReasonCode bacReason, Verdict pace, ReasonCode paceReason) {
        return new AccessControlStatus(bac, bacReason, pace, paceReason, null, Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED, null);
    }

    private static MRTDReadRequest request(ReadIDSession session) {
        AtomicReference<MRTDReadRequest> request = new AtomicReference<>();
        // PACE_PREFERRED is why a fresh session's request has PACE on. The MRZ dates match the BAC
        // key's.
        new MRTDReadRequestBuilder(RuntimeEnvironment.getApplication())
                .withICAOMRZData("P<", "NLD", "850412", "310101")
                .withAccessControlOption(AccessControlOption.PACE_PREFERRED)
                .build(session, MRTDManager.newBACKey("XA1234567", "850412", "310101"), request::set);
        // This needs build to call back before it returns. Otherwise get gives null and
        // isPACEEnabled throws.
        return request.get();
    }
}
