package com.wellenix.mjcs.util

import android.os.Parcelable
import androidx.annotation.StringRes
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.customerJourney.QualityCheckConfig
import kotlinx.parcelize.Parcelize

/**
 * What one scan captures and how the camera screen behaves for it. [Factory] gives the standard
 * scanners; a host app may build its own for a custom scan.
 */
@Parcelize
data class ScannerType(
    val type: Type,
    /** Popup text as a string resource, 0 for none. */
    @StringRes val popupMessage: Int = 0,
    var popupMessageString: String = "",
    /** How long the popup stays, in ms; 0 hides it. */
    var popupDuration: Long = 0,
    var captureButtonShowDelay: Long = 15000,
    var isInfoButtonVisible: Boolean = true,
    var isSwitchButtonVisible: Boolean = false,
    /** Rotation in degrees applied to the manually extracted image. */
    val rotation: Int = 0,
    /** Longest edge in pixels of the manually extracted image. */
    val maxEdgeLength: Int = MJCS.MAXIMUM_DOCUMENT_EDGE_LENGTH,
    val qualityCheckConfig: QualityCheckConfig = QualityCheckConfig(),
    /** 0 back camera, 1 front camera. */
    val cameraFacing: Int = 0,
    /** Outline shown over the preview: 0 ID card, 1 page, 2 face. */
    val template: Int = 0,
    /** Still size: 0 full, 1 reduced. */
    val photoSize: Int = 0,
    /** Whether camera frames go through smart capture. */
    val isFrameProcessing: Boolean = true,
    private var idesCroppingRequired: Boolean = false,
) : Parcelable {

    enum class Type {
        FRONT,
        BACK,
        SELFIE,
        PROOF_OF_ADDRESS
    }

    /** Whether the engine cuts the document out of the frame. */
    fun setIdesCroppingRequired(isRequired: Boolean) {
        // Must be set before the scanner story is built; the story reads it only once, when it
        // creates its performer.
        idesCroppingRequired = isRequired
    }

    fun isIdesCroppingRequired() = idesCroppingRequired

    object Factory {
        /**
         * Front uses every default: back camera, ID card outline, frame processing on, capture
         * button after 15000 ms.
         */
        fun getFrontScanner(@StringRes popupMessage: Int) = ScannerType(Type.FRONT, popupMessage)

        /**
         * No frame processing, so the selfie is taken only with the capture button.
         */
        fun getSelfieScanner(@StringRes popupMessage: Int) = ScannerType(
            Type.SELFIE, popupMessage, isInfoButtonVisible = false, isSwitchButtonVisible = true,
            cameraFacing = 1, template = 2, photoSize = 1, isFrameProcessing = false
        )

        /**
         * Page outline; otherwise the same as the front scanner.
         */
        fun getProofOfAddressScanner(@StringRes popupMessage: Int) =
            ScannerType(Type.PROOF_OF_ADDRESS, popupMessage, template = 1)
    }
}
