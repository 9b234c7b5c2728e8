/*
 * Three verification switches, all on by default, set only through VerifierConfigBuilder, since
 * the constructor is package-private.
 */
package nl.galtatia.mrtd;

/**
 * Which checks {@link MRTDVerifier} performs, made by {@link VerifierConfigBuilder}.
 */
public class VerifierConfig {
    boolean dscsVerificationEnabled = true;
    boolean aaEnabled = true;
    boolean eacCAEnabled = true;

    VerifierConfig() {
    }

    public boolean isDSCSVerificationEnabled() {
        return dscsVerificationEnabled;
    }

    public boolean isAAEnabled() {
        return aaEnabled;
    }

    public boolean isEACCAEnabled() {
        return eacCAEnabled;
    }
}
