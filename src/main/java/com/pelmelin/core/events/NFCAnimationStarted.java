/*
 * Analytics event nfc_animation_started, which has no attributes.
 */
package com.pelmelin.core.events;

public class NFCAnimationStarted extends ReadIDEvent {

    public NFCAnimationStarted() {
        super("nfc_animation_started");
    }
}
