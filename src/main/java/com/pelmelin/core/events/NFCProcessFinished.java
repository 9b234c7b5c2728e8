/*
 * Analytics event nfc_process_finished, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCProcessFinished extends ReadIDEvent {

    public NFCProcessFinished() {
        super("nfc_process_finished");
    }
}
