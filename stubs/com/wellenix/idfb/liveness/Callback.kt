// Stand-in for the liveness ML engine's listener (see Liveness.kt).
package com.wellenix.idfb.liveness

import android.graphics.Bitmap
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult

interface Callback {
    /** The engine is loaded; called on a worker thread. */
    fun onInitialized()

    /** After every frame, on the caller's thread: whether a face was found in it. */
    fun onFaceDetected(isFound: Boolean)

    /** The current action was performed; on the caller's thread. */
    fun onActionCompleted(result: ActionResultState)

    /** Answer to [Liveness.finishAsync], on a worker thread; [image] is the most frontal face frame. */
    fun onResult(result: AggregatedResult, image: Bitmap?)
}
