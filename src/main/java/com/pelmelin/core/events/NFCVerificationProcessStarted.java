/*
 * Analytics event nfc_verification_process_started, carrying the verification mode as its only
 * attribute.
 */
package com.pelmelin.core.events;

public class NFCVerificationProcessStarted extends ReadIDEvent {

    /**
     * @param mode "local" or "remote"
     */
    public NFCVerificationProcessStarted(String mode) {
        super("nfc_verification_process_started");
        put("mode", mode);
    }
}
