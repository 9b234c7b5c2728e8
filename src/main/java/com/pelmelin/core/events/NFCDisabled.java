/*
 * Analytics event nfc_disabled, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCDisabled extends ReadIDEvent {

    public NFCDisabled() {
        super("nfc_disabled");
    }
}
