package com.pelmelin.core.results;

/**
 * Reasons a flow ended without a (clean) result; the last three are warnings on a read chip.
 */
public enum ErrorCode {
    /**
     * Cancel records CANCELED when a flow ends with no other error recorded.
     */
    SERVER_ERROR,
    AUTHORIZATION_ERROR,
    SESSION_EXPIRED,
    BACKGROUND_TIMEOUT,
    CANCELED,
    UNKNOWN_ERROR,
    NFC_ACCESS_CONTROL_ERROR,
    NOT_SUPPORTED_DOCUMENT,
    NO_CHIP,
    NFC_ERROR,
    UNKNOWN_DOCUMENT,
    CONNECTION_ERROR,
    CAMERA_PERMISSION_DENIED,
    PASSIVE_AUTHENTICATION_ERROR,
    CLONE_DETECTION_ERROR,
    DOCUMENT_EXPIRED
}
