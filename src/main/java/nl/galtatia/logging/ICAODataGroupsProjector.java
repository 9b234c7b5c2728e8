/*
 * Turns parsed JMRTD data groups (DG1, DG2, DG7, DG11, DG12, DG14, DG15 and EF.COM) into log-tree
 * nodes, keeping lengths, tag lists, the first image's format, security OIDs, raw DG14 and DG15
 * bytes, and match flags. Each project method returns an empty Optional when its file is null and
 * otherwise a filled node; projectDg1 fills a node the caller passes in, and every other method
 * builds a new one. Comparisons go through the shared ProjectionSupport, whose UNKNOWN outcome
 * becomes a null Boolean, so a missing side leaves a match flag null rather than false. The class
 * keeps no mutable state.
 */
package nl.galtatia.logging;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.galtatia.logging.data.lds.datagroups.ImageDataGroup;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;

import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Projects ICAO data groups onto the log tree. Personal data stays out: the log keeps the shape of
 * each file, security data, and whether values agree with other sources.
 */
public class ICAODataGroupsProjector {
    /**
     * The package-private constructor accepts any ProjectionSupport, while create always returns
     * this one instance built with the shared support.
     */
    private static final ICAODataGroupsProjector INSTANCE = new ICAODataGroupsProjector(ProjectionSupport.create());
    private final ProjectionSupport projectionSupport;

    ICAODataGroupsProjector(final ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    public static ICAODataGroupsProjector create() {
        return INSTANCE;
    }

    /**
     * Fills the target in place with the document code and issuing state, and records whether the
     * chip MRZ equals the given MRZ text (whitespace ignored): the OCR MRZ when imageType is null,
     * otherwise the MRZ read on that VIZ image.
     */
    Optional<ICAODG1> projectDg1(
        final DG1File dg1File, final ICAODG1 target, final ImageType imageType, final String mrzText
    ) {
        // MRZInfo is required because all the fields written below come from it; on an empty
        // result the target is left untouched.
        if (dg1File == null || target == null || dg1File.getMRZInfo() == null) {
            return Optional.empty();
        }
        final MRZInfo mrzInfo = dg1File.getMRZInfo();
        target.setDocumentCode(mrzInfo.getDocumentCode());
        target.setIssuingState(mrzInfo.getIssuingState());
        // Whitespace is stripped on both sides, so a two-line MRZ with a line break still equals
        // the same characters given as one line; the chip side is whatever MRZInfo.toString
        // produces. A null mrzText gives UNKNOWN, so the chosen flag is set to null.
        final Boolean match = projectionSupport.equalsUnlessNull(
            withoutWhitespace(mrzInfo.toString()), withoutWhitespace(mrzText)
        ).toBoolean();
        // Null is handled before the switch because switching on a null enum throws
        // NullPointerException.
        if (imageType == null) {
            target.setMrzMatchesOCR(match);
            return Optional.of(target);
        }
        switch (imageType) {
        case FRONT:
            target.setMrzMatchesVIZFront(match);
            break;
        case BACK:
            target.setMrzMatchesVIZBack(match);
            break;
        // ImageType declares FRONT, BACK and CUSTOM, so in practice CUSTOM lands here.
        default:
            target.setMrzMatchesVIZCustom(match);
            break;
        }
        return Optional.of(target);
    }

    Optional<ICAODG2> projectDg2(final DG2File dg2File) {
        if (dg2File == null) {
            return Optional.empty();
        }
        // Face image infos from every face info are pooled in order, so the image count is the
        // total across all face records and the first image is the first one of the first face
        // info.
        final List<AbstractImageInfo> images = new ArrayList<>();
        for (final FaceInfo faceInfo : dg2File.getFaceInfos()) {
            images.addAll(faceInfo.getFaceImageInfos());
        }
        return Optional.of(fillImages(new ICAODG2(), dg2File.getLength(), images));
    }

    Optional<ICAODG7> projectDg7(final DG7File dg7File) {
        if (dg7File == null) {
            return Optional.empty();
        }
        // DG7 already exposes a flat image list, so it goes to fillImages unchanged.
        return Optional.of(fillImages(new ICAODG7(), dg7File.getLength(), dg7File.getImages()));
    }

    /**
     * The tags present, and whether the name of holder equals the DG1 MRZ name (fillers and case
     * ignored); unknown without DG1.
     */
    Optional<ICAODG11> projectDg11(final DG11File dg11File, final DG1File dg1File) {
        if (dg11File == null) {
            return Optional.empty();
        }
        final ICAODG11 result = new ICAODG11();
        result.setLength(dg11File.getLength());
        result.setTagPresenceList(toArray(dg11File.getTagPresenceList()));
        String mrzName = null;
        // Both the file and its MRZInfo must be present; otherwise mrzName stays null and the
        // comparison below yields UNKNOWN.
        if (dg1File != null && dg1File.getMRZInfo() != null) {
            final MRZInfo mrzInfo = dg1File.getMRZInfo();
            // The MRZ joins primary and secondary identifiers with "<<"; for example "ABC" and
            // "DEF<GH" become "ABC<<DEF<GH", which normalizeName turns into "ABC DEF GH".
            mrzName = normalizeName(mrzInfo.getPrimaryIdentifier() + "<<" + mrzInfo.getSecondaryIdentifier());
        }
        // A DG11 holder name of "ABC<<DEF<GH" or "abc def gh" normalizes to the same text and
        // gives true; a null holder name or a missing DG1 gives null.
        result.setNameOfHolderMatchesDG1(
            projectionSupport.equalsUnlessNull(normalizeName(dg11File.getNameOfHolder()), mrzName).toBoolean()
        );
        return Optional.of(result);
    }

    Optional<ICAODG12> projectDg12(final DG12File dg12File) {
        if (dg12File == null) {
            return Optional.empty();
        }
        final ICAODG12 result = new ICAODG12();
        result.setLength(dg12File.getLength());
        result.setTagPresenceList(toArray(dg12File.getTagPresenceList()));
        return Optional.of(result);
    }

    /**
     * The decoded file alone decides whether a node is made; the raw bytes are recorded as given,
     * even when null.
     */
    Optional<ICAODG14> projectDg14(final byte[] bytes, final DG14File dg14File) {
        if (dg14File == null) {
            return Optional.empty();
        }
        final ICAODG14 result = new ICAODG14();
        result.setRawData(bytes);
        final Collection<SecurityInfo> securityInfos = dg14File.getSecurityInfos();
        final List<String> oids = new ArrayList<>();
        // OIDs are listed in the iteration order of the file's security info collection, one per
        // entry, so duplicates are kept.
        for (final SecurityInfo securityInfo : securityInfos) {
            oids.add(securityInfo.getObjectIdentifier());
        }
        result.setSecurityInfoOIDs(oids.toArray(new String[0]));
        return Optional.of(result);
    }

    Optional<ICAODG15> projectDg15(final byte[] bytes, final DG15File dg15File) {
        if (dg15File == null) {
            return Optional.empty();
        }
        final ICAODG15 result = new ICAODG15();
        result.setRawData(bytes);
        final PublicKey publicKey = dg15File.getPublicKey();
        // Only the algorithm name of the key is logged, and null when the file holds no key.
        result.setPublicKeyAlgorithm(publicKey == null ? null : publicKey.getAlgorithm());
        return Optional.of(result);
    }

    Optional<ICAOEFCOM> projectComFile(final COMFile comFile) {
        if (comFile == null) {
            return Optional.empty();
        }
        final ICAOEFCOM result = new ICAOEFCOM();
        result.setLdsVersion(comFile.getLDSVersion());
        result.setUnicodeVersion(comFile.getUnicodeVersion());
        result.setTagList(comFile.getTagList());
        return Optional.of(result);
    }

    /**
     * Length and count are always written; the first image's MIME type, size and byte length only
     * when at least one image exists, so an empty group leaves them unset.
     */
    private <T extends ImageDataGroup> T fillImages(
        final T target, final int length, final List<? extends AbstractImageInfo> images
    ) {
        target.setLength(length);
        target.setImageCount(images.size());
        if (!images.isEmpty()) {
            final AbstractImageInfo first = images.get(0);
            target.setFirstImage(first.getMimeType(), first.getWidth(), first.getHeight(), first.getImageLength());
        }
        return target;
    }

    /**
     * Null stays null so an absent tag list is told apart from an empty one, which gives an empty
     * array.
     */
    private int[] toArray(final List<Integer> values) {
        if (values == null) {
            return null;
        }
        final int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * The regex \s covers spaces, tabs and line breaks, so "A<B\nC D" becomes "A<BCD".
     */
    private String withoutWhitespace(final String s) {
        return s == null ? null : s.replaceAll("\\s", "");
    }

    private String normalizeName(final String name) {
        // Fillers become spaces, runs of spaces collapse to one and case is folded, so
        // "ABC<<DEF<GH " and "abc def gh" both give "ABC DEF GH".
        return name == null ? null : name.replace('<', ' ').trim().replaceAll("\\s+", " ").toUpperCase();
    }
}
