package com.wellenix.mjcs.performer

import java.util.concurrent.Callable

/** Work on one camera frame, run by a performer on its worker thread. */
abstract class PerformerTask<T> : Callable<T> {

    /** NV21 bytes of the frame. */
    protected var mFrame: ByteArray = ByteArray(0)
    /**
     * Both stay 0 until setFrame is called.
     */
    protected var mWidth: Int = 0
    protected var mHeight: Int = 0

    /** The performer run this task belongs to. */
    var executorId: String = ""

    /**
     * Keeps the array itself, not a copy, so the caller must not refill it while the task runs.
     */
    fun setFrame(frame: ByteArray, width: Int, height: Int) {
        mFrame = frame
        mWidth = width
        mHeight = height
    }
}
