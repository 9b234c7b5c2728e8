/*
 * Packs one certificate's details into fields through the static factory, which copies each
 * argument into the matching field. No shown method changes the fields afterwards or reads them
 * back, so they leave only through serialization.
 */
package nl.galtatia.logging.data;

import java.util.Date;

/**
 * Summary of one certificate of the chain. Only the type is known for a non-X.509 certificate.
 */
public class Certificate {
    private String type;
    private String issuer;
    /**
     * The Date objects are stored as passed; the factory makes no copy.
     */
    private Date notAfter;
    private Date notBefore;
    private String serialNumber;
    private String sigAlgName;
    private String subject;
    /**
     * Boxed so it can be null when there is no version, while the primitive x509 flag below is
     * always written.
     */
    private Integer version;
    private boolean x509;

    public static Certificate of(
        String type, String issuer, Date notAfter, Date notBefore, String serialNumber,
        String sigAlgName, String subject, Integer version, boolean x509
    ) {
        final Certificate certificate = new Certificate();
        certificate.type = type;
        certificate.issuer = issuer;
        certificate.notAfter = notAfter;
        certificate.notBefore = notBefore;
        certificate.serialNumber = serialNumber;
        certificate.sigAlgName = sigAlgName;
        certificate.subject = subject;
        certificate.version = version;
        certificate.x509 = x509;
        return certificate;
    }
}
