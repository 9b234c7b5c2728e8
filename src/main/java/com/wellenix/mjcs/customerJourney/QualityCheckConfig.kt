package com.wellenix.mjcs.customerJourney

import android.os.Parcelable
import com.wellenix.mjcs.util.DEFAULT_ERROR_DISPLAY_DURATION
import kotlinx.parcelize.Parcelize

/** Which document quality errors smart capture shows, and for how long each is shown. */
@Parcelize
data class QualityCheckConfig(
    var enableBlur: Boolean = true,
    var enableGlare: Boolean = true,
    /** Too-small (low resolution) document. */
    var enableDistance: Boolean = true,
    var enableBoundary: Boolean = true,
    /** Quality errors at all; when off, only documents the engine accepts finish the scan. */
    var enableAlert: Boolean = true,
    var errorDisplayPeriodMilliseconds: Long = DEFAULT_ERROR_DISPLAY_DURATION,
) : Parcelable
