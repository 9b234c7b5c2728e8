/*
 * Analytics event nfc_skip_clicked, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCSkipClicked extends ReadIDEvent {

    public NFCSkipClicked() {
        super("nfc_skip_clicked");
    }
}
