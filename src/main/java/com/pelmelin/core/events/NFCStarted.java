/*
 * Analytics event nfc_started, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCStarted extends ReadIDEvent {

    public NFCStarted() {
        super("nfc_started");
    }
}
