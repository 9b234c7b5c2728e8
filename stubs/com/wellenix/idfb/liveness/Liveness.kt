// Stand-in for the liveness ML engine (face tracking and pose models). No models: it works on the
// NV21 frames it is given with these rules.
// - Face: chroma samples (every 2nd of each row and column) with Cr 133..173 and Cb 77..127 are
//   skin; at least MIN_SKIN of the samples makes a face, centred on the skin samples' centroid,
//   given as offsets x, y from the frame centre in fractions of its size (-0.5..0.5).
// - Pose: TiltStraight when |x| and |y| are both at most OFFSET, otherwise the tilt of the larger
//   offset (x < 0 TiltLeft, x > 0 TiltRight, y < 0 TiltUp, y > 0 TiltDown). NoAction is any face.
//   Smile and Frown are never recognised (no expression model), so they are never completed.
// - An action is completed once its pose is seen in HOLD_FRAMES frames in a row; it is Failed if
//   any frame since the action began had no face, Passed otherwise.
// - The session image is the face frame whose centre was nearest the frame centre.
package com.wellenix.idfb.liveness

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import kotlin.concurrent.thread
import kotlin.math.abs

@Suppress("UNUSED_PARAMETER")
object Liveness {

    private const val MIN_SKIN = 0.02f
    private const val OFFSET = 0.15f
    private const val HOLD_FRAMES = 3

    private class Face(val x: Float, val y: Float)

    @Volatile
    private var callback: Callback? = null
    private var actions = emptyList<Action>()
    private val results = mutableListOf<ActionResultState>()
    private var startTime = 0L
    private var heldFrames = 0
    private var isFaceLost = false
    private var bestFrame: ByteArray? = null
    private var bestWidth = 0
    private var bestHeight = 0
    private var bestOffset = Float.MAX_VALUE

    /** The action the user is asked for; null before [start] and after the last one. */
    val currentAction: Action?
        @Synchronized get() = actions.getOrNull(results.size)

    /** Loads the engine (ending any session) and reports through [Callback.onInitialized]. */
    fun initAsync(context: Context, callback: Callback) {
        stop()
        this.callback = callback
        thread { callback.onInitialized() }
    }

    /** Starts a session asking for [Configuration.actions] in order. */
    @Synchronized
    fun start(configuration: Configuration) {
        actions = configuration.actions
        results.clear()
        startTime = SystemClock.elapsedRealtime()
        heldFrames = 0
        isFaceLost = false
        bestFrame = null
        bestOffset = Float.MAX_VALUE
    }

    /** Ends the session: [currentAction] becomes null and frames only report faces. */
    @Synchronized
    fun stop() {
        actions = emptyList()
        results.clear()
    }

    @Synchronized
    fun processFrame(frame: ByteArray, width: Int, height: Int) {
        val face = findFace(frame, width, height)
        callback?.onFaceDetected(face != null)
        val action = currentAction ?: return
        if (face == null) {
            isFaceLost = true
            heldFrames = 0
            return
        }
        val offset = abs(face.x) + abs(face.y)
        if (offset < bestOffset) {
            bestOffset = offset
            bestFrame = frame.copyOf()
            bestWidth = width
            bestHeight = height
        }
        heldFrames = if (action == Action.NoAction || action == poseOf(face)) heldFrames + 1 else 0
        if (heldFrames < HOLD_FRAMES) return
        val result = ActionResultState(
            action,
            if (isFaceLost) ActionResult.Failed else ActionResult.Passed,
            (SystemClock.elapsedRealtime() - startTime).toInt(),
            toBitmap(frame, width, height)
        )
        results += result
        heldFrames = 0
        isFaceLost = false
        callback?.onActionCompleted(result)
    }

    /** Aggregates the session's results on a worker thread and reports them through onResult. */
    fun finishAsync() {
        thread {
            val (result, image) = synchronized(this) {
                AggregatedResult(results.toList(), results.all { it.resultEvent == ActionResult.Passed }) to
                    bestFrame?.let { toBitmap(it, bestWidth, bestHeight) }
            }
            callback?.onResult(result, image)
        }
    }

    private fun findFace(frame: ByteArray, width: Int, height: Int): Face? {
        var samples = 0
        var skin = 0
        var sumX = 0L
        var sumY = 0L
        for (row in 0 until height / 2 step 2) {
            for (column in 0 until width / 2 step 2) {
                val i = width * height + row * width + column * 2
                val cr = frame[i].toInt() and 0xff
                val cb = frame[i + 1].toInt() and 0xff
                samples++
                if (cr in 133..173 && cb in 77..127) {
                    skin++
                    sumX += column
                    sumY += row
                }
            }
        }
        if (skin == 0 || skin < samples * MIN_SKIN) return null
        return Face(sumX.toFloat() / skin / (width / 2) - 0.5f, sumY.toFloat() / skin / (height / 2) - 0.5f)
    }

    private fun poseOf(face: Face): Action = when {
        abs(face.x) <= OFFSET && abs(face.y) <= OFFSET -> Action.TiltStraight
        abs(face.x) >= abs(face.y) -> if (face.x < 0) Action.TiltLeft else Action.TiltRight
        else -> if (face.y < 0) Action.TiltUp else Action.TiltDown
    }

    private fun toBitmap(frame: ByteArray, width: Int, height: Int): Bitmap {
        val argb = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = frame[y * width + x].toInt() and 0xff
                val uv = width * height + y / 2 * width + (x and 1.inv())
                val cr = (frame[uv].toInt() and 0xff) - 128
                val cb = (frame[uv + 1].toInt() and 0xff) - 128
                val r = (luma + 1.402 * cr).toInt().coerceIn(0, 255)
                val g = (luma - 0.344 * cb - 0.714 * cr).toInt().coerceIn(0, 255)
                val b = (luma + 1.772 * cb).toInt().coerceIn(0, 255)
                argb[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }
}
