package nl.galtatia.logging;

/**
 * Side of the document a VIZ capture belongs to.
 */
public enum ImageType {
    FRONT,
    BACK,
    /**
     * Neither side; DG1 MRZ matches for it go to the custom flag.
     */
    CUSTOM
}
