package com.wellenix.mjcs.util

import android.view.accessibility.AccessibilityManager

/**
 * Example: delay -500 gives 0, and 15000 gives 15000 unless the switch is enabled and touch
 * exploration is on.
 */
object ManualCaptureToggleDelayManager {
    /**
     * Delay in ms before the manual capture switch appears: at once for an enabled switch while
     * touch exploration (a screen reader) is on, since framing a document by sight is then hard;
     * otherwise [delayMs], negative values counting as 0.
     */
    fun calculateDelay(accessibilityManager: AccessibilityManager?, isEnabled: Boolean, delayMs: Int): Long =
        if (isEnabled && accessibilityManager?.isTouchExplorationEnabled == true) 0L
        else delayMs.coerceAtLeast(0).toLong()
}
