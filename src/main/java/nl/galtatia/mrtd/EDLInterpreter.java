package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.List;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.icao.DG2File;

/**
 * Builds {@link EDLDocumentContent} from the EU driving licence data groups read so far: issuing
 * member state and dates (as on the chip, ddMMyyyy) from DG1, the signature image from DG5, the
 * portraits from DG6 (an ICAO-style portrait file) and the scanning area identifier from DG12.
 */
public class EDLInterpreter {
    private DG1File dg1;
    private DG5File dg5;
    private DG2File dg6;
    private DG12File dg12;

    /** EF.COM adds nothing to the content. */
    public EDLInterpreter withCOM(COMFile com) {
        return this;
    }

    public EDLInterpreter withDG1(DG1File dg1) {
        this.dg1 = dg1;
        return this;
    }

    public EDLInterpreter withDG5(DG5File dg5) {
        this.dg5 = dg5;
        return this;
    }

    public EDLInterpreter withDG6(DG2File dg6) {
        this.dg6 = dg6;
        return this;
    }

    /** DG11 (domestic data) has no place in the content. */
    public EDLInterpreter withDG11(DG11File dg11) {
        return this;
    }

    public EDLInterpreter withDG12(DG12File dg12) {
        this.dg12 = dg12;
        return this;
    }

    public DocumentContent interpret() {
        // DG6 holds the portrait as ICAO DG2 does, so the ICAO interpreter takes the faces out.
        List<FaceImage> faces = dg6 == null ? new ArrayList<>() : new ICAOInterpreter().withDG2(dg6).interpret().getFaceImages();
        List<Image> signatures = new ArrayList<>();
        // A DG5 without image bytes adds no signature.
        if (dg5 != null && dg5.getImageBytes() != null) {
            // DG5 gives no image dimensions.
            signatures.add(new Image(0, 0, dg5.getMimeType(), dg5.getImageBytes()));
        }
        // The scanning area identifier is taken from DG12 even when DG1 is missing.
        String sai = dg12 == null ? null : dg12.getSAIString();
        // Without DG1 the state and dates are null, but portraits, signatures and the identifier
        // are still returned.
        if (dg1 == null) {
            return new EDLDocumentContent(sai, null, null, null, null, faces, signatures);
        }
        // The date of expiry goes in twice: as on the chip, and as dd.MM.yyyy (or null) from
        // interpretDate.
        return new EDLDocumentContent(sai, dg1.getIssuingMemberState(), dg1.getDateOfBirth(), dg1.getDateOfExpiry(),
                interpretDate(dg1.getDateOfExpiry()), faces, signatures);
    }

    /** ddMMyyyy as dd.MM.yyyy; null when not eight digits. */
    private static String interpretDate(String ddMMyyyy) {
        // Example: 05032031 becomes 05.03.2031; a seven-digit value gives null.
        if (ddMMyyyy == null || !ddMMyyyy.matches("\\d{8}")) {
            return null;
        }
        return ddMMyyyy.substring(0, 2) + "." + ddMMyyyy.substring(2, 4) + "." + ddMMyyyy.substring(4);
    }
}
