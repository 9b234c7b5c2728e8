/*
 * Analytics event nfc_verification_process_finished, carrying a status and the verification mode.
 */
package com.pelmelin.core.events;

public class NFCVerificationProcessFinished extends ReadIDEvent {

    /**
     * @param mode "local" or "remote"
     */
    public NFCVerificationProcessFinished(String status, String mode) {
        super("nfc_verification_process_finished");
        // A null status or mode is left out by put.
        put("status", status);
        put("mode", mode);
    }
}
