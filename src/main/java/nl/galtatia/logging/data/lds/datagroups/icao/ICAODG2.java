package nl.galtatia.logging.data.lds.datagroups.icao;

import nl.galtatia.logging.data.lds.datagroups.ImageDataGroup;

/**
 * DG2 (face images), shape only.
 */
public class ICAODG2 extends ImageDataGroup {
}
