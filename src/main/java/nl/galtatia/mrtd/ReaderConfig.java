/*
 * Holds the settings for one document read in package-private fields that ReaderConfigBuilder
 * writes and the public getters read; the class has no setters and its constructor is
 * package-private, so code outside the package gets an instance only through the builder. Each
 * field starts from the default in its own initializer. The three nested order classes wrap their
 * arguments into lists that SecurityInfoUtil ranks candidates against: a value's rank is its
 * index, and values not listed rank last.
 */
package nl.galtatia.mrtd;

import java.util.Arrays;
import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.PassportService;
import org.jmrtd.lds.PACEInfo;

/**
 * Settings of one read, made by {@link ReaderConfigBuilder}. Settings without a builder method
 * keep their defaults: BAC and EAC-TA enabled, EAC-CA preferred over an AA that needs extended
 * length, and progress reported per {@value #DEFAULT_PROGRESS_CHUNK_SIZE} bytes.
 */
public class ReaderConfig {
    /**
     * Package-private so the class Javadoc's value reference and the progressReportingChunkSize
     * default share this one number.
     */
    static final int DEFAULT_PROGRESS_CHUNK_SIZE = 1024;

    DocumentType documentType = DocumentType.ICAO_MRTD;
    List<Short> allowedFileList;
    boolean paceEnabled = true;
    boolean bacEnabled = true;
    boolean bacByDefaultEnabled = true;
    boolean primaryAccessControlFallbackEnabled = true;
    boolean aaEnabled = true;
    /**
     * Null unless the builder sets one; the getter returns the stored array itself, so a caller
     * that changes it changes this config.
     */
    byte[] aaChallenge;
    boolean eacCAEnabled = true;
    boolean earlyEACCA;
    boolean eacTAEnabled = true;
    boolean preferEACCAOverAAIfAARequiresExtendedLength = true;
    boolean sfiEnabled;
    /**
     * Taken from the JMRTD PassportService constants; the builder can overwrite this and the block
     * size below without any range check.
     */
    int maxTranceiveSize = PassportService.NORMAL_MAX_TRANCEIVE_LENGTH;
    int maxBufferBlockSize = PassportService.DEFAULT_MAX_BLOCKSIZE;
    int progressReportingChunkSize = DEFAULT_PROGRESS_CHUNK_SIZE;
    /**
     * SecurityInfoUtil ranks a PACE info as mapping index times 16 plus agreement index. For
     * example, GM with ECDH ranks 1*16+0 = 16 and CAM with DH ranks 0*16+1 = 1, so CAM wins: the
     * mapping outweighs the agreement type.
     */
    PACEMappingPreferredOrder paceMappingPreferredOrder = new PACEMappingPreferredOrder(PACEInfo.MappingType.CAM, PACEInfo.MappingType.GM, PACEInfo.MappingType.IM);
    AgreementTypePreferredOrder paceAgreementTypePreferredOrder = new AgreementTypePreferredOrder("ECDH", "DH");
    /**
     * For chip authentication the agreement type is weighted by 16 and the cipher added. ECDH with
     * DESede ranks 0*16+1 = 1 and DH with AES ranks 1*16+0 = 16, so ECDH wins even with the less
     * preferred cipher.
     */
    SymmetricCipherPreferredOrder eacCASymmetricCipherPreferredOrder = new SymmetricCipherPreferredOrder("AES", "DESede");
    AgreementTypePreferredOrder eacCAAgreementTypePreferredOrder = new AgreementTypePreferredOrder("ECDH", "DH");

    /**
     * Package-private; instances come from ReaderConfigBuilder.
     */
    ReaderConfig() {
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    /** Allowed FIDs; null allows every file. */
    public List<Short> getAllowedFileList() {
        return allowedFileList;
    }

    public boolean isPACEEnabled() {
        return paceEnabled;
    }

    public boolean isBACEnabled() {
        return bacEnabled;
    }

    public boolean isBACByDefaultEnabled() {
        return bacByDefaultEnabled;
    }

    public boolean isPrimaryAccessControlFallbackEnabled() {
        return primaryAccessControlFallbackEnabled;
    }

    public boolean isAAEnabled() {
        return aaEnabled;
    }

    public byte[] getAAChallenge() {
        return aaChallenge;
    }

    public boolean isEACCAEnabled() {
        return eacCAEnabled;
    }

    public boolean doEarlyEACCA() {
        return earlyEACCA;
    }

    public boolean isEACTAEnabled() {
        return eacTAEnabled;
    }

    public boolean shouldPreferEACCAOverAAIfAARequiresExtendedLength() {
        return preferEACCAOverAAIfAARequiresExtendedLength;
    }

    public boolean isSFIEnabled() {
        return sfiEnabled;
    }

    public int getMaxTranceiveSize() {
        return maxTranceiveSize;
    }

    public int getMaxBufferBlockSize() {
        return maxBufferBlockSize;
    }

    public int getProgressReportingChunkSize() {
        return progressReportingChunkSize;
    }

    public PACEMappingPreferredOrder getPACEMappingPreferredOrder() {
        return paceMappingPreferredOrder;
    }

    public AgreementTypePreferredOrder getPACEAgreementTypePreferredOrder() {
        return paceAgreementTypePreferredOrder;
    }

    public SymmetricCipherPreferredOrder getEACCASymmetricCipherPreferredOrderOrder() {
        return eacCASymmetricCipherPreferredOrder;
    }

    public AgreementTypePreferredOrder getEACCAAgreementTypePreferredOrder() {
        return eacCAAgreementTypePreferredOrder;
    }

    /** PACE mappings, most preferred first. */
    public static class PACEMappingPreferredOrder {
        final List<PACEInfo.MappingType> order;

        public PACEMappingPreferredOrder(PACEInfo.MappingType... order) {
            // Arrays.asList gives a fixed-size list backed by the varargs array. With no arguments
            // the list is empty, so every mapping ranks 0 and the first candidate found wins that
            // part of the ranking.
            this.order = Arrays.asList(order);
        }
    }

    /** Key agreement algorithms ("ECDH", "DH"), most preferred first. */
    public static class AgreementTypePreferredOrder {
        final List<String> order;

        public AgreementTypePreferredOrder(String... order) {
            this.order = Arrays.asList(order);
        }
    }

    /** Symmetric ciphers ("AES", "DESede"), most preferred first. */
    public static class SymmetricCipherPreferredOrder {
        final List<String> order;

        public SymmetricCipherPreferredOrder(String... order) {
            this.order = Arrays.asList(order);
        }
    }
}
