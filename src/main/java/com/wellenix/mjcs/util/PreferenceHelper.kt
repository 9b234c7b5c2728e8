package com.wellenix.mjcs.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Private mode: only this app can read or write the file.
 */
object PreferenceHelper {
    /** The app's default shared preferences (the file `<package>_preferences`). */
    fun defaultPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
}
