package com.wellenix.idfb.liveness

import android.util.Log

/** Logcat output of the liveness library. */
internal object Logger {
    /**
     * Tag and message go to Log unchanged.
     */
    fun logW(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun logE(tag: String, message: String) {
        Log.e(tag, message)
    }
}
