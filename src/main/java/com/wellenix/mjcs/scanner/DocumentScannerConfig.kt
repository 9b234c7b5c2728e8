/*
 * Holds document-scanner options, with timing values in milliseconds, as a Parcelable through
 * @Parcelize, which generates the parcel writing and reading for the constructor properties.
 * Builder keeps its own copy of each option with the same defaults, and build() passes them all
 * into a new config. The two sets of defaults must be changed together, or direct construction and
 * the builder will disagree.
 */
package com.wellenix.mjcs.scanner

import android.os.Parcelable

import com.wellenix.mjcs.customerJourney.QualityCheckConfig

import kotlinx.parcelize.Parcelize

@Parcelize
class DocumentScannerConfig(
    var cropConfig: CropTypeConfiguration = CropTypeConfiguration.CROP_TYPE_NONE,
    var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig(),
    var manualCaptureAppearTime: Long = 15000, // 15 seconds default
    var manualCaptureToggleAppearTime: Long = 15000, // 15 seconds default
    var manualCaptureDisabled: Boolean = false,
    var manualCaptureToggleEnabled: Boolean = true,
    var enableScreenshots: Boolean = false,
    ) : Parcelable {

    /**
     * Zero reports that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every setter returns the builder itself through apply, so calls can be chained in any order;
     * a later call to the same setter overwrites the earlier value.
     */
    data class Builder(
        private var cropConfig: CropTypeConfiguration = CropTypeConfiguration.CROP_TYPE_NONE,
        private var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig(),
        private var manualCaptureAppearTime: Long = 15000, // 15 seconds default
        private var manualCaptureToggleAppearTime: Long = 15000, // 15 seconds default
        private var manualCaptureDisabled: Boolean = false,
        private var manualCaptureToggleEnabled: Boolean = true,
        private var enableScreenshots: Boolean = false
    ) {
        fun setCropConfig(config: CropTypeConfiguration) = apply {
            this.cropConfig = config
        }

        fun setQualityCheckConfig(config: QualityCheckConfig) = apply {
            this.qualityCheckConfig = config
        }

        fun setManualCaptureAppearTime(appearTime: Long) = apply {
            this.manualCaptureAppearTime = appearTime
        }

        fun setManualCaptureToggleAppearTime(appearTime: Long) = apply {
            this.manualCaptureToggleAppearTime = appearTime
        }

        fun setManualCaptureDisabled(disabled: Boolean) = apply {
            this.manualCaptureDisabled = disabled
        }

        fun setManualCaptureToggle(enabled: Boolean) = apply {
            this.manualCaptureToggleEnabled = enabled
        }

        fun setEnableScreenshots(enable: Boolean) = apply {
            this.enableScreenshots = enable
        }

        /**
         * Each build() makes a new config from the current values; qualityCheckConfig is passed by
         * reference, so the builder and the result share that object.
         */
        fun build() = DocumentScannerConfig(
            cropConfig = cropConfig,
            qualityCheckConfig = qualityCheckConfig,
            manualCaptureAppearTime = manualCaptureAppearTime,
            manualCaptureToggleAppearTime = manualCaptureToggleAppearTime,
            manualCaptureDisabled = manualCaptureDisabled,
            manualCaptureToggleEnabled = manualCaptureToggleEnabled,
            enableScreenshots = enableScreenshots)
    }
}
