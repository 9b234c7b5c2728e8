/*
 * Fills one ReaderConfig through chained with* calls, each of which writes a single field and
 * returns the builder. build returns that same instance instead of a copy, so a with* call made
 * after build still changes the config already handed out, and repeated build calls return one
 * shared object. Fields without a method here, such as bacEnabled, eacTAEnabled, the chunk size
 * and the preference orders, keep their ReaderConfig defaults.
 */
package nl.galtatia.mrtd;

import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

public class ReaderConfigBuilder {
    private final ReaderConfig config = new ReaderConfig();

    public ReaderConfigBuilder withDocumentType(DocumentType documentType) {
        config.documentType = documentType;
        return this;
    }

    public ReaderConfigBuilder withPACEEnabled(boolean paceEnabled) {
        config.paceEnabled = paceEnabled;
        return this;
    }

    public ReaderConfigBuilder withBACByDefaultEnabled(boolean bacByDefaultEnabled) {
        config.bacByDefaultEnabled = bacByDefaultEnabled;
        return this;
    }

    /**
     * Stores the list reference as given; null allows every file.
     */
    public ReaderConfigBuilder withAllowedFileList(List<Short> allowedFileList) {
        config.allowedFileList = allowedFileList;
        return this;
    }

    public ReaderConfigBuilder withAAEnabled(boolean aaEnabled) {
        config.aaEnabled = aaEnabled;
        return this;
    }

    /**
     * Keeps the caller's array, so later changes to it show up in the config.
     */
    public ReaderConfigBuilder withAAChallenge(byte[] aaChallenge) {
        config.aaChallenge = aaChallenge;
        return this;
    }

    public ReaderConfigBuilder withEACCAEnabled(boolean eacCAEnabled) {
        config.eacCAEnabled = eacCAEnabled;
        return this;
    }

    public ReaderConfigBuilder withEarlyEACCA(boolean earlyEACCA) {
        config.earlyEACCA = earlyEACCA;
        return this;
    }

    public ReaderConfigBuilder withSFIEnabled(boolean sfiEnabled) {
        config.sfiEnabled = sfiEnabled;
        return this;
    }

    /**
     * No bounds check is made here; whatever is passed reaches the getter unchanged.
     */
    public ReaderConfigBuilder withMaxTranceiveSize(int maxTranceiveSize) {
        config.maxTranceiveSize = maxTranceiveSize;
        return this;
    }

    public ReaderConfigBuilder withMaxBufferBlockSize(int maxBufferBlockSize) {
        config.maxBufferBlockSize = maxBufferBlockSize;
        return this;
    }

    public ReaderConfigBuilder withPrimaryAccessControlFallbackEnabled(boolean enabled) {
        config.primaryAccessControlFallbackEnabled = enabled;
        return this;
    }

    public ReaderConfig build() {
        return config;
    }
}
