package com.wellenix.mjcs.ui

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.wellenix.mjcs.R
import com.wellenix.mjcs.customerJourney.util.ImageQualityErrorViewDetails

/** Banner of one document quality error: image, title and hint. */
internal class SmartCaptureErrorView(context: Context) : FrameLayout(context) {

    init {
        inflate(context, R.layout.mjcs_view_smart_capture_error, this)
    }

    /** Shows [details]; null leaves the banner empty. */
    internal fun setErrorViews(details: ImageQualityErrorViewDetails?) {
        // Null keeps whatever an earlier call showed; it does not clear the banner.
        details ?: return
        // Views are looked up on each call; a missing id throws here.
        findViewById<ImageView>(R.id.mjcs_error_image)!!.setImageResource(details.errorImageRes)
        findViewById<TextView>(R.id.mjcs_error_title)!!.setText(details.titleRes)
        findViewById<TextView>(R.id.mjcs_error_description)!!.setText(details.descriptionRes)
    }
}
