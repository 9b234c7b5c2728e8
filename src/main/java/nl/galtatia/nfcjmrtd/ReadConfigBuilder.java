package nl.galtatia.nfcjmrtd;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;

import nl.galtatia.docmetadata.AccessControlLimitationType;
import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.nfclocation.DocumentInfo2;
import nl.galtatia.nfcjmrtd.utils.NfcSessionStore;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.PACEKeySpec;

/**
 * Internal builder that creates a {@link nl.galtatia.mrtd.model.MRTDConfiguration} object from the given settings.
 */
class ReadConfigBuilder {

    private ReadIDSession session;
    private MRTDReadRequestBuilder.AccessControlOption accessControlOption;
    private MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthAPDUPreference;
    private AccessKeySpec accessKeySpec;
    private DocumentType documentType;
    private Boolean aaEnabled;
    private Boolean eaccaEnabled;
    private ArrayList<Short> allowedFIDs;
    private boolean debugModeEnabled;
    private InternalConfiguration internalConfiguration;
    private DocumentInfo2 documentInfo;

    public ReadConfigBuilder withSession(ReadIDSession session) {
        this.session = session;
        return this;
    }

    public ReadConfigBuilder withEaccaEnabled(@Nullable Boolean eaccaEnabled) {
        this.eaccaEnabled = eaccaEnabled;
        return this;
    }

    @VisibleForTesting
    @NonNull
    private MRTDConfiguration createDefaultConfiguration() {
        //Set the default configuration
        MRTDConfiguration configuration = MRTDConfiguration.createMRTDConfiguration();
        configuration.setBACByDefaultEnabled(true);
        configuration.setPACEEnabled(false);
        configuration.setExtendedLengthMaxBufferBlockSize(2000);
        configuration.setExtendedLengthAPDUEnabled(false);
        configuration.setAAEnabled(true);
        configuration.setEACCAEnabled(true);
        return configuration;
    }

    /**
     * @param accessKeySpec a bacKey or paceKey to use when reading identity and/or secure elements
     * @return this
     */
    public ReadConfigBuilder withAccessKeySpec(AccessKeySpec accessKeySpec) {
        this.accessKeySpec = accessKeySpec;
        return this;
    }

    public ReadConfigBuilder withAccessControlOption(@Nullable MRTDReadRequestBuilder.AccessControlOption accessControlOption) {
        this.accessControlOption = accessControlOption;
        return this;
    }

    public ReadConfigBuilder withExtendedLengthAPDUPreference(@Nullable MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
        this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
        return this;
    }

    public ReadConfigBuilder withDocumentType(DocumentType documentType) {
        this.documentType = documentType;
        return this;
    }

    /**
     * Set desired state for active authentication. If not set the default configuration value is kept.
     * @param aaEnabled true to enable AA, false to disable. Or null to keep the default
     * @return this
     */
    public ReadConfigBuilder withAaEnabled(@Nullable Boolean aaEnabled) {
        this.aaEnabled = aaEnabled;
        return this;
    }

    public ReadConfigBuilder withAllowedFIDs(@Nullable ArrayList<Short> allowedFIDs) {
        this.allowedFIDs = allowedFIDs;
        return this;
    }

    public ReadConfigBuilder withDebugModeEnabled(boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
        return this;
    }

    public ReadConfigBuilder withInternalConfiguration(@Nullable InternalConfiguration internalConfiguration) {
        this.internalConfiguration = internalConfiguration;
        return this;
    }

    public ReadConfigBuilder withDocumentInfo(DocumentInfo2 documentInfo) {
        this.documentInfo = documentInfo;
        return this;
    }

    /**
     * Build a {@link MRTDConfiguration} object based on the given settings.
     * Settings are applied in this order:
     * <ol>
     *     <li>Start with default config</li>
     *     <li>Override any set properties</li>
     *     <li>If {@link #internalConfiguration} is set, apply any properties found</li>
     * </ol>
     * @return the configuration to use for the read process
     */
    public MRTDConfiguration build() {
        // The session, access key and document type are required because the attempt count,
        // failure flag, access control choice and document type all depend on them.
        if (session == null || accessKeySpec == null || documentType == null) {
            throw new IllegalArgumentException("ReadIDSession, AccessKey and DocumentType must not be null");
        }

        MRTDConfiguration configuration = createDefaultConfiguration();
        configuration.setDocumentType(documentType);
        if (allowedFIDs != null) {
            configuration.setAllowedFIDs(allowedFIDs);
        }

        // Defaults to no fallback support so missing document info never enables extended
        // length APDUs under AUTO.
        Boolean deviceSupportsExtendedLengthAPDU = false;
        AccessControlLimitationType deviceAccessControlLimitation = null;
        if (documentInfo != null) {
            final DocumentVersion version = documentInfo.getVersion();
            deviceSupportsExtendedLengthAPDU = version.isExtendedLengthAPDUFallbackSupported();
            // The Android-specific limitation takes precedence; the generic one is only used when
            // no Android value is present.
            deviceAccessControlLimitation = version.getAccessControlLimitationAndroid();
            if (deviceAccessControlLimitation == null) {
                deviceAccessControlLimitation = version.getAccessControlLimitation();
            }
        }

        // Read once and used only for the extended length decision: any attempt after the first
        // disables it under AUTO.
        int attemptCount = NfcSessionStore.getAttemptCount(session);

        configuration.setExtendedLengthAPDUEnabled(
            isExtendedLengthAPDUAllowed(attemptCount, extendedLengthAPDUPreference, Boolean.TRUE.equals(deviceSupportsExtendedLengthAPDU))
        );

        // UNKNOWN leaves the defaults from createDefaultConfiguration untouched, so BAC stays
        // enabled and PACE disabled.
        switch (selectAccessControl(accessKeySpec, accessControlOption, deviceAccessControlLimitation)) {
            case BAC:
            case BAP:
                configuration.setBACByDefaultEnabled(true);
                configuration.setPACEEnabled(false);
                break;
            case PACE:
                // BAC stays enabled alongside PACE so that BAC remains available when PACE is
                // selected.
                configuration.setBACByDefaultEnabled(true);
                configuration.setPACEEnabled(true);
                break;
            default:
                break;
        }

        //If there has been a failure swap the PACE and BAC setting
        if (NfcSessionStore.hasFailure(session)) {
            // Runs after the access control selection so a previous failure flips whatever was
            // just chosen, e.g. PACE selected becomes PACE disabled on the retry. This also
            // overrides a forced PACE from a non-MRZ key reference.
            configuration.setPACEEnabled(!configuration.getPACEEnabled());
        }

        // Null keeps the default of true set in createDefaultConfiguration.
        if (aaEnabled != null) {
            configuration.setAAEnabled(aaEnabled);
        }

        if (eaccaEnabled != null) {
            configuration.setEACCAEnabled(eaccaEnabled);
        }

        configuration.setDebugModeEnabled(debugModeEnabled);

        //Or from the internal config, if any
        if (internalConfiguration != null) {
            // The block size is only copied together with an explicit extended length setting;
            // otherwise the default of 2000 stays.
            if (internalConfiguration.getExtendedLengthAPDUEnabled() != null) {
                configuration.setExtendedLengthAPDUEnabled(internalConfiguration.getExtendedLengthAPDUEnabled());
                configuration.setExtendedLengthMaxBufferBlockSize(internalConfiguration.getExtendedLengthMaxBufferBlockSize());
            }

            // Zero means unset, so a zero timeout can never be applied from the internal
            // configuration.
            if (internalConfiguration.getNFCMinimalIsoDepTimeout() != 0) {
                configuration.setNFCMinimalIsoDepTimeout(internalConfiguration.getNFCMinimalIsoDepTimeout());
            }
        }

        return configuration;
    }

    /**
     * @return whether or not to set {@code extendedLengthAPDUEnabled}
     */
    private boolean isExtendedLengthAPDUAllowed(
        int attemptCount,
        @Nullable MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthAPDUPreference,
        boolean deviceSupportsExtendedLengthAPDU) {
        // No preference means extended length APDUs stay off, even if the device supports them.
        if (extendedLengthAPDUPreference == null) {
            return false;
        }

        switch (extendedLengthAPDUPreference) {
            case AUTO:
                // Fall back to non-extended length APDUs on subsequent attempts
                return deviceSupportsExtendedLengthAPDU && attemptCount == 0;
            case DISABLED:
            default:
                return false;
        }
    }

    /**
     * Return the access control the read should use; either set by the caller or selected based on
     * the given settings.
     *
     * @param accessKeySpec AccessKey set by the caller
     * @param accessControlOption Preference set by the caller or null when not preference
     * @param deviceAccessControlLimitation limitation of the device used to read
     * @return method to be used during read
     */
    @VisibleForTesting
    @NonNull
    private AccessControlType selectAccessControl(
        AccessKeySpec accessKeySpec,
        @Nullable MRTDReadRequestBuilder.AccessControlOption accessControlOption,
        @Nullable AccessControlLimitationType deviceAccessControlLimitation) {
        // If a PACE key reference other than the MRZ one (1) is explicitly set, we shouldn't do BAC
        // This bypasses all settings from the DocumentInfo2
        if (accessKeySpec instanceof PACEKeySpec && ((PACEKeySpec) accessKeySpec).getKeyReference() != 1) {
            // This check comes before the option and device limitation, so neither can downgrade a
            // non-MRZ PACE key to BAC.
            return AccessControlType.PACE;
        }

        if (accessControlOption == null) {
            return AccessControlType.UNKNOWN;
        }

        switch (accessControlOption) {
            case BAC_ONLY:
                return AccessControlType.BAC;
            case AUTO:
            case BAC_PREFERRED:
                // AUTO behaves like BAC_PREFERRED; only a NO_BAC device limitation switches it to
                // PACE.
                if (deviceAccessControlLimitation == AccessControlLimitationType.NO_BAC) {
                    return AccessControlType.PACE;
                }
                return AccessControlType.BAC;
            case PACE_ONLY:
                return AccessControlType.PACE;
            case PACE_PREFERRED:
                // Only a NO_PACE limitation overrides the PACE preference; PACE_ONLY ignores
                // device limitations.
                if (deviceAccessControlLimitation == AccessControlLimitationType.NO_PACE) {
                    return AccessControlType.BAC;
                }
                return AccessControlType.PACE;
            default:
                return AccessControlType.UNKNOWN;
        }
    }
}
