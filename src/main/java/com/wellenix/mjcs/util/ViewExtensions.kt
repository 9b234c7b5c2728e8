package com.wellenix.mjcs.util

import android.app.Activity
import android.app.ProgressDialog
import androidx.fragment.app.Fragment
import com.wellenix.cameracontroller.CameraFragment

/** True while the activity can still show windows. */
fun Activity.isSafeToShow(): Boolean = !isFinishing && !isDestroyed

/** True while the fragment is added to an activity that can still show windows. */
fun Fragment.isSafeToShow(): Boolean = isAdded && activity?.isSafeToShow() == true

/**
 * ProgressDialog is deprecated; a null dialog counts as not visible.
 */
@Suppress("DEPRECATION")
fun isProgressDialogVisible(dialog: ProgressDialog?): Boolean = dialog?.isShowing == true

/**
 * Wires the camera's help button: opening help runs [onHelp] when frames are being processed,
 * closing it runs [onHide].
 */
fun CameraFragment.setHelpListener(isFrameProcessing: Boolean, onHelp: () -> Unit, onHide: () -> Unit) {
    // Closing always runs onHide; opening runs onHelp only while frames are processed.
    setInfoStateListener { isOpen ->
        if (!isOpen) onHide() else if (isFrameProcessing) onHelp()
    }
}
