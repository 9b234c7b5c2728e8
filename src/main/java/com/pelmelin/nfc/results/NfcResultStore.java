package com.pelmelin.nfc.results;

import android.graphics.Bitmap;

import com.pelmelin.core.ReadIDData;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Keeps the NFC result as the flow's result, where ReadID.getResult finds it. The signature image
 * is not part of the result.
 */
public class NfcResultStore {

    public static void store(ReadIDSession readIDSession, Bitmap faceImage, Bitmap signatureImage) {
        // The flow holds one result, so this takes the place of any result set before.
        ReadIDData.setResult(new NFCResult(readIDSession, faceImage));
    }

    /**
     * The stored result, or null when there is none.
     */
    public static NFCResult get() {
        Object result = ReadIDData.getResult();
        // A result of any other kind, or none, gives null instead of a ClassCastException.
        return result instanceof NFCResult ? (NFCResult) result : null;
    }
}
