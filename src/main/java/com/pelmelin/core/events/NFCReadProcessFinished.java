/*
 * Analytics event nfc_read_process_finished, carrying a status and an optional reason.
 */
package com.pelmelin.core.events;

public class NFCReadProcessFinished extends ReadIDEvent {

    public NFCReadProcessFinished(String status) {
        // The reason is passed as null, so put leaves it out.
        this(status, null);
    }

    public NFCReadProcessFinished(String status, String reason) {
        super("nfc_read_process_finished");
        put("status", status);
        put("reason", reason);
    }
}
