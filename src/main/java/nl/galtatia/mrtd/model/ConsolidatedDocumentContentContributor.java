package nl.galtatia.mrtd.model;

/**
 * Adds the chip's document content of a session to its consolidated identity data.
 */
public final class ConsolidatedDocumentContentContributor {
    /**
     * Copies every value the session's document content has; values it lacks (e.g. data groups
     * not read yet) leave the identity data as it was.
     */
    public static void contributeTo(ConsolidatedIdentityData identityData, ReadIDSession session) {
        DocumentContent content = session.getDocumentContent();
        // A session that has no chip content yet adds nothing.
        if (content == null) {
            return;
        }
        // Only non-null values overwrite. A value set earlier by another source is kept when the
        // chip lacks it, and is replaced when the chip has it.
        if (content.getDateOfBirth() != null) {
            identityData.setDateOfBirth(content.getDateOfBirth());
        }
        if (content.getDateOfExpiry() != null) {
            identityData.setDateOfExpiry(content.getDateOfExpiry());
        }
    }
}
