package com.wellenix.mjcs

import android.content.Context

/**
 * SDK options. The defaults are the SDK's bool resources `mjcs_release_mode`, `mjcs_logo_show` and
 * `mjcs_override_document_scanner_cancel`, which a host app can override in its own resources.
 */
class MJCSConfigOptions(
    /** Keeps SDK files in internal storage when true, external app storage otherwise. */
    val mjcsReleaseMode: Boolean,
    /** Shows the logo on the camera screen. */
    val mjcsLogoShow: Boolean,
    /** When true, cancelling the document scanner reports no error event. */
    val isOverrideDocumentScannerCancelEnabled: Boolean,
) {
    companion object {
        @JvmStatic
        fun loadDefaultOptions(context: Context): MJCSConfigOptions = context.resources.run {
            // The arguments are positional and follow the constructor order: release mode, logo,
            // scanner cancel.
            MJCSConfigOptions(
                getBoolean(R.bool.mjcs_release_mode),
                getBoolean(R.bool.mjcs_logo_show),
                getBoolean(R.bool.mjcs_override_document_scanner_cancel)
            )
        }
    }
}
