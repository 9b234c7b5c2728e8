/*
 * Analytics event nfc_read_process_started, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCReadProcessStarted extends ReadIDEvent {

    public NFCReadProcessStarted() {
        super("nfc_read_process_started");
    }
}
