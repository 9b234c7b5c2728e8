package nl.galtatia.logging.data.lds.datagroups.icao;

import nl.galtatia.logging.data.lds.datagroups.ImageDataGroup;

/**
 * DG7 (displayed signature or mark), shape only.
 */
public class ICAODG7 extends ImageDataGroup {
}
