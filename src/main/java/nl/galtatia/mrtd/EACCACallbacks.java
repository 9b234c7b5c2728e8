package nl.galtatia.mrtd;

/**
 * Server-assisted chip authentication: DG14 is handed over as soon as it is read, and the blinded
 * parameters are fetched after the data groups are read.
 */
public interface EACCACallbacks {
    /**
     * Gets DG14 as raw bytes, before getCAChallenge asks for the blinded parameters.
     */
    void handleDG14(byte[] dg14Raw);

    /**
     * @return the parameters to use, or null to skip chip authentication
     */
    BlindedCAParameters getCAChallenge(byte[] dg14Raw);
}
