package nl.galtatia.euedl.service;

import org.jmrtd.AccessKeySpec;

/**
 * Key material for Basic Access Protection (BAP) of an EU driving licence (ISO/IEC 18013-3).
 * {@link #getKey()} gives the key seed, from which the session keys are derived as for BAC.
 */
public interface BAPKeySpec extends AccessKeySpec {
}
