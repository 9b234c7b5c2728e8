package nl.galtatia.logging.data.lds.datagroups.icao;

/**
 * DG1 without personal data: document code, issuing state, and whether the chip MRZ matches the
 * MRZ read by OCR and on each VIZ image (null when that MRZ is unknown).
 */
public class ICAODG1 {
    private String documentCode;
    private String issuingState;
    /**
     * Each flag is null when the MRZ it is compared with is unknown, so null and false mean
     * different things.
     */
    private Boolean mrzMatchesOCR;
    /**
     * There is one flag per VIZ image: front, back and custom.
     */
    private Boolean mrzMatchesVIZFront;
    private Boolean mrzMatchesVIZBack;
    private Boolean mrzMatchesVIZCustom;

    public void setDocumentCode(String documentCode) { this.documentCode = documentCode; }
    public void setIssuingState(String issuingState) { this.issuingState = issuingState; }
    public void setMrzMatchesOCR(Boolean match) { this.mrzMatchesOCR = match; }
    public void setMrzMatchesVIZFront(Boolean match) { this.mrzMatchesVIZFront = match; }
    public void setMrzMatchesVIZBack(Boolean match) { this.mrzMatchesVIZBack = match; }
    public void setMrzMatchesVIZCustom(Boolean match) { this.mrzMatchesVIZCustom = match; }
}
