package nl.galtatia.mrtd;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Builds {@link ICAODocumentContent} from the ICAO data groups read so far: the MRZ fields from
 * DG1, the portraits from DG2 and the signature images from DG7; DG12's date of issue settles
 * the century of the date of expiry. The images keep their encoded bytes, to be decoded by the
 * decoders registered with {@link Image}.
 */
public class ICAOInterpreter {
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    private DG1File dg1;
    private DG2File dg2;
    private DG7File dg7;
    private DG12File dg12;

    /** EF.COM adds nothing to the content. */
    public ICAOInterpreter withCOM(COMFile com) {
        return this;
    }

    public ICAOInterpreter withDG1(DG1File dg1) {
        this.dg1 = dg1;
        return this;
    }

    public ICAOInterpreter withDG2(DG2File dg2) {
        this.dg2 = dg2;
        return this;
    }

    public ICAOInterpreter withDG7(DG7File dg7) {
        this.dg7 = dg7;
        return this;
    }

    /** DG11 (additional personal details) has no place in the content yet. */
    public ICAOInterpreter withDG11(DG11File dg11) {
        return this;
    }

    public ICAOInterpreter withDG12(DG12File dg12) {
        this.dg12 = dg12;
        return this;
    }

    public DocumentContent interpret() {
        // DG1 may be absent; faces and signatures are still built.
        MRZInfo mrz = dg1 == null ? null : dg1.getMRZInfo();
        List<FaceImage> faces = new ArrayList<>();
        if (dg2 != null) {
            for (FaceInfo faceInfo : dg2.getFaceInfos()) {
                for (FaceImageInfo info : faceInfo.getFaceImageInfos()) {
                    // A face whose bytes cannot be read is skipped rather than failing the whole
                    // file.
                    byte[] data = imageBytes(info);
                    if (data != null) {
                        faces.add(new FaceImage(info.getWidth(), info.getHeight(), info.getMimeType(),
                                enumAt(FaceImage.ImageColorSpace.values(), info.getColorSpace(), FaceImage.ImageColorSpace.OTHER),
                                enumAt(FaceImage.SourceType.values(), info.getSourceType(), FaceImage.SourceType.UNKNOWN), data));
                    }
                }
            }
        }
        List<Image> signatures = new ArrayList<>();
        if (dg7 != null) {
            for (DisplayedImageInfo info : dg7.getImages()) {
                byte[] data = imageBytes(info);
                if (data != null) {
                    signatures.add(new Image(info.getWidth(), info.getHeight(), info.getMimeType(), data));
                }
            }
        }
        if (mrz == null) {
            // Without an MRZ all text fields are null.
            return new ICAODocumentContent(null, null, null, null, null, faces, signatures);
        }
        return new ICAODocumentContent(mrz.getDocumentCode(), mrz.getIssuingState(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(),
                interpretDateOfExpiry(mrz.getDateOfExpiry()), faces, signatures);
    }

    /**
     * YYMMDD as dd.MM.yyyy: the first year ending in YY not before the year of issue (DG12,
     * yyyyMMdd), or 20YY without it.
     */
    private String interpretDateOfExpiry(String yymmdd) {
        String dateOfIssue = dg12 == null ? null : dg12.getDateOfIssue();
        // Expects at least six characters starting with two digits; otherwise parseInt or
        // substring throws.
        int year = 2000 + Integer.parseInt(yymmdd.substring(0, 2));
        if (dateOfIssue != null && dateOfIssue.matches("\\d{8}")) {
            int issueYear = Integer.parseInt(dateOfIssue.substring(0, 4));
            // Examples: issue 2019, YY 31 gives 2031; issue 2019, YY 18 gives 2018 < 2019, so
            // 2118; issue 1998, YY 03 gives 1903, so 2003.
            year = issueYear - issueYear % 100 + year % 100;
            if (year < issueYear) {
                year += 100;
            }
        }
        // YYMMDD 310529 with issue year 2019 gives 29.05.2031.
        return yymmdd.substring(4, 6) + "." + yymmdd.substring(2, 4) + "." + year;
    }

    /**
     * Maps a code to the constant at that ordinal, so enum order must follow the code table; -1 or
     * values.length give the fallback.
     */
    private static <E> E enumAt(E[] values, int code, E fallback) {
        return code >= 0 && code < values.length ? values[code] : fallback;
    }

    private static byte[] imageBytes(AbstractImageInfo info) {
        try {
            // Reads exactly getImageLength bytes; a shorter stream throws EOFException, an
            // IOException, so the image is dropped.
            byte[] data = new byte[info.getImageLength()];
            new DataInputStream(info.getImageInputStream()).readFully(data);
            return data;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read image from data group", e);
            return null;
        }
    }
}
