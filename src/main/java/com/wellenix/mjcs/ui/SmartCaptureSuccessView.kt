package com.wellenix.mjcs.ui

import android.content.Context
import android.widget.FrameLayout
import com.wellenix.mjcs.R

/** Mark shown when smart capture has taken the document. */
class SmartCaptureSuccessView(context: Context) : FrameLayout(context) {

    /**
     * All content comes from the layout; the view keeps no state.
     */
    init {
        inflate(context, R.layout.mjcs_view_smart_capture_success, this)
    }
}
