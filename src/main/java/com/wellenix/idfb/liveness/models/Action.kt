/*
 * Lists liveness actions, each pairing a numeric code with a string resource, and maps codes back
 * to actions, optionally swapping left and right tilts.
 */
package com.wellenix.idfb.liveness.models

import androidx.annotation.StringRes
import com.wellenix.idfb.liveness.R

enum class Action(val value: Int, @StringRes val localizedName: Int) {
    Smile(0, R.string.action_smile),
    Frown(1, R.string.action_frown),
    TiltLeft(2, R.string.action_tilt_left),
    TiltRight(3, R.string.action_tilt_right),
    TiltUp(4, R.string.action_tilt_up),
    TiltDown(5, R.string.action_tilt_down),
    TiltStraight(6, R.string.action_tilt_straight),
    NoAction(7, R.string.action_no_action);

    companion object {
        /**
         * An unknown code falls back to NoAction, so get(9) returns NoAction.
         */
        operator fun get(value: Int): Action {
            return values().firstOrNull { it.value == value } ?: NoAction
        }

        /**
         * Swaps only the horizontal tilts, so code 2 gives TiltRight; other codes resolve as get
         * does.
         */
        internal fun getFlipped(value: Int): Action {
            return when (get(value)) {
                TiltLeft -> TiltRight
                TiltRight -> TiltLeft
                else -> get(value)
            }
        }
    }
}
