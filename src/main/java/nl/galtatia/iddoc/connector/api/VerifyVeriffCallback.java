/*
 * Receives a Veriff verification outcome: either the thrown error or the decision.
 */
package nl.galtatia.iddoc.connector.api;

import nl.galtatia.iddoc.connector.data.VeriffDecision;

public interface VerifyVeriffCallback {
    void onVerifyVeriffError(Throwable error);

    void onVerifyVeriffResult(VeriffDecision decision);
}
