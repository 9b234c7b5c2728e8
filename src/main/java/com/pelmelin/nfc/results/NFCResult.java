package com.pelmelin.nfc.results;

import android.graphics.Bitmap;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Result of the NFC step: the session with the chip data and the face and signature images
 * (null when not read).
 */
public class NFCResult {

    private final ReadIDSession readIDSession;
    private final Bitmap faceImage;
    private final Bitmap signatureImage;

    public NFCResult(ReadIDSession readIDSession, Bitmap faceImage, Bitmap signatureImage) {
        this.readIDSession = readIDSession;
        this.faceImage = faceImage;
        this.signatureImage = signatureImage;
    }

    public ReadIDSession getReadIDSession() {
        return readIDSession;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public Bitmap getSignatureImage() {
        return signatureImage;
    }
}
