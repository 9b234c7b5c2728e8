package nl.galtatia.mrtd.model;

import java.io.Serializable;

import nl.galtatia.mrtd.model.api.Metadata;

/**
 * Timings of the back-end calls made during a session.
 */
public class API implements Serializable {
    /**
     * Null until set. Serializing fails unless the Metadata held here is Serializable too.
     */
    private Metadata metadata;

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
