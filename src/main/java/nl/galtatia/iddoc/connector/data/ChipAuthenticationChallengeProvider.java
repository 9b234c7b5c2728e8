package nl.galtatia.iddoc.connector.data;

import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;

/**
 * Supplies blinded EAC-CA parameters computed by the server from the chip's DG14.
 */
public interface ChipAuthenticationChallengeProvider {
    /**
     * Takes the chip's DG14, from which the server computes the parameters.
     */
    void requestCAChallenge(byte[] dg14);

    ChipAuthenticationChallenge getCAChallenge(byte[] dg14);
}
