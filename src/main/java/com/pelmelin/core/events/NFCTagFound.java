/*
 * Analytics event nfc_tag_found, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCTagFound extends ReadIDEvent {

    public NFCTagFound() {
        super("nfc_tag_found");
    }
}
