package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The QR code found on a VIZ photo.
 */
public class VIZQRCodeSession implements Serializable {
    /**
     * ICAO visible digital seal (VDS), its non-constrained variant (VDS-NC), or any other code.
     */
    public enum QRCodeType {
        VDS,
        VDS_NC,
        OTHER
    }

    private final String qrResult;
    private final QRCodeType qrCodeType;

    public VIZQRCodeSession(String qrResult, QRCodeType qrCodeType) {
        this.qrResult = qrResult;
        this.qrCodeType = qrCodeType;
    }

    public String getQRResult() {
        return qrResult;
    }

    public QRCodeType getQRCodeType() {
        return qrCodeType;
    }
}
