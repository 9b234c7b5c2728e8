/*
 * Analytics event nfc_enabled, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCEnabled extends ReadIDEvent {

    public NFCEnabled() {
        super("nfc_enabled");
    }
}
