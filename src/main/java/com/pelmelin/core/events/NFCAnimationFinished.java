/*
 * Analytics event nfc_animation_finished, carrying a status and an optional trigger.
 */
package com.pelmelin.core.events;

public class NFCAnimationFinished extends ReadIDEvent {

    public NFCAnimationFinished(String status) {
        // The trigger is passed as null, which put leaves out of the attributes.
        this(status, null);
    }

    /**
     * @param trigger "auto" or "button"
     */
    public NFCAnimationFinished(String status, String trigger) {
        super("nfc_animation_finished");
        put("status", status);
        put("trigger", trigger);
    }
}
