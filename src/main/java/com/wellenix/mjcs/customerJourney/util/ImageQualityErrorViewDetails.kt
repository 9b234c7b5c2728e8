/*
 * Holds the title, description, icon and animation resource IDs that together describe one image
 * quality error screen.
 */
package com.wellenix.mjcs.customerJourney.util

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

internal data class ImageQualityErrorViewDetails(
    @StringRes val titleRes: Int,
    @StringRes val descriptionRes: Int,
    @DrawableRes val errorImageRes: Int,
    @RawRes val errorAnimationRes: Int
)
