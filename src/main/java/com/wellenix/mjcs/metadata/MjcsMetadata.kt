package com.wellenix.mjcs.metadata

import android.content.Context

/** Scan statistics: how often each quality error was shown, and whether manual capture was switched on. */
class MjcsMetadata(@Suppress("UNUSED_PARAMETER") context: Context) {

    /**
     * Each counter starts at 0 for every instance and only ever grows; nothing here resets them.
     */
    private var documentBoundaryCount = 0
    private var blurryFrameCount = 0
    private var glareFrameCount = 0
    private var lowResFrameCount = 0
    private var isManualCaptureToggleUsed = false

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

    /**
     * Holds the last value set, so a later false overwrites an earlier true.
     */
    fun setManualCaptureToggleEnabled(isEnabled: Boolean) {
        isManualCaptureToggleUsed = isEnabled
    }
}
