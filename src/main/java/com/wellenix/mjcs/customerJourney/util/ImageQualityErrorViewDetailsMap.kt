/*
 * Resolves an image quality check's name to the resources shown on its error view. Each check name
 * maps to its own title, description and animation, while all four entries share the same alert
 * icon. Callers look a name up through getDetails and must handle a null result for names the
 * table does not know.
 */
package com.wellenix.mjcs.customerJourney.util

import com.wellenix.mjcs.R

/**
 * Creates and returns mapping of image quality error types to
 * the key image resource values to display the image quality error views.
 * */
internal object ImageQualityErrorViewDetailsMap {

    /**
     * Keys must match the check names exactly, because the lookup is a plain case-sensitive string
     * comparison: for example "BlurCheck" finds an entry, but "blurcheck" does not.
     */
    private val imageQualityErrors: Map<String, ImageQualityErrorViewDetails> =
            mapOf(
                Pair(
                    "BlurCheck", ImageQualityErrorViewDetails(
                        R.string.MJCS_blur_detected,
                        R.string.MJCS_blur_detected_description,
                        R.drawable.alert_outline,
                        R.raw.lottie_blur_error
                    )
                ),

                Pair(
                    "GlareCheck", ImageQualityErrorViewDetails(
                        R.string.MJCS_glare_detected,
                        R.string.MJCS_glare_detected_description,
                        R.drawable.alert_outline,
                        R.raw.lottie_glare_error
                    )
                ),

                Pair(
                    "LowResolutionCheck", ImageQualityErrorViewDetails(
                        R.string.MJCS_low_resolution_detected,
                        R.string.MJCS_low_resolution_detected_description,
                        R.drawable.alert_outline,
                        R.raw.lottie_low_res_error
                    )
                ),

                Pair(
                    "FullDocumentInViewCheck", ImageQualityErrorViewDetails(
                        R.string.MJCS_document_boundary_detected,
                        R.string.MJCS_document_boundary_detected_description,
                        R.drawable.alert_outline,
                        R.raw.lottie_boundary_error
                    )
                )
            )

    /**
     * Returns null for any key not in the table, such as an empty string or an unknown check,
     * rather than falling back to a default view.
     */
    internal fun getDetails(errorKey: String) = imageQualityErrors[errorKey]
}
