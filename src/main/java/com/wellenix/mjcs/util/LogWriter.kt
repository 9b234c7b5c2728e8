/*
 * Forwards debug messages to MJCS.logD under the fixed project tag, only while the MJCS
 * configuration is not in release mode.
 */
package com.wellenix.mjcs.util

import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.MJCS

@Internal
object LogWriter {

    private const val PROJECT = "MJCS"

    /**
     * Nanoseconds per millisecond: 5000000 ns divided by this gives 5 ms.
     */
    const val NANO_TO_MILLISECONDS_CONVERSION = 1000000

    @Internal
    @Deprecated("No longer used 8.3")
    fun logD(
        className: String,
        message: String
    ) {
        if(!MJCS.configuration.mjcsReleaseMode)
            // The logged text is the class name and the message joined by " -> ", for example
            // "Scanner -> started".
            MJCS.logD(PROJECT,className + " -> " + message)
    }
}
