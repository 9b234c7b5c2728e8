/*
 * Checks under Robolectric that a CustomerJourneyConfig built through its builders keeps every
 * field across a Parcel round trip, and that the deprecated crop setter still reaches the scanner
 * config. It also checks which screens DefaultCustomerJourneyNavigator returns before an action
 * and when an upload starts. The navigator reads a mutable attempt field on each Action constant,
 * so tests set it before a call and forgetAttempts clears it on every constant afterwards. show
 * attaches each returned fragment to a fresh FragmentActivity so that its views can be read.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.gbgroup.idscan.bento.enterprice.Credentials
import com.gbgroup.idscan.bento.enterprice.ResponseUpload
import com.gbgroup.idscan.bento.enterprice.data.Certificate
import com.gbgroup.idscan.bento.enterprice.journey.Action
import com.gbgroup.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.wellenix.mjcs.R
import com.wellenix.mjcs.scanner.CropTypeConfiguration
import com.wellenix.mjcs.scanner.DocumentScannerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The journey's configuration as a host app hands it on, and the screens the default navigator picks. */
@RunWith(RobolectricTestRunner::class)
class CustomerJourneyJobsTest {

    @After
    fun forgetAttempts() {
        // attempt lives on enum constants, which outlast a single test.
        Action.values().forEach { it.attempt = null }
    }

    @Test
    fun configBuiltWithBuilderSurvivesParcelRoundTrip() {
        // These scanner settings differ from the defaults, so the round trip shows each one
        // survives; the toggle appear time is left unset and is expected back as 15000.
        val scanner = DocumentScannerConfig.Builder()
            .setCropConfig(CropTypeConfiguration.CROP_TYPE_FULL)
            .setQualityCheckConfig(QualityCheckConfig(enableGlare = false, errorDisplayPeriodMilliseconds = 900))
            .setManualCaptureAppearTime(5000)
            .setManualCaptureToggle(false)
            .build()
        // setToken replaces the token given to Credentials, so the copy must carry token-1.
        val config = CustomerJourneyConfig.Builder("https://journey.example/", Credentials().setToken("old"))
            .setToken("token-1")
            .setCertificates(listOf(Certificate("PEM-A"), Certificate("PEM-B")))
            .setJourneyDefinitionId("definition-7")
            .setDocumentScannerConfig(scanner)
            .build()

        val parcel = Parcel.obtain()
        // A string written after the config must be read back exactly; this fails if the config's
        // reader consumes more or fewer bytes than its writer wrote.
        parcel.writeParcelable(config, 0)
        parcel.writeString("after")
        parcel.setDataPosition(0)
        // The test class loader lets readParcelable find the config's class.
        val copy = parcel.readParcelable<CustomerJourneyConfig>(javaClass.classLoader)!!
        assertEquals("nothing read past the config or left unread", "after", parcel.readString())
        parcel.recycle()

        assertEquals("https://journey.example/", copy.baseUrl)
        assertEquals("token-1", copy.credentials.token)
        // Certificates are compared with equals, so both the order and each PEM string must match.
        assertEquals(listOf(Certificate("PEM-A"), Certificate("PEM-B")), copy.certificates)
        assertEquals("definition-7", copy.journeyDefinitionId)
        with(copy.documentScannerConfig) {
            assertEquals(CropTypeConfiguration.CROP_TYPE_FULL, cropConfig)
            assertEquals(QualityCheckConfig(enableGlare = false, errorDisplayPeriodMilliseconds = 900), qualityCheckConfig)
            assertEquals(5000L, manualCaptureAppearTime)
            assertEquals(15000L, manualCaptureToggleAppearTime)
            assertEquals(false, manualCaptureToggleEnabled)
        }
    }

    /** The deprecated crop setter still chooses the crop, alone or after a scanner config. */
    @Suppress("DEPRECATION")
    @Test
    fun cropSetOnTheBuilderReachesTheScannerConfig() {
        // Setting the crop alone, with no scanner config, still yields a scanner config with that
        // crop.
        val builder = CustomerJourneyConfig.Builder("https://journey.example/", Credentials())
            .setCropConfig(CropTypeConfiguration.CROP_TYPE_FULL)
        assertEquals(CropTypeConfiguration.CROP_TYPE_FULL, builder.build().documentScannerConfig.cropConfig)

        // When the crop is set after a scanner config, it is applied to that config and keeps the
        // config's other settings.
        builder.setDocumentScannerConfig(DocumentScannerConfig.Builder().setManualCaptureAppearTime(5000).setEnableScreenshots(true).build())
            .setCropConfig(CropTypeConfiguration.CROP_TYPE_FULL)
        with(builder.build().documentScannerConfig) {
            assertEquals(CropTypeConfiguration.CROP_TYPE_FULL, cropConfig)
            assertEquals(5000L, manualCaptureAppearTime)
            assertTrue(enableScreenshots)
        }
    }

    /**
     * A second or third try at a document side with an image-quality report gets the triple-scan
     * screen (attempt, reason, one banner per failed check); a first try, a report-less upload or
     * another step gets none. Liveness uploads get the liveness loading screen.
     */
    @Test
    fun defaultNavigatorPicksTripleScanForRetriedSidesAndLivenessLoading() {
        val navigator: CustomerJourneyNavigator = DefaultCustomerJourneyNavigator()
        // "Failed" and lowercase "failed" both count as failures and "Passed" does not, so two
        // banners appear, in report order.
        val report = """{"BlurCheck": "Failed", "GlareCheck": "Passed", "LowResolutionCheck": "failed"}"""
        val upload = ResponseUpload(emptyMap(), report, "The picture was not sharp")

        Action.FrontSide.attempt = RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT
        val front = show(navigator.actionBefore(Action.FrontSide, upload) as TripleScanFragment)
        assertEquals(string(R.string.MJCS_journey_second_attempt), text(front, R.id.mjcs_triple_scan_attempt))
        assertEquals("The picture was not sharp", text(front, R.id.mjcs_triple_scan_reason))
        val banners = front.findViewById<LinearLayout>(R.id.mjcs_triple_scan_errors)!!
        assertEquals(listOf(string(R.string.MJCS_blur_detected), string(R.string.MJCS_low_resolution_detected)),
            (0 until banners.childCount).map { text(banners.getChildAt(it), R.id.mjcs_error_title) })

        Action.BackSide.attempt = RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT
        // With an empty report and no reason, the reason view is hidden and no banners are added,
        // yet a third attempt still gets the screen.
        val back = show(navigator.actionBefore(Action.BackSide, ResponseUpload(null, "{}")) as TripleScanFragment)
        assertEquals(string(R.string.MJCS_journey_third_attempt), text(back, R.id.mjcs_triple_scan_attempt))
        assertEquals(View.GONE, back.findViewById<View>(R.id.mjcs_triple_scan_reason)!!.visibility)
        assertEquals(0, back.findViewById<LinearLayout>(R.id.mjcs_triple_scan_errors)!!.childCount)

        // Each call leaves out one condition and gets null: no report, no upload, an action that
        // is not a document side, or a first attempt.
        assertNull("no report", navigator.actionBefore(Action.FrontSide, ResponseUpload(emptyMap())))
        assertNull("no upload", navigator.actionBefore(Action.FrontSide, null))
        Action.Liveness.attempt = RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT
        assertNull("not a document side", navigator.actionBefore(Action.Liveness, upload))
        Action.FrontSide.attempt = null
        assertNull("first attempt", navigator.actionBefore(Action.FrontSide, upload))

        // Of all actions, only Liveness and PassiveLiveness get a loading screen on upload.
        for (action in Action.values()) {
            val loading = navigator.onUploadStarted(action)
            if (action == Action.Liveness || action == Action.PassiveLiveness) {
                assertEquals(string(R.string.MJCS_journey_liveness_loading), text(show(loading as LivenessLoadingFragment), R.id.mjcs_journey_loading_message))
            } else {
                assertNull(action.name, loading)
            }
        }
        // RequiredAction's own Action type is accepted too: the parsed "liveness" gets the loading
        // screen and FrontSide gets none.
        assertTrue(navigator.onUploadStarted(RequiredAction.parse("liveness").action) is LivenessLoadingFragment)
        assertNull(navigator.onUploadStarted(RequiredAction.Action.FrontSide))
    }

    /** Adds the screen to a host activity, as the journey does, and returns its view. */
    private fun show(fragment: Fragment): View {
        // A new activity for each call, so screens never share a container.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Runs what the fragment posted while being created, before its view is read.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)
}
