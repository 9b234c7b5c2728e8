package com.wellenix.idfb.liveness.models

/** Outcome of one liveness action; [value] is the code written to a Parcel. */
enum class ActionResult(val value: Int) {
    Passed(0),
    Failed(1);

    companion object {
        /**
         * Throws NoSuchElementException for any code other than 0 or 1.
         */
        operator fun get(value: Int): ActionResult = values().first { it.value == value }
    }
}
