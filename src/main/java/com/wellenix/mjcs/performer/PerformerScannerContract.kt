package com.wellenix.mjcs.performer

import com.wellenix.ides.Document

/** A frame processor ([Performer]) and the scanner it reports to ([Scanner]). */
interface PerformerScannerContract {

    interface Performer {
        /** Returns true when no more frames are wanted. */
        fun onFrameReady(frame: Frame, width: Int, height: Int): Boolean
        /**
         * Stops the processing in progress; frames may be offered again afterwards.
         */
        fun cancel()
    }

    interface Scanner {
        fun onPerformingFinished(result: Document)
        /**
         * Reports a processing failure; the message may be null.
         */
        fun onError(message: String?)
    }
}
