package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The MRZ found on a VIZ photo.
 */
public class VIZOCRSession implements Serializable {
    /**
     * Nothing here assigns these fields, so they stay null unless set by deserialization.
     */
    private String mrz;
    private MRZType mrzType;

    public String getMRZ() {
        return mrz;
    }

    public MRZType getMrzType() {
        return mrzType;
    }
}
