package com.pelmelin.core.configuration;

import com.pelmelin.core.results.NFCAccessKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the NFC step. The trusted certificate stores are kept as plain objects, so this
 * class does not depend on the certificate library; entries that are not TrustedCertStore are
 * ignored by the reader. The returned list is the live one.
 */
public class NFCConfiguration {

    private NFCAccessKey nfcAccessKey;
    private NFCResultMode nfcResultMode = NFCResultMode.FULL;
    /**
     * -1 by default, so skipping is not offered unless the attempt count is set.
     */
    private int skipButtonAttempts = -1;
    private AccessControlOption accessControlOption = AccessControlOption.AUTO;
    private ExtendedLengthAPDUPreference extendedLengthAPDUPreference = ExtendedLengthAPDUPreference.AUTO;
    /**
     * Final, so a list obtained earlier is always the one the reader later sees.
     */
    private final List<Object> trustedCertStores = new ArrayList<>();
    private boolean readImagesEnabled = true;
    /**
     * All parts of the result screen are shown by default.
     */
    private boolean showFaceImageEnabled = true;
    private boolean showVerificationResultEnabled = true;
    private boolean showSecurityResultEnabled = true;

    public NFCAccessKey getNfcAccessKey() {
        return nfcAccessKey;
    }

    /**
     * The manual input screen replaces the key with the corrected one before the chip is read
     * again.
     */
    public void setNfcAccessKey(NFCAccessKey nfcAccessKey) {
        this.nfcAccessKey = nfcAccessKey;
    }

    public NFCResultMode getNFCResultMode() {
        return nfcResultMode;
    }

    public void setNFCResultMode(NFCResultMode nfcResultMode) {
        this.nfcResultMode = nfcResultMode;
    }

    /**
     * Number of started reads after which skipping is offered; negative never offers it.
     */
    public int getSkipButtonAttempts() {
        return skipButtonAttempts;
    }

    public AccessControlOption getAccessControlOption() {
        return accessControlOption;
    }

    public ExtendedLengthAPDUPreference getExtendedLengthAPDUPreference() {
        return extendedLengthAPDUPreference;
    }

    public List<Object> getTrustedCertStores() {
        return trustedCertStores;
    }

    public boolean isReadImagesEnabled() {
        return readImagesEnabled;
    }

    public boolean isShowFaceImageEnabled() {
        return showFaceImageEnabled;
    }

    public void setShowFaceImageEnabled(boolean showFaceImageEnabled) {
        this.showFaceImageEnabled = showFaceImageEnabled;
    }

    public boolean isShowVerificationResultEnabled() {
        return showVerificationResultEnabled;
    }

    public void setShowVerificationResultEnabled(boolean showVerificationResultEnabled) {
        this.showVerificationResultEnabled = showVerificationResultEnabled;
    }

    public boolean isShowSecurityResultEnabled() {
        return showSecurityResultEnabled;
    }

    public void setShowSecurityResultEnabled(boolean showSecurityResultEnabled) {
        this.showSecurityResultEnabled = showSecurityResultEnabled;
    }
}
