/*
 * Inflates the liveness layout into itself and keeps its views. setPoseCount animates the progress
 * bar toward the share of actions done; when the animation ends, the completion listener is
 * called, and reset cancels the animation without calling it. setError, hideError and focusOnFace
 * set isFaceInOutline, which goes to the progress listener on each animation step.
 */
package com.wellenix.mjcs.liveness

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.mjcs.R
import com.wellenix.mjcs.util.getStringValue

/**
 * Length in milliseconds of each progress bar animation.
 */
private const val PROGRESS_DURATION = 500L

/**
 * Liveness screen over the camera: an intro with the proceed button, the action to perform, the
 * face status, the pose count with its progress bar and a cancel button.
 */
class LivenessView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val intro: View
    private val actionText: TextView
    private val status: TextView
    private val poseCount: TextView
    private val progress: ProgressBar
    private val proceedButton: Button
    private val cancelButton: Button
    /**
     * Kept so that reset can cancel the latest animation and isFaceOutlineAnimating can ask
     * whether it runs.
     */
    private var progressAnimator: ValueAnimator? = null
    /**
     * Set by setError, hideError, focusOnFace and reset; only reported through the progress
     * listener.
     */
    private var isFaceInOutline = false
    private var progressListener: ((Float, Boolean) -> Unit)? = null
    private var progressCompletionListener: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        inflate(context, R.layout.mjcs_view_liveness, this)
        // Each !! makes construction fail if the layout lacks that view.
        intro = findViewById<View>(R.id.mjcs_liveness_intro)!!
        actionText = findViewById<TextView>(R.id.mjcs_liveness_action)!!
        status = findViewById<TextView>(R.id.mjcs_liveness_status)!!
        poseCount = findViewById<TextView>(R.id.mjcs_liveness_pose_count)!!
        progress = findViewById<ProgressBar>(R.id.mjcs_liveness_progress)!!
        proceedButton = findViewById<Button>(R.id.mjcs_liveness_proceed)!!
        cancelButton = findViewById<Button>(R.id.mjcs_liveness_cancel)!!
    }

    /** Called when a progress animation started by [setPoseCount] ends. */
    fun setProgressCompletionListener(listener: () -> Unit) {
        progressCompletionListener = listener
    }

    /**
     * Each call replaces the earlier click listener on the button.
     */
    fun setCancelClickedListener(listener: () -> Unit) = cancelButton.setOnClickListener { listener() }

    fun setProceedClickedListener(listener: () -> Unit) = proceedButton.setOnClickListener { listener() }

    /** Called on every progress animation step with the progress (0..1) and the face state. */
    fun setProgressListener(listener: (progress: Float, isFaceInOutline: Boolean) -> Unit) {
        progressListener = listener
    }

    fun hideLivenessIntroView() {
        intro.visibility = View.GONE
        // The status is hidden too, so no face prompt stays on screen during the actions.
        status.visibility = View.GONE
    }

    fun setLivenessAction(action: Action) {
        actionText.text = context.getStringValue(textOf(action))
    }

    fun setStartButtonEnabled(enabled: Boolean) {
        proceedButton.isEnabled = enabled
    }

    /** No face: asks the user to look at the camera. */
    fun setError() {
        isFaceInOutline = false
        showStatus(R.string.MJCS_action_liveness_front, R.color.mjcs_error)
    }

    fun hideError() {
        isFaceInOutline = true
        status.visibility = View.GONE
    }

    /** Face found before the start: invites the user to proceed. */
    fun focusOnFace() {
        isFaceInOutline = true
        showStatus(R.string.MJCS_action_liveness_calibrate_proceed, R.color.mjcs_success)
    }

    /** Shows count of limit actions done and animates the progress bar there. */
    fun setPoseCount(count: Int, limit: Int) {
        poseCount.text = "$count / $limit"
        // The target is count * max / limit in integer math, so limit must not be 0; with max 100,
        // 2 of 3 gives 66. The animation starts from the current progress, so the bar moves on
        // from where it stands.
        progressAnimator = ValueAnimator.ofInt(progress.progress, count * progress.max / limit).apply {
            duration = PROGRESS_DURATION
            addUpdateListener {
                progress.progress = it.animatedValue as Int
                // The fraction passed on is the current progress over max, e.g. 66 / 100 gives
                // 0.66.
                progressListener?.invoke(progress.progress.toFloat() / progress.max, isFaceInOutline)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Android also calls onAnimationEnd when an animation is cancelled.
                    progressCompletionListener?.invoke()
                }
            })
            start()
        }
    }

    fun isFaceOutlineAnimating() = progressAnimator?.isRunning == true

    /** Back to the intro: no action, no count, no progress. */
    fun reset() {
        // The listeners go first because cancel would otherwise end the animation through
        // onAnimationEnd and call the completion listener as if the count had finished.
        progressAnimator?.removeAllListeners()
        progressAnimator?.cancel()
        // Progress goes back to 0, so the next animation starts from an empty bar.
        progress.progress = 0
        poseCount.text = ""
        actionText.text = ""
        // The intro shows again; the status stays hidden until a face state is set.
        intro.visibility = View.VISIBLE
        status.visibility = View.GONE
        isFaceInOutline = false
    }

    private fun showStatus(@StringRes text: Int, @ColorRes background: Int) {
        status.text = context.getStringValue(text)
        status.setBackgroundColor(ContextCompat.getColor(context, background))
        status.visibility = View.VISIBLE
    }

    @StringRes
    private fun textOf(action: Action) = when (action) {
        // when is used as a value, so each Action needs a branch here.
        Action.Smile -> R.string.MJCS_action_liveness_smile
        Action.Frown -> R.string.MJCS_action_liveness_frown
        Action.TiltLeft -> R.string.MJCS_action_liveness_left
        Action.TiltRight -> R.string.MJCS_action_liveness_right
        Action.TiltUp -> R.string.MJCS_action_liveness_up
        Action.TiltDown -> R.string.MJCS_action_liveness_down
        // TiltStraight uses the same text as the prompt in setError.
        Action.TiltStraight -> R.string.MJCS_action_liveness_front
        Action.NoAction -> R.string.MJCS_action_liveness_none
    }
}
