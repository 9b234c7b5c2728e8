/*
 * Builds the retry screen from the three arguments stored by the secondary constructor and read
 * back in onViewCreated. The empty constructor lets the system recreate the fragment, and the
 * arguments keep the state across that. The attempt and reason views are hidden when they have no
 * text.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.gbgroup.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.wellenix.mjcs.R
import com.wellenix.mjcs.customerJourney.util.ImageQualityErrorViewDetailsMap
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import org.json.JSONObject

/**
 * Asks for a document side again: which attempt this is, the server's reason, and one banner per
 * check the image-quality report marks "Failed" (report: a JSON object of check name to result,
 * e.g. {"BlurCheck": "Failed", "GlareCheck": "Passed"}).
 */
class TripleScanFragment() : CustomerJourneyFragment() {

    /**
     * The attempt is stored as a Serializable, so it comes back as null when none was passed.
     */
    constructor(imageCheckReportJson: String, attempt: RequiredActionAttempted?, errorMessage: String?) : this() {
        arguments = Bundle().apply {
            putString(ARG_REPORT, imageCheckReportJson)
            putSerializable(ARG_ATTEMPT, attempt)
            putString(ARG_MESSAGE, errorMessage)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.mjcs_fragment_triple_scan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // Only the second and third attempts get a label; any other value hides the view.
        show(view.findViewById(R.id.mjcs_triple_scan_attempt)!!, when (args.getSerializable(ARG_ATTEMPT)) {
            RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT -> getString(R.string.MJCS_journey_second_attempt)
            RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT -> getString(R.string.MJCS_journey_third_attempt)
            else -> null
        })
        show(view.findViewById(R.id.mjcs_triple_scan_reason)!!, args.getString(ARG_MESSAGE))
        val errors = view.findViewById<LinearLayout>(R.id.mjcs_triple_scan_errors)!!
        // A null or empty report becomes "{}" and adds no banners; text that is not a JSON object
        // makes the JSONObject constructor throw here.
        val report = JSONObject(args.getString(ARG_REPORT).orEmpty().ifEmpty { "{}" })
        for (check in report.keys()) {
            val details = ImageQualityErrorViewDetailsMap.getDetails(check)
            // Checks that getDetails does not know are skipped, and "failed" in any case counts.
            // With the report in the class comment, only the BlurCheck banner is added.
            if (details != null && report.optString(check).equals("Failed", ignoreCase = true)) {
                errors.addView(SmartCaptureErrorView(view.context).apply { setErrorViews(details) })
            }
        }
    }

    /** Shows [text], or hides the view when there is none. */
    private fun show(view: TextView, text: String?) {
        view.text = text
        // An empty string hides the view as well as null does.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private companion object {
        const val ARG_REPORT = "imageCheckReportJson"
        const val ARG_ATTEMPT = "attempt"
        const val ARG_MESSAGE = "errorMessage"
    }
}
