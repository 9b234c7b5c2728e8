package com.wellenix.mjcs.util

import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

/** Spoken announcements for accessibility services, sent from the main thread. */
object AnnouncementManager {

    private val handler = Handler(Looper.getMainLooper())

    /** Announces [text] when an accessibility service is on. */
    fun announce(accessibilityManager: AccessibilityManager?, text: String) {
        // Checked on the calling thread; with a null manager or no service on, nothing is posted.
        if (accessibilityManager?.isEnabled != true) return
        // Posted, so announcements keep their call order and cancel can still drop them.
        handler.post {
            @Suppress("DEPRECATION")
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            event.text.add(text)
            accessibilityManager.sendAccessibilityEvent(event)
        }
    }

    /** Drops announcements not sent yet. */
    fun cancel() {
        handler.removeCallbacksAndMessages(null)
    }
}
