/*
 * Each projector method takes one parsed EU driving-licence file and builds a new log node from
 * selected fields such as lengths, counts, tag lists and a match flag. A null file gives an empty
 * result. The methods are package-private and are reached through the shared instance that create
 * returns.
 */
package nl.galtatia.logging;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;

/**
 * Projects EU driving-licence files onto the log tree, without personal data.
 */
public class EDLDataGroupsProjector {
    private static final EDLDataGroupsProjector INSTANCE = new EDLDataGroupsProjector(ProjectionSupport.create());
    private final ProjectionSupport projectionSupport;

    EDLDataGroupsProjector(final ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    public static EDLDataGroupsProjector create() {
        return INSTANCE;
    }

    Optional<EDLDG1> projectDg1(final DG1File dg1File) {
        if (dg1File == null) {
            return Optional.empty();
        }
        final EDLDG1 result = new EDLDG1();
        result.setLength(dg1File.getLength());
        result.setIssuingMemberState(dg1File.getIssuingMemberState());
        final List<DG1File.Category> categories = dg1File.getCategories();
        // Categories are recorded by their category code only, in the file's order. With no list,
        // the categories are left unset.
        if (categories != null) {
            final String[] names = new String[categories.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = categories.get(i).getCategory();
            }
            result.setCategories(names);
        }
        return Optional.of(result);
    }

    Optional<EDLDG5> projectDg5(final DG5File dg5File) {
        if (dg5File == null) {
            return Optional.empty();
        }
        final EDLDG5 result = new EDLDG5();
        result.setLength(dg5File.getLength());
        final byte[] image = dg5File.getImageBytes();
        // The count is 0 or 1 because DG5 is read as a single image here. Of that image, only its
        // MIME type and byte length are logged.
        result.setImageCount(image == null ? 0 : 1);
        if (image != null) {
            result.setFirstImage(dg5File.getMimeType(), null, null, image.length);
        }
        return Optional.of(result);
    }

    Optional<EDLDG11> projectDg11(final DG11File dg11File) {
        if (dg11File == null) {
            return Optional.empty();
        }
        final EDLDG11 result = new EDLDG11();
        result.setLength(dg11File.getLength());
        // Copying the element keys into a TreeSet sorts the tag numbers ascending, so the logged
        // list does not depend on the map's iteration order.
        result.setTagPresenceList(toArray(new TreeSet<>(dg11File.getElements().keySet())));
        return Optional.of(result);
    }

    /**
     * Records whether the SAI equals MRZ positions 2 to 29 of the given OCR MRZ (whitespace
     * ignored); unknown without an MRZ or SAI.
     */
    Optional<EDLDG12> projectDg12(final DG12File dg12File, final String mrz) {
        if (dg12File == null) {
            return Optional.empty();
        }
        final EDLDG12 result = new EDLDG12();
        result.setLength(dg12File.getLength());
        result.setSaiType(dg12File.getSAIType());
        // Whitespace such as line breaks is removed first. A stripped MRZ of 29 or more characters
        // is then cut to indices 1 to 28, so a 90-character MRZ leaves 28 characters to compare
        // with the SAI.
        String mrzSai = mrz == null ? null : mrz.replaceAll("\\s", "");
        if (mrzSai != null && mrzSai.length() >= 29) {
            mrzSai = mrzSai.substring(1, 29);
        }
        result.setSaiMatchesMRZ(projectionSupport.equalsUnlessNull(dg12File.getSAIString(), mrzSai).toBoolean());
        return Optional.of(result);
    }

    Optional<EDLEFCOM> projectComFile(final COMFile comFile) {
        if (comFile == null) {
            return Optional.empty();
        }
        final EDLEFCOM result = new EDLEFCOM();
        result.setVersion(comFile.getVersion());
        // Data group numbers are logged in the order COMFile returns them, not sorted.
        result.setDataGroupNumbers(toArray(comFile.getDataGroupNumbers()));
        return Optional.of(result);
    }

    /**
     * Unboxes each Integer into a new array sized to the collection, keeping the iteration order.
     */
    private int[] toArray(final Collection<Integer> values) {
        final int[] result = new int[values.size()];
        int i = 0;
        for (final Integer value : values) {
            result[i++] = value;
        }
        return result;
    }
}
