/*
 * Fetches localized strings for Context and Fragment callers through one shared path. Both
 * getStringValue extensions pass their own Resources and the id to getStringFromId. That function
 * checks the id against a fixed set of MJCS string ids and sends each match through
 * retrieveString, which retries once with a second id after a NotFoundException. Any other id goes
 * straight to Resources.getString. No state is kept between calls, so the functions can be called
 * in any order.
 */
package com.wellenix.mjcs.util

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.wellenix.mjcs.R

/**
 * Resolves through this Context's own Resources, so the text follows that context's locale and
 * configuration.
 */
fun Context.getStringValue(
    @StringRes resId: Int
): String {
    return getStringFromId(resources, resId)
}

/**
 * Fragment.resources comes from requireContext(), so calling this on a fragment that is not
 * attached throws IllegalStateException before any lookup happens.
 */
fun Fragment.getStringValue(
    @StringRes resId: Int
): String {
    return getStringFromId(resources, resId)
}

// Looks up the first resource, falling back to the second one if it is missing
private fun retrieveString(
    resources: Resources,
    @StringRes id: Int,
    @StringRes default: Int
): String {
    // Only Resources.NotFoundException is caught here. Any other exception from the first lookup
    // goes straight to the caller.
    return try {
        resources.getString(id)
    } catch (e: Resources.NotFoundException) {
        // The second lookup sits outside the try block. If the default id cannot be resolved
        // either, its NotFoundException goes to the caller uncaught.
        resources.getString(default)
    }
}

private fun getStringFromId(
    resources: Resources,
    @StringRes stringId: Int
): String {
    // The fallback id equals the requested id. If that resource is missing, the retry throws the
    // same NotFoundException to the caller.
    return when (stringId) {
        // Branches are checked in order by Int equality, and the first match wins. For example,
        // stringId equal to R.string.MJCS_blur_detected skips every earlier branch and calls
        // retrieveString(resources, that id, that id). If the same id were listed twice, only the
        // first branch would ever run.
        R.string.MJCS_no_rectangle -> retrieveString(resources, R.string.MJCS_no_rectangle, stringId)
        R.string.MJCS_action_processing -> retrieveString(resources, R.string.MJCS_action_processing, stringId)
        R.string.MJCS_journey_action_front -> retrieveString(resources, R.string.MJCS_journey_action_front, stringId)
        R.string.MJCS_journey_action_back -> retrieveString(resources, R.string.MJCS_journey_action_back, stringId)
        R.string.MJCS_journey_action_selfie -> retrieveString(resources, R.string.MJCS_journey_action_selfie, stringId)
        R.string.MJCS_journey_action_poa -> retrieveString(resources, R.string.MJCS_journey_action_poa, stringId)
        R.string.MJCS_journey_action_rescan -> retrieveString(resources, R.string.MJCS_journey_action_rescan, stringId)
        R.string.MJCS_progress_upload_title -> retrieveString(resources, R.string.MJCS_progress_upload_title, stringId)
        R.string.MJCS_progress_upload_message -> retrieveString(resources, R.string.MJCS_progress_upload_message, stringId)
        R.string.MJCS_progress_server_title -> retrieveString(resources, R.string.MJCS_progress_server_title, stringId)
        R.string.MJCS_progress_server_message -> retrieveString(resources, R.string.MJCS_progress_server_message, stringId)
        R.string.MJCS_progress_config_title -> retrieveString(resources, R.string.MJCS_progress_config_title, stringId)
        R.string.MJCS_progress_config_message -> retrieveString(resources, R.string.MJCS_progress_config_message, stringId)
        R.string.MJCS_progress_processing_title -> retrieveString(resources, R.string.MJCS_progress_processing_title, stringId)
        R.string.MJCS_progress_processing_message -> retrieveString(resources, R.string.MJCS_progress_processing_message, stringId)
        R.string.MJCS_progress_initialising_title -> retrieveString(resources, R.string.MJCS_progress_initialising_title, stringId)
        R.string.MJCS_progress_initialising_message -> retrieveString(resources, R.string.MJCS_progress_initialising_message, stringId)
        R.string.MJCS_progress_camera_title -> retrieveString(resources, R.string.MJCS_progress_camera_title, stringId)
        R.string.MJCS_progress_camera_message -> retrieveString(resources, R.string.MJCS_progress_camera_message, stringId)
        R.string.MJCS_progress_unreachable_title -> retrieveString(resources, R.string.MJCS_progress_unreachable_title, stringId)
        R.string.MJCS_progress_timeout_title -> retrieveString(resources, R.string.MJCS_progress_timeout_title, stringId)
        R.string.MJCS_progress_action_retry -> retrieveString(resources, R.string.MJCS_progress_action_retry, stringId)
        R.string.MJCS_progress_action_cancel -> retrieveString(resources, R.string.MJCS_progress_action_cancel, stringId)
        R.string.MJCS_scanning_message -> retrieveString(resources, R.string.MJCS_scanning_message, stringId)
        R.string.MJCS_action_liveness_front -> retrieveString(resources, R.string.MJCS_action_liveness_front, stringId)
        R.string.MJCS_action_liveness_up -> retrieveString(resources, R.string.MJCS_action_liveness_up, stringId)
        R.string.MJCS_action_liveness_left -> retrieveString(resources, R.string.MJCS_action_liveness_left, stringId)
        R.string.MJCS_action_liveness_down -> retrieveString(resources, R.string.MJCS_action_liveness_down, stringId)
        R.string.MJCS_action_liveness_right -> retrieveString(resources, R.string.MJCS_action_liveness_right, stringId)
        R.string.MJCS_action_liveness_smile -> retrieveString(resources, R.string.MJCS_action_liveness_smile, stringId)
        R.string.MJCS_action_liveness_frown -> retrieveString(resources, R.string.MJCS_action_liveness_frown, stringId)
        R.string.MJCS_action_liveness_none -> retrieveString(resources, R.string.MJCS_action_liveness_none, stringId)
        R.string.MJCS_action_liveness_title -> retrieveString(resources, R.string.MJCS_action_liveness_title, stringId)
        R.string.MJCS_action_liveness_message -> retrieveString(resources, R.string.MJCS_action_liveness_message, stringId)
        R.string.MJCS_action_liveness_calibrate_up -> retrieveString(resources, R.string.MJCS_action_liveness_calibrate_up, stringId)
        R.string.MJCS_action_liveness_calibrate_down -> retrieveString(resources, R.string.MJCS_action_liveness_calibrate_down, stringId)
        R.string.MJCS_action_liveness_calibrate_left -> retrieveString(resources, R.string.MJCS_action_liveness_calibrate_left, stringId)
        R.string.MJCS_action_liveness_calibrate_right -> retrieveString(resources, R.string.MJCS_action_liveness_calibrate_right, stringId)
        R.string.MJCS_action_liveness_calibrate_proceed -> retrieveString(resources, R.string.MJCS_action_liveness_calibrate_proceed, stringId)
        // Although it spans several lines, this branch has the same form as the single-line
        // branches around it: the requested id is both the lookup id and the fallback id.
        R.string.MJCS_accessibility_animation -> retrieveString(
            resources,
            R.string.MJCS_accessibility_animation,
            stringId
        )
        R.string.MJCS_error_exit_journey -> retrieveString(resources, R.string.MJCS_error_exit_journey, stringId)
        R.string.MJCS_extraction_finish -> retrieveString(resources, R.string.MJCS_extraction_finish, stringId)
        R.string.MJCS_extraction_confirm_finish -> retrieveString(resources, R.string.MJCS_extraction_confirm_finish, stringId)
        R.string.MJCS_extraction_loading_message -> retrieveString(resources, R.string.MJCS_extraction_loading_message, stringId)
        R.string.MJCS_extraction_processing_message -> retrieveString(
            resources,
            R.string.MJCS_extraction_processing_message,
            stringId
        )
        R.string.MJCS_glare_detected -> retrieveString(resources, R.string.MJCS_glare_detected, stringId)
        R.string.MJCS_blur_detected -> retrieveString(resources, R.string.MJCS_blur_detected, stringId)
        R.string.MJCS_low_resolution_detected -> retrieveString(resources, R.string.MJCS_low_resolution_detected, stringId)
        R.string.MJCS_content_description -> retrieveString(
            resources,
            R.string.MJCS_content_description,
            stringId
        )
        else -> resources.getString(stringId)
    }
}
