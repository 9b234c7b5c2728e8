package nl.galtatia.iddoc.connector.api;

import nl.galtatia.iddoc.connector.data.OnfidoCheck;
import nl.galtatia.iddoc.connector.data.OnfidoReport;

/**
 * Receives either the check and report or the error from an Onfido verification.
 */
public interface VerifyOnfidoCallback {
    void onVerifyOnfidoError(Throwable error);

    /**
     * Check and report arrive together, in one call.
     */
    void onVerifyOnfidoResult(OnfidoCheck check, OnfidoReport report);
}
