package com.wellenix.mjcs.customerJourney

import com.wellenix.mjcs.R

/** Shown while a liveness upload is checked. */
class LivenessLoadingFragment : CustomerJourneyLoadingFragment() {
    /**
     * Only the message differs from the base loading screen.
     */
    override val messageRes: Int = R.string.MJCS_journey_liveness_loading
}
