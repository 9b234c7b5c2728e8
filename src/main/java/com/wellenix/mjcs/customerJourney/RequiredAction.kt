package com.wellenix.mjcs.customerJourney

import com.gbgroup.idscan.bento.enterprice.journey.Action as JourneyAction

/** The step a journey asks for next, as named in an upload's "NextRequiredAction" (older form of the journey Action). */
class RequiredAction(val action: Action) {

    enum class Action {
        /**
         * The entry names must match the journey Action entries, because toAction looks them up by
         * name and valueOf throws IllegalArgumentException on a missing one.
         */
        None, FrontSide, BackSide, Liveness, PassiveLiveness;

        /** The journey Action of the same name. */
        fun toAction(action: Action): JourneyAction = JourneyAction.valueOf(action.name)
    }

    companion object {
        /** Matches the step name ignoring case; a name it does not know means no further step. */
        fun parse(value: String) =
            RequiredAction(Action.values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Action.None)
    }
}
