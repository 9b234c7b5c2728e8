package com.pelmelin.nfc.results;

import android.graphics.Bitmap;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Result of the NFC step: the session with the chip data and the face image (null when not read).
 */
public class NFCResult {

    private final ReadIDSession readIDSession;
    private final Bitmap faceImage;

    /**
     * Either argument may be null. The result screen checks both before use.
     */
    public NFCResult(ReadIDSession readIDSession, Bitmap faceImage) {
        this.readIDSession = readIDSession;
        this.faceImage = faceImage;
    }

    public ReadIDSession getReadIDSession() {
        return readIDSession;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }
}
