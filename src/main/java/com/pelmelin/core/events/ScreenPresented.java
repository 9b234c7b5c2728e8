package com.pelmelin.core.events;

public class ScreenPresented extends ReadIDEvent {

    /**
     * @param documentType null when the document type is not known
     */
    public ScreenPresented(String screenName, String documentType) {
        super("screen_presented");
        put("screen", screenName);
        // Left out when null, so an unknown type sends only the screen name.
        put("document_type", documentType);
    }
}
