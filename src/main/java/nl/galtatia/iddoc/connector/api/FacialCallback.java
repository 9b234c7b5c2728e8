package nl.galtatia.iddoc.connector.api;

import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation;

/**
 * Receives the results or errors of the verify token and its validation.
 */
public interface FacialCallback {
    /**
     * The token and its validation each report through their own error and result method.
     */
    void onVerifyTokenError(Throwable error);

    void onVerifyTokenResult(VerifyToken token);

    void onVerifyTokenValidationError(Throwable error);

    void onVerifyTokenValidationResult(VerifyTokenValidation validation);
}
