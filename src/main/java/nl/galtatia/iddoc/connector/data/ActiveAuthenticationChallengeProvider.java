package nl.galtatia.iddoc.connector.data;

/**
 * Supplies the Active Authentication challenge to use instead of a locally generated one.
 */
public interface ActiveAuthenticationChallengeProvider {
    /**
     * Bytes used as the challenge in place of locally generated ones.
     */
    byte[] getAAChallenge();
}
