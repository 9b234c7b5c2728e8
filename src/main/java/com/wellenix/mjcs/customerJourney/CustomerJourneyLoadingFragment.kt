/*
 * Inflates the loading layout and puts messageRes in its message view; a subclass changes only the
 * text by overriding messageRes.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.wellenix.mjcs.R

/** The screen a journey shows while a step's upload runs (see [CustomerJourneyNavigator.onUploadStarted]). */
open class CustomerJourneyLoadingFragment : Fragment(R.layout.mjcs_fragment_journey_loading) {

    @StringRes
    protected open val messageRes: Int = R.string.MJCS_journey_loading

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! makes a layout without this view fail here.
        view.findViewById<TextView>(R.id.mjcs_journey_loading_message)!!.setText(messageRes)
    }
}
