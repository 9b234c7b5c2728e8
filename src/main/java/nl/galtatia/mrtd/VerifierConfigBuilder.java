/*
 * Turns individual VerifierConfig switches on or off through chained calls that write straight
 * into one shared config.
 */
package nl.galtatia.mrtd;

public class VerifierConfigBuilder {
    private final VerifierConfig config = new VerifierConfig();

    public VerifierConfigBuilder withDSCSVerificationEnabled(boolean enabled) {
        config.dscsVerificationEnabled = enabled;
        return this;
    }

    public VerifierConfigBuilder withAAEnabled(boolean enabled) {
        config.aaEnabled = enabled;
        return this;
    }

    public VerifierConfigBuilder withEACCAEnabled(boolean enabled) {
        config.eacCAEnabled = enabled;
        return this;
    }

    /**
     * Returns the same instance each time, so a with* call made after build still changes it.
     */
    public VerifierConfig build() {
        return config;
    }
}
