package nl.galtatia.logging.data;

/**
 * The AA challenge, the chip's response and the configuration used to check it.
 */
public class ActiveAuthenticationResult {
    private byte[] challenge;
    private byte[] response;
    /**
     * Within this class, the name AAConfig in an expression means this field, not the class.
     */
    private AAConfig AAConfig;

    public void setChallenge(byte[] challenge) { this.challenge = challenge; }
    public void setResponse(byte[] response) { this.response = response; }
    public void setAAConfig(AAConfig aaConfig) { this.AAConfig = aaConfig; }
}
