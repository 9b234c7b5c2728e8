package com.wellenix.mjcs.metadata

import android.content.Context

/** Scan statistics: how often each quality error was shown, and whether manual capture was switched on. */
class MjcsMetadata(@Suppress("UNUSED_PARAMETER") context: Context) {

    var documentBoundaryCount = 0
        private set
    var blurryFrameCount = 0
        private set
    var glareFrameCount = 0
        private set
    var lowResFrameCount = 0
        private set
    var isManualCaptureToggleUsed = false
        private set

    fun incrementDocumentBoundary() {
        documentBoundaryCount++
    }

    fun incrementBlurryFrame() {
        blurryFrameCount++
    }

    fun incrementGlareFrame() {
        glareFrameCount++
    }

    fun incrementLowResFrame() {
        lowResFrameCount++
    }

    fun setManualCaptureToggleEnabled(isEnabled: Boolean) {
        isManualCaptureToggleUsed = isEnabled
    }
}
