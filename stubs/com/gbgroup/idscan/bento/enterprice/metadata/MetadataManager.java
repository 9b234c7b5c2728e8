// Stand-in for the enterprise back-end client's metadata registry: holds what the SDK registers.
package com.gbgroup.idscan.bento.enterprice.metadata;

public final class MetadataManager {
    private static Object mjcsMetadata;
    private static GeneralMetadata generalMetadata;

    private MetadataManager() {
    }

    public static void setMjcsMetadata(Object metadata) {
        mjcsMetadata = metadata;
    }

    public static Object getMjcsMetadata() {
        return mjcsMetadata;
    }

    public static void setGeneralMetadata(GeneralMetadata metadata) {
        generalMetadata = metadata;
    }
}
