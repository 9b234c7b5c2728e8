/*
 * Immutable, serializable value naming an EDL document by code, issuing country and version,
 * posted when asking for info on that document. Equality and hash code both cover all three
 * fields, so equal instances are interchangeable as hash keys.
 */
package nl.galtatia.iddoc.connector.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * Document info data to be posted when requesting document info for a given EDL document
 */
@SuppressWarnings("unused")
public class EDLDocumentInfoRequest implements Serializable {
    private final String documentCode;
    private final String issuingCountry;
    private final String edlVersion;

    public EDLDocumentInfoRequest(String documentCode, String issuingCountry, String edlVersion) {
        this.documentCode = documentCode;
        this.issuingCountry = issuingCountry;
        this.edlVersion = edlVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EDLDocumentInfoRequest request = (EDLDocumentInfoRequest) o;
        // Objects.equals lets any field be null: two nulls match, while null against a value does
        // not.
        return Objects.equals(documentCode, request.documentCode)
                && Objects.equals(issuingCountry, request.issuingCountry)
                && Objects.equals(edlVersion, request.edlVersion);
    }

    public String getDocumentCode() {
        return documentCode;
    }

    public String getEdlVersion() {
        return edlVersion;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentCode, issuingCountry, edlVersion);
    }
}
