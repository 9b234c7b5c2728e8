// Stand-in for the enterprise back-end client's journey step.
package com.gbgroup.idscan.bento.enterprice.journey

enum class Action {
    None, FrontSide, BackSide, Liveness, PassiveLiveness;

    /** Which try at this step the journey is on, as the server last reported it; null for the first. */
    var attempt: RequiredActionAttempted? = null
}
