package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The MRZ found on a VIZ photo.
 */
public class VIZOCRSession implements Serializable {
    private final String mrz;
    private final MRZType mrzType;

    public VIZOCRSession(String mrz, MRZType mrzType) {
        this.mrz = mrz;
        this.mrzType = mrzType;
    }

    public String getMRZ() {
        return mrz;
    }

    public MRZType getMrzType() {
        return mrzType;
    }
}
