// Stand-in for the maker's base library (bento) logger: logcat output through android.util.Log.
package com.wellenix.bento.logger

import android.util.Log

interface Logger {
    fun log(text: String)
}

object Loggers {
    /** One logger that passes each text to all of [loggers]. */
    @JvmStatic
    fun loggers(vararg loggers: Logger): Logger = object : Logger {
        override fun log(text: String) = loggers.forEach { it.log(text) }
    }

    /** Writes to logcat under [tag]; the level is the text's first letter (D, I, W, E), debug otherwise. */
    @JvmStatic
    fun logcat(tag: String): Logger = object : Logger {
        override fun log(text: String) {
            val priority = when (text.firstOrNull()) {
                'I' -> Log.INFO
                'W' -> Log.WARN
                'E' -> Log.ERROR
                else -> Log.DEBUG
            }
            Log.println(priority, tag, text)
        }
    }
}
