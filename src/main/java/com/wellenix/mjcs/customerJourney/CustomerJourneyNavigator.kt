/*
 * Declares hooks the customer journey consults before an action and when an upload starts. Each
 * hook returns a fragment to show, or null to carry on without one. By default a
 * TripleScanFragment appears when a document side is retried and the upload returned an image
 * quality check, and a liveness loading fragment appears for liveness uploads. The interface
 * extends Serializable, so implementations and their fields must be serializable too.
 */
package com.wellenix.mjcs.customerJourney

import com.gbgroup.idscan.bento.enterprice.ResponseUpload
import com.gbgroup.idscan.bento.enterprice.journey.Action
import com.gbgroup.idscan.bento.enterprice.journey.RequiredActionAttempted
import java.io.Serializable

interface CustomerJourneyNavigator : Serializable {

    @Deprecated(
        "Use actionBefore(action: Action,responseUpload: Responseupload) instead",
        ReplaceWith("actionBefore(action: Action, responseUpload: ResponseUpload)")
    )
    /**
     * The legacy overload always returns null by default.
     */
    fun actionBefore(action: Action): CustomerJourneyFragment? = null

    /**
     * For example, BackSide on its second attempt with a non-null imageQualityCheck gets a
     * TripleScanFragment carrying that report, the attempt and tripleScanReason. A first attempt,
     * a null upload or a missing report returns null.
     */
    fun actionBefore(action: Action, responseUpload: ResponseUpload?): CustomerJourneyFragment? {
        if (responseUpload != null
            && action.isActionTripleScan()
        ) {
            responseUpload.imageQualityCheck?.let {
                return TripleScanFragment(
                    imageCheckReportJson = it,
                    attempt = action.attempt,
                    errorMessage = responseUpload.tripleScanReason
                )
            }
        }
        return null
    }

    fun onUploadStarted(action: Action): CustomerJourneyLoadingFragment? {
        // Both passive and active liveness get the loading fragment, and every other action gets
        // null.
        return if (action == Action.PassiveLiveness || action == Action.Liveness) LivenessLoadingFragment() else null
    }

    @Deprecated(
        "Use onUploadStarted(action: Action) instead",
        ReplaceWith("onUploadStarted(action: Action)")
    )
    /**
     * The legacy enum is checked only against Liveness.
     */
    fun onUploadStarted(action: RequiredAction.Action): CustomerJourneyLoadingFragment? {
        return if (action == RequiredAction.Action.Liveness) LivenessLoadingFragment() else null
    }

    // A document side captured on its second or third attempt
    private fun Action.isActionTripleScan(): Boolean =
        ((this == Action.FrontSide || this == Action.BackSide)
                && (RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT == this.attempt
                || RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT == this.attempt))
}
