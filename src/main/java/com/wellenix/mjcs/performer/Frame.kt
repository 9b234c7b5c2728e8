package com.wellenix.mjcs.performer

import com.wellenix.mjcs.util.ScannerType

/** One NV21 camera frame and the kind of scan it was taken for. */
class Frame(val frame: ByteArray, val scannerType: ScannerType.Type)
