package nl.galtatia.logging.data.lds.datagroups.edl;

import nl.galtatia.logging.data.lds.datagroups.ImageDataGroup;

/**
 * eDL DG5 (signature or usual mark), shape only.
 */
public class EDLDG5 extends ImageDataGroup {
}
