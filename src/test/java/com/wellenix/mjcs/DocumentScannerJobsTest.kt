/*
 * Drives the SDK under Robolectric as a host app would. Each test initialises MJCS, sets the
 * picture the camera shows through CameraFragment.sourceImage, and starts DocumentScannerActivity
 * with intent extras. It then reads the outcome from the strings the registered listener appends
 * to events, or from views found by tag and id. Frame work runs on real threads while the main
 * looper is paused, so idle moves the looper's virtual clock and waitFor or Thread.sleep give the
 * workers real time. Every activity that start opens is kept in controllers so tearDown can
 * destroy it before the static listener, error handler and source image are reset.
 */
package com.wellenix.mjcs

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.ides.Document
import com.wellenix.ides.IDES
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.mjcs.scanner.DocumentScannerActivity
import com.wellenix.mjcs.scanner.ScannerError
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The SDK as a host app uses it: init, profiles and language, and the document scanner fed by the
 * stand-in camera with documents drawn at run time.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScannerJobsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Outcomes in the order the listener received them, as short strings such as "cancelled 6" or
     * "selfie 800x600", so one assertEquals checks the whole sequence.
     */
    private val events = mutableListOf<String>()
    /**
     * The last document given to onProcessingCompleted; it stays null until a scan completes, so
     * the !! in the completion tests fails if none arrived.
     */
    private var document: Document? = null
    /**
     * Activities still open, so tearDown and smartCaptureBanner can pause, stop and destroy them
     * before the next scan.
     */
    private val controllers = mutableListOf<ActivityController<DocumentScannerActivity>>()

    @Before
    fun listen() {
        // The listener is a static field, so it is set before each test and cleared in tearDown;
        // this@DocumentScannerJobsTest picks the test's document property over the parameter of
        // the same name.
        MjcsEventService.documentScannerEventListener = object : DocumentScannerEventListener {
            override fun onProcessingCompleted(document: Document) { this@DocumentScannerJobsTest.document = document; events += "completed" }
            override fun onSelfieCompleted(bitmap: Bitmap) { events += "selfie ${bitmap.width}x${bitmap.height}" }
            override fun onProcessingCancelled(scannerError: ScannerError) { events += "cancelled ${scannerError.code}" }
            override fun onProcessingFailed(scannerError: ScannerError) { events += "failed ${scannerError.code}" }
        }
    }

    @After
    fun tearDown() {
        // Activities are destroyed first, and the looper then runs 100 ms so that anything posted
        // during destruction runs before the static state is cleared.
        controllers.forEach { it.pause().stop().destroy() }
        idle(100)
        QualityCheckErrorHandler.destroy()
        MjcsEventService.documentScannerEventListener = null
        CameraFragment.sourceImage = null
    }

    @Test
    fun initLoadsTheDefaultProfileSwapProfileReplacesItAndUnloadDropsIt() {
        MJCS.init(app)
        assertEquals("default", MJCS.selectedProfile?.tag)
        assertEquals("default", IDES.getLoadedProfile().tag)

        // A profile is a folder under the profiles root; its res/descriptor.json supplies fields
        // such as version, so writing one named passport lets swapProfile load it.
        File(ProfileManager.getProfilesRoot(), "passport/res").mkdirs()
        File(ProfileManager.getProfilesRoot(), "passport/res/descriptor.json").writeText("{\"version\": \"2.0\"}")
        MJCS.swapProfile(app, "passport")
        assertEquals("2.0", MJCS.selectedProfile?.version)
        assertEquals("passport", IDES.getLoadedProfile().tag)
        // A name with no folder throws IOException, and the profile selected before stays
        // selected.
        try {
            MJCS.swapProfile(app, "missing")
            fail("a missing profile is refused")
        } catch (expected: java.io.IOException) {
        }
        assertEquals("the loaded profile stays", "passport", MJCS.selectedProfile?.tag)

        MJCS.unload()
        try {
            IDES.getLoadedProfile()
            fail("no engine after unload")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun asyncInitReportsLoadedOrTheEngineLoadError() {
        // Set by the callback and polled by waitFor, which runs the main looper between checks so
        // that a callback posted there is delivered.
        var result: String? = null
        val callback = object : MJCS.InitCallback {
            override fun onLoaded() { result = "loaded" }
            override fun onError(code: Int, message: String) { result = "error $code" }
        }
        MJCS.init(app, callback)
        assertTrue(waitFor { result != null })
        assertEquals("loaded", result)
        assertEquals("default", IDES.getLoadedProfile().tag)

        MJCS.unload()
        // Replacing the default descriptor with text that is not JSON makes the second async init
        // call onError with 50001 instead of onLoaded.
        File(ProfileManager.getProfilesRoot(), "default/res/descriptor.json").writeText("not json")
        // Reset so that waitFor waits for the second init rather than seeing the first result.
        result = null
        MJCS.init(app, callback)
        assertTrue(waitFor { result != null })
        assertEquals("error 50001", result)
    }

    @Test
    fun setLanguageShowsTheScannerInThatLanguage() {
        MJCS.setLanguage(app, "fr")
        assertEquals("Flou détecté", smartCaptureBanner(card(blur = true)))
        assertEquals("Placez le document dans le cadre", DocumentScannerActivity.sScannerType.popupMessageString)
    }

    /** Smart capture starts 7.5 s after the camera is ready, then the first good frame ends the scan. */
    @Test
    fun sharpWholeDocumentCompletesWithTheCroppedDocument() {
        CameraFragment.sourceImage = card()
        start(extras = smartCapture)
        // Looper time reaches 7010 ms, and the real sleep gives worker threads time to report if a
        // scan had begun, so an empty list shows nothing ran before 7.5 s.
        idle(7000)
        Thread.sleep(400)
        idle(10)
        assertEquals("no frames before 7.5 s", listOf<String>(), events)
        // Looper time is now 7610 ms, past the 7.5 s start, and waitFor gives the first good frame
        // real time to complete.
        idle(600)
        assertTrue(waitFor { events.isNotEmpty() })
        assertEquals(listOf("completed"), events)
        assertEquals(Document.Action.DONE, document!!.action)
        val image = document!!.documentImage!!
        // With card()'s defaults, 650 - 150 = 500 and 480 - 120 = 360.
        assertEquals("the card's 500 x 360 px, cut out", listOf(500, 360), listOf(image.width, image.height))
    }

    @Test
    fun qualityFaultsShowTheirBannerAndDoNotComplete() {
        // The cases are blurred print, a white disc over the card, a card reaching past the left
        // edge (x from -50), and a 180 x 100 card that is small in the 800 x 600 frame.
        for ((image, title) in listOf(
            card(blur = true) to R.string.MJCS_blur_detected,
            card(glare = true) to R.string.MJCS_glare_detected,
            card(left = -50, right = 500) to R.string.MJCS_document_boundary_detected,
            card(left = 300, top = 250, right = 480, bottom = 350) to R.string.MJCS_low_resolution_detected,
        )) {
            assertEquals(app.getString(title), smartCaptureBanner(image))
            // Real time and looper time pass after each banner to show that the fault keeps the
            // scan from completing.
            Thread.sleep(300)
            idle(100)
            assertEquals(listOf<String>(), events)
        }
    }

    /** Only the first bad check in the order boundary, blur, glare, low resolution is shown. */
    @Test
    fun qualityErrorsFollowTheirPriority() {
        assertEquals(app.getString(R.string.MJCS_blur_detected), smartCaptureBanner(card(blur = true, glare = true)))
        assertEquals(app.getString(R.string.MJCS_document_boundary_detected),
            smartCaptureBanner(card(left = -50, right = 500, blur = true)))
    }

    @Test
    fun captureButtonAfterItsDelayLeadsThroughManualExtractionToCompletion() {
        CameraFragment.sourceImage = card(blur = true)
        // The extra gives the delay in ms before the capture button appears: it is still gone at
        // 1500 ms and visible at 2000 ms.
        val activity = start { putExtra(DocumentScannerActivity.EXTRA_CAMERA_TRIGGER, 2000) }
        val capture = cameraView(activity).findViewWithTag<Button>("capture")
        idle(1500)
        assertEquals(View.GONE, capture.visibility)
        idle(500)
        assertEquals(View.VISIBLE, capture.visibility)

        capture.performClick()
        idle(500)
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<ManualExtractionFragment>().single()
        val finish = editor.requireView().findViewById<Button>(R.id.mjcs_extraction_finish)!!
        assertTrue(waitFor { finish.isEnabled })
        finish.performClick()
        assertTrue(waitFor { events.isNotEmpty() })
        assertEquals(listOf("completed"), events)
        val image = document!!.documentImage!!
        // Only a bound is checked: the manual cut-out lies inside the full still, with no exact
        // size.
        assertTrue("the document cut out of the 800 x 600 still", image.width < 800 && image.height < 600)
    }

    @Test
    fun selfieCaptureReportsTheSelfie() {
        CameraFragment.sourceImage = card()
        val activity = start { putExtra(DocumentScannerActivity.EXTRA_SCANNER_TYPE, DocumentScannerActivity.SCANNER_TYPE_SELFIE) }
        cameraView(activity).findViewWithTag<Button>("capture").performClick()
        assertTrue(waitFor { events.isNotEmpty() })
        assertEquals(listOf("selfie 800x600"), events)
    }

    @Test
    fun cancelReportsCode6() {
        CameraFragment.sourceImage = card()
        val activity = start()
        // Cancel is reported without any looper run and finishes the activity.
        cameraView(activity).findViewWithTag<Button>("cancel").performClick()
        assertEquals(listOf("cancelled 6"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraErrorWithoutMessageReportsCode5() {
        CameraFragment.sourceImage = card()
        // The activity's onError is called directly with no message, and code 5 is expected.
        start().onError(null)
        assertEquals(listOf("failed 5"), events)
    }

    @Test
    fun missingCameraPermissionReportsCode21() {
        CameraFragment.sourceImage = card()
        // With CAMERA denied and grant = false, start does not grant it again, so the activity
        // finishes during setup and reports code 21.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        assertTrue(start(grant = false).isFinishing)
        assertEquals(listOf("failed 21"), events)
    }

    /**
     * Errors waiting while one is shown come next in priority order, each once and for the display
     * period; when none is left the banner is hidden.
     */
    @Test
    fun errorHandlerShowsQueuedErrorsByPriorityEachForTheDisplayPeriod() {
        val shown = mutableListOf<String>()
        QualityCheckErrorHandler.qualityIssueDisplayDuration = 1000
        // The callbacks log the shown error's key or "hidden"; the last one records nothing.
        fun report(key: String) =
            QualityCheckErrorHandler.handleDocumentQualityErrors(key, { shown += it.errorKey }, { shown += "hidden" }, {})
        report("GlareCheck")
        idle(0)
        // Queued while GlareCheck shows. The duplicate BlurCheck is shown only once, and BlurCheck
        // goes first although LowResolutionCheck arrived before it.
        listOf("LowResolutionCheck", "BlurCheck", "BlurCheck").forEach(::report)
        // At 990 ms GlareCheck is still up; by 1010 ms its 1000 ms period has ended and BlurCheck
        // has replaced it.
        idle(990)
        assertEquals(listOf("GlareCheck"), shown)
        idle(20)
        assertEquals(listOf("GlareCheck", "BlurCheck"), shown)
        // LowResolutionCheck shows at about 2000 ms, and at about 3000 ms the empty queue hides
        // the banner.
        idle(1000)
        idle(1000)
        assertEquals(listOf("GlareCheck", "BlurCheck", "LowResolutionCheck", "hidden"), shown)
    }

    private val smartCapture: Intent.() -> Unit = {
        // Robolectric cannot encode the uncropped frame as JPEG, so the engine's crop is used.
        putExtra(DocumentScannerActivity.EXTRA_SCANNER_CROP_TYPE, DocumentScannerActivity.SCANNER_CROP_TYPE_FULL)
    }

    /** Scans [image] with smart capture and returns the first quality banner's title. */
    private fun smartCaptureBanner(image: Bitmap): String {
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
        CameraFragment.sourceImage = image
        val overlay = cameraView(start(extras = smartCapture)).findViewWithTag<ViewGroup>("overlay")
        idle(7600)
        assertTrue(waitFor { overlay.childCount > 0 })
        return overlay.findViewById<TextView>(R.id.mjcs_error_title)!!.text.toString()
    }

    /** 800 x 600: dark background and a light card covered with dark print. */
    private fun card(left: Int = 150, top: Int = 120, right: Int = 650, bottom: Int = 480,
                     blur: Boolean = false, glare: Boolean = false): Bitmap {
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(40, 40, 40))
        val paint = Paint()
        paint.color = Color.rgb(210, 210, 200)
        canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
        paint.color = Color.rgb(20, 20, 20)
        // Print marks of 3 x 4 px on a 7 x 12 px grid, leaving a light margin of at least 10 px
        // inside the card's edges.
        for (y in top + 10 until bottom - 10 step 12) for (x in left + 10 until right - 14 step 7) {
            canvas.drawRect(x.toFloat(), y.toFloat(), x + 3f, y + 4f, paint)
        }
        if (glare) {
            paint.color = Color.WHITE
            canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, (bottom - top) / 3f, paint)
        }
        if (blur) repeat(2) { boxBlur(bitmap) }
        return bitmap
    }

    /** Mean of a 5 x 5 grid of pixels 3 px apart. */
    private fun boxBlur(bitmap: Bitmap) {
        val w = bitmap.width
        val h = bitmap.height
        // Reads from a copy so that each output pixel averages input not yet changed by this pass.
        val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val out = IntArray(px.size)
        for (y in 0 until h) for (x in 0 until w) {
            var r = 0; var g = 0; var b = 0
            // dy and dx take -6, -3, 0, 3 and 6, which gives 25 samples, hence the division by 25.
            for (dy in -6..6 step 3) for (dx in -6..6 step 3) {
                // Coordinates past an edge are clamped to it, so pixels at the border repeat the
                // edge values.
                val c = px[(y + dy).coerceIn(0, h - 1) * w + (x + dx).coerceIn(0, w - 1)]
                r += c shr 16 and 255; g += c shr 8 and 255; b += c and 255
            }
            out[y * w + x] = Color.rgb(r / 25, g / 25, b / 25)
        }
        bitmap.setPixels(out, 0, w, 0, 0, w, h)
    }

    private fun start(grant: Boolean = true, extras: Intent.() -> Unit = {}): DocumentScannerActivity {
        MJCS.init(app)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(DocumentScannerActivity::class.java,
            Intent(app, DocumentScannerActivity::class.java).apply(extras)).setup()
        controllers += controller
        return controller.get()
    }

    private fun cameraView(activity: DocumentScannerActivity): View =
        activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single().requireView()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper in 50 ms steps while frames are processed on real threads. */
    private fun waitFor(limitMs: Long = 8000, condition: () -> Boolean): Boolean {
        // Bounded by real time; each round advances the looper 50 ms, so looper time may run ahead
        // of or behind the limit.
        val end = System.currentTimeMillis() + limitMs
        while (System.currentTimeMillis() < end) {
            idle(50)
            if (condition()) return true
            Thread.sleep(30)
        }
        // One last check, so a condition that became true during the final sleep still counts.
        return condition()
    }
}
