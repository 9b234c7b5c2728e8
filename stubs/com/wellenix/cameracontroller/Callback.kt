// Stand-in for the camera controller product: what the camera reports to its host.
package com.wellenix.cameracontroller

import android.graphics.Bitmap

interface Callback {
    fun onCameraReady()
    fun onCaptureClicked()
    fun onStill(photo: Bitmap)
    fun onFrame(frame: ByteArray, width: Int?, height: Int?)
    fun onError(exception: Exception?)
    fun onCancel()
}
