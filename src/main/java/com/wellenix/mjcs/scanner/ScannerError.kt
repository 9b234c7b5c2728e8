package com.wellenix.mjcs.scanner

/** Why a scan ended without a result: 2 manual extraction failed, 3 processing failed, 5 camera failed, 6 cancelled, 21 no camera permission. */
data class ScannerError(val code: Int, val message: String)
