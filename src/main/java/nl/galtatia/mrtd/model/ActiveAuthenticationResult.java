package nl.galtatia.mrtd.model;

/**
 * The challenge sent in active authentication and the chip's signed response (null when the
 * chip gave none).
 */
public class ActiveAuthenticationResult {
    private final AAConfig aaConfig;
    private final byte[] challenge;
    private final byte[] response;

    /**
     * The response may be null when the chip did not answer.
     */
    public ActiveAuthenticationResult(AAConfig aaConfig, byte[] challenge, byte[] response) {
        this.aaConfig = aaConfig;
        this.challenge = challenge;
        this.response = response;
    }

    public AAConfig getAAConfig() {
        return aaConfig;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public byte[] getResponse() {
        return response;
    }
}
