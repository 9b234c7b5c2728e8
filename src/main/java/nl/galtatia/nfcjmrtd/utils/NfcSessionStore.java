/*
 * Keeps NFC read bookkeeping (an attempt counter, access control outcomes per attempt and an
 * access key) in one serializable object stored in a ReadIDSession under the "NFCState" key. Every
 * accessor reads that object fresh, and every mutator changes it and writes it back. Outcomes are
 * keyed by the current attempt count, so recording twice without incrementAttempts in between
 * replaces the earlier outcome.
 */
package nl.galtatia.nfcjmrtd.utils;

import java.io.Serializable;
import java.util.HashMap;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy;

import org.jmrtd.AccessKeySpec;

/**
 * Utility functions for storing session data within the jmrtd session
 */
public class NfcSessionStore {

    public static void recordOutcome(ReadIDSession rs, AccessControlType type, AccessControlStatus status, ReaderStatus readerStatus) {
        NfcSessionState storedSessionState = getState(rs);
        storedSessionState.outcomes.put(storedSessionState.attempts, new AccessControlOutcome(type, status, readerStatus));

        // The write-back is required because, when nothing was stored yet, getState returned a new
        // object the session does not hold.
        ReadIDSessionInternalStateProxy.setInternalState(rs, "NFCState", storedSessionState);
    }


    private static NfcSessionState getState(ReadIDSession rs) {
        Serializable state = ReadIDSessionInternalStateProxy.getInternalState(rs, "NFCState");
        // Anything under the key that is not an NfcSessionState, null included, is treated as
        // fresh state: zero attempts, no outcomes and no key.
        return state instanceof NfcSessionState ? (NfcSessionState) state : new NfcSessionState();
    }

    public static int getAttemptCount(ReadIDSession rs) {
        return getState(rs).attempts;
    }

    public static void incrementAttempts(ReadIDSession rs) {
        NfcSessionState storedSessionState = getState(rs);
        storedSessionState.attempts += 1;

        ReadIDSessionInternalStateProxy.setInternalState(rs, "NFCState", storedSessionState);
    }

    /**
     * True if any recorded outcome from any attempt is a failure; an empty map gives false.
     */
    public static boolean hasFailure(ReadIDSession rs) {
        NfcSessionState storedSessionState = getState(rs);
        for (HashMap.Entry<Integer, AccessControlOutcome> entry : storedSessionState.outcomes.entrySet()) {
            if (isFailure(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in order. A succeeded verdict is never a failure. A failed verdict is a
     * failure unless the reason is insufficient credentials. Otherwise only a fatal reader status
     * with reason could-not-select-AID counts.
     */
    private static boolean isFailure(AccessControlOutcome entry) {
        if (entry == null) {
            return false;
        }
        AccessControlStatus.Verdict verdict = entry.getVerdict();
        AccessControlStatus.ReasonCode reason = entry.getReasonCode();

        if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(verdict)) {
            return false;
        }

        if (AccessControlStatus.Verdict.PRESENT_FAILED.equals(verdict)
                && !AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS.equals(reason)) {
            return true;
        }

        ReaderStatus readerStatus = entry.getReaderStatus();
        ReaderStatus.ReasonCode reasonCode = readerStatus.getReason();

        return ReaderStatus.FAILED_FATAL.equals(readerStatus)
                && ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID.equals(reasonCode);
    }

    public static AccessKeySpec getAccessKey(ReadIDSession rs) {
        return getState(rs).accessKey;
    }

    public static void setAccessKey(AccessKeySpec key, ReadIDSession rs) {
        NfcSessionState storedSessionState = getState(rs);
        storedSessionState.accessKey = key;
        ReadIDSessionInternalStateProxy.setInternalState(rs, "NFCState", storedSessionState);
    }

    private static class NfcSessionState implements Serializable {
        private int attempts = 0;
        private final HashMap<Integer, AccessControlOutcome> outcomes = new HashMap<>();
        private AccessKeySpec accessKey;
    }
}
