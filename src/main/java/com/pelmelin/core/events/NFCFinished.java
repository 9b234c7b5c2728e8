/*
 * Analytics event nfc_finished, carrying only a status attribute.
 */
package com.pelmelin.core.events;

public class NFCFinished extends ReadIDEvent {

    public NFCFinished(String status) {
        super("nfc_finished");
        put("status", status);
    }
}
