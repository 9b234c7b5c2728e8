/*
 * Exercises OfflineLivenessFragment under Robolectric. start attaches the fragment to a
 * FragmentActivity with a listener that appends every callback (errors, images, audits, aggregated
 * result) to a single events list; tests then read status texts, dialogs and those events. The
 * camera delivers frames in real time while the UI runs on the paused main looper. For this
 * reason, feed sleeps and then settles the looper, idleFor moves the looper clock to reach
 * timeouts, and see pauses and resumes the activity so a new picture takes effect. Pictures are 80
 * x 60 grey bitmaps with a 16 x 16 block placed left, centre or right.
 */
package com.wellenix.mjcs.liveness

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MJCSConfigOptions
import com.wellenix.mjcs.R
import com.wellenix.mjcs.scanner.ScannerError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The offline liveness screen as a host app adds it, fed by the stand-in camera with pictures made
 * here: grey, with a skin-coloured block as the face (centred = straight, at a side = that tilt).
 */
@RunWith(RobolectricTestRunner::class)
class OfflineLivenessFragmentTest {

    private val events = mutableListOf<Any>()
    /**
     * Every callback goes into the same list, so tests can check order, index positions and the
     * last element.
     */
    private val listener = object : OfflineLivenessFragment.LivenessListener {
        override fun onError(livenessError: ScannerError) { events += livenessError }
        override fun onNewImage(bitmap: Bitmap) { events += bitmap }
        override fun onActionEventAudit(audit: ActionResultState) { events += audit }
        override fun onAggregatedResult(result: AggregatedResult) { events += result }
    }
    private lateinit var controller: ActivityController<FragmentActivity>
    private lateinit var fragment: OfflineLivenessFragment

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun sessionShowsEachActionAndEndsWithTheResultAndImage() {
        // A centred block gives the calibrate-and-proceed prompt, while plain grey in the timeout
        // test gives the front prompt.
        start(face(CENTRE))
        assertEquals(string(R.string.MJCS_action_liveness_calibrate_proceed), text(R.id.mjcs_liveness_status))

        // After proceed, the actions come as left, right, then straight; each is passed by showing
        // the matching block position.
        click(R.id.mjcs_liveness_proceed)
        for ((image, action, shown) in listOf(
            Triple(LEFT, Action.TiltLeft, R.string.MJCS_action_liveness_left),
            Triple(RIGHT, Action.TiltRight, R.string.MJCS_action_liveness_right),
            Triple(CENTRE, Action.TiltStraight, R.string.MJCS_action_liveness_front)
        )) {
            // The picture changes first, and settle shows the next action's text; feed then gives
            // the camera real time to report that action's audit.
            see(face(image))
            settle()
            assertEquals(string(shown), text(R.id.mjcs_liveness_action))
            feed()
            assertEquals(action, events.filterIsInstance<ActionResultState>().last().action)
        }
        // Extra frame time for the image and the aggregated result that follow the last action.
        feed(300)

        val audits = events.filterIsInstance<ActionResultState>()
        assertEquals(listOf(Action.TiltLeft, Action.TiltRight, Action.TiltStraight), audits.map { it.action })
        // Five events in all: three audits, the full-width image at index 3, and the aggregated
        // result last.
        val result = events.last() as AggregatedResult
        assertEquals(audits, result.actionResults)
        assertTrue(result.isPassed)
        assertEquals(WIDTH, (events[3] as Bitmap).width)
        assertEquals(5, events.size)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun withoutAFaceNothingProgressesAndTheTimeoutEndsInCancelled() {
        // A 2 s action timeout, so idleFor reaches it quickly.
        start(grey(), Configuration(actionTimeout = 2_000))
        assertEquals(string(R.string.MJCS_action_liveness_front), text(R.id.mjcs_liveness_status))

        click(R.id.mjcs_liveness_proceed)
        settle()
        feed()
        // With no block, nothing is reported and the prompt stays visible.
        assertTrue(events.isEmpty())
        assertEquals(View.VISIBLE, view<TextView>(R.id.mjcs_liveness_status).visibility)

        // The 2 s deadline passes on the looper clock and opens the timeout dialog.
        idleFor(2_000)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(string(R.string.MJCS_progress_timeout_title), dialog.findViewById<TextView>(R.id.mjcs_progress_title)!!.text)
        // The negative button ends the session with code 6, the same code as the cancel button.
        dialog.findViewById<View>(R.id.mjcs_progress_negative)!!.performClick()
        assertEquals(listOf(6), events.map { (it as ScannerError).code })
    }

    @Test
    fun cancelButtonEndsTheSessionWithCancelledOnce() {
        start(face(LEFT))
        click(R.id.mjcs_liveness_proceed)
        settle()

        // A second click must not report a second cancel, and later frames plus a whole default
        // timeout must add no event and no dialog.
        click(R.id.mjcs_liveness_cancel)
        click(R.id.mjcs_liveness_cancel)
        feed()
        idleFor(Configuration().actionTimeout)
        assertEquals(listOf(6), events.map { (it as ScannerError).code })
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun cameraWithoutImageEndsWithCameraFailedBeforeTheIntro() {
        // With no picture the failure arrives during start, as code 5, and proceed stays disabled.
        start(null)
        assertEquals(listOf(5), events.map { (it as ScannerError).code })
        assertFalse(view<View>(R.id.mjcs_liveness_proceed).isEnabled)
    }

    @Test
    fun eachActionHasItsOwnTimeoutAndRetryStartsOverFromTheIntro() {
        start(face(LEFT), Configuration(actionTimeout = 2_000))
        click(R.id.mjcs_liveness_proceed)
        settle()
        // One feed passes the left tilt and shows the right prompt, whose own 2 s timer starts
        // there.
        feed()
        assertEquals(string(R.string.MJCS_action_liveness_right), text(R.id.mjcs_liveness_action))
        idleFor(1_750) // past the first action's deadline (it was shown ~500 ms earlier): its timer went with it
        assertNull(ShadowDialog.getLatestDialog())
        // Now 1750 + 300 = 2050 ms after the right prompt, its own deadline has passed.
        idleFor(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // The positive button closes the dialog and returns to the intro: the action text is
        // cleared, proceed is shown, and the next run starts again from the left tilt, giving a
        // second TiltLeft audit.
        dialog.findViewById<View>(R.id.mjcs_progress_positive)!!.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("", text(R.id.mjcs_liveness_action))
        assertTrue(view<View>(R.id.mjcs_liveness_proceed).isShown)
        click(R.id.mjcs_liveness_proceed)
        settle()
        assertEquals(string(R.string.MJCS_action_liveness_left), text(R.id.mjcs_liveness_action))
        feed()
        assertEquals(listOf(Action.TiltLeft, Action.TiltLeft), events.map { (it as ActionResultState).action })
    }

    @Test
    fun removedScreenEndsQuietly() {
        start(face(LEFT), Configuration(actionTimeout = 2_000))
        click(R.id.mjcs_liveness_proceed)
        settle()
        // Once removed mid-session, the fragment reports nothing and opens no dialog, even after
        // frames and the full 2 s.
        controller.get().supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        feed()
        idleFor(2_000)
        assertTrue(events.isEmpty())
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Rotation keeps the session's listener; a screen restored after the process ended closes. */
    @Test
    fun recreatedScreenKeepsItsListenerOrClosesWhenRestoredWithoutIt() {
        start(face(CENTRE))
        // The fragment is looked up again because the old reference belongs to the destroyed
        // activity.
        controller.recreate()
        fragment = controller.get().supportFragmentManager.fragments.single() as OfflineLivenessFragment
        feed(300)
        feed()
        assertEquals(string(R.string.MJCS_action_liveness_calibrate_proceed), text(R.id.mjcs_liveness_status))
        click(R.id.mjcs_liveness_cancel)
        assertEquals(listOf(6), events.map { (it as ScannerError).code })

        // A new activity restored from this Bundle rebuilds the fragment without the listener
        // passed to its constructor; the fragment then closes, leaving the manager empty.
        val state = Bundle().also { controller.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(FragmentActivity::class.java).setup(state)
        settle()
        assertTrue(restored.get().supportFragmentManager.fragments.isEmpty())
        restored.pause().stop().destroy()
    }

    /** Adds the screen to an activity as a host app does, with the camera seeing [image]. */
    private fun start(image: Bitmap?, configuration: Configuration = Configuration()) {
        CameraFragment.sourceImage = image
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // MJCS.configuration is filled with default options before the fragment is added.
        MJCS.configuration = MJCSConfigOptions.loadDefaultOptions(controller.get())
        fragment = OfflineLivenessFragment(listener, configuration)
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Two feeds, 300 ms and then 800 ms, let the camera start and the intro settle before the
        // test's first check.
        feed(300)
        feed()
    }

    /** The user moves: the camera (paused and resumed) sees [image] from now on. */
    private fun see(image: Bitmap) {
        controller.pause()
        CameraFragment.sourceImage = image
        controller.resume()
    }

    /** Lets the camera deliver frames for [millis] of real time, then runs what they posted. */
    private fun feed(millis: Long = 800) {
        // Real sleep, because frames come from threads the looper does not control.
        Thread.sleep(millis)
        settle()
    }

    /** Runs what is due on the main thread; pose count animations run to their end. */
    private fun settle() = shadowOf(getMainLooper()).idle()

    /**
     * Advances looper time without waiting in real time, so timeouts are reached at once.
     */
    private fun idleFor(millis: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun click(id: Int) = view<View>(id).performClick()

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById<T>(id)!!

    private fun string(id: Int) = controller.get().getString(id)

    /**
     * Uniform grey with no block.
     */
    private fun grey() = Bitmap.createBitmap(IntArray(WIDTH * HEIGHT) { GREY }, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)

    /** A 16 x 16 face centred at x = [centreX] on grey. */
    private fun face(centreX: Int): Bitmap {
        // Pixel i sits at column i % WIDTH and row i / WIDTH; the block covers columns centreX - 8
        // to centreX + 7 and rows 22 to 37, for example columns 32 to 47 for CENTRE.
        val pixels = IntArray(WIDTH * HEIGHT) { i ->
            if (i % WIDTH in centreX - 8 until centreX + 8 && i / WIDTH in 22 until 38) SKIN else GREY
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        const val WIDTH = 80
        const val HEIGHT = 60
        /**
         * With centres at 12 and 68 the 16 px block spans columns 4 to 19 and 60 to 75, both
         * inside the 80 px width; 40 is the middle.
         */
        const val LEFT = 12
        const val CENTRE = 40
        const val RIGHT = 68
        const val GREY = 0xff808080.toInt()
        const val SKIN = 0xffe0ac8c.toInt()
    }
}
