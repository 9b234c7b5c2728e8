package nl.galtatia.euedl.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * BAP key (configuration 1) from the 30-character MRZ line of an EU driving licence, e.g.
 * {@code D1NLD15094962111659VW87Z78NB84}. The key seed is the first 16 bytes of the SHA-1 hash of
 * the BAP input string: MRZ positions 2 to 29, without the leading document code and the final
 * check digit.
 */
public class BAPKey implements BAPKeySpec {
    private static final long serialVersionUID = 1L;

    private final String mrz;

    public BAPKey(String mrz) {
        // The MRZ must have at least 29 characters, or getKey throws
        // StringIndexOutOfBoundsException.
        this.mrz = mrz;
    }

    @Override
    public String getAlgorithm() {
        return "BAP";
    }

    @Override
    public byte[] getKey() {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest(mrz.substring(1, 29).getBytes(StandardCharsets.ISO_8859_1));
            final byte[] keySeed = new byte[16];
            // SHA-1 gives 20 bytes; only the first 16 form the key seed.
            System.arraycopy(hash, 0, keySeed, 0, keySeed.length);
            return keySeed;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
