package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The QR code found on a VIZ photo.
 */
public class VIZQRCodeSession implements Serializable {
    public enum QRCodeType {}

    /**
     * Never assigned here; both getters return null unless the object was deserialized with
     * values.
     */
    private String qrResult;
    private QRCodeType qrCodeType;

    public String getQRResult() {
        return qrResult;
    }

    public QRCodeType getQRCodeType() {
        return qrCodeType;
    }
}
