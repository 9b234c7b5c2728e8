package com.wellenix.mjcs

import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity
import com.wellenix.mjcs.util.PreferenceHelper
import java.util.Locale

/**
 * Base of the SDK's activities: shows them in the language set with [MJCS.setLanguage], or in the
 * device language when none was set.
 */
open class MJCSActivity : FragmentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Null when no language was chosen. The base context is then used as it is.
        val language = PreferenceHelper.defaultPrefs(newBase).getString("language_selection", null)
        super.attachBaseContext(language?.let {
            // Copies the current configuration so only the locale changes, e.g. "fr" gives a
            // context with French resources.
            val configuration = Configuration(newBase.resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(it))
            newBase.createConfigurationContext(configuration)
        } ?: newBase)
    }
}
