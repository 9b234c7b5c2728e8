/*
 * Stores an MRZ string as an NFC access key that is always tagged as a driver's license.
 */
package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

public class EDLNFCAccessKey extends NFCAccessKey {

    private final String mrz;

    public EDLNFCAccessKey(final String mrz) {
        super(DocumentType.DRIVERS_LICENSE);

        this.mrz = mrz;
    }

    public String getMRZ() {
        return mrz;
    }
}
