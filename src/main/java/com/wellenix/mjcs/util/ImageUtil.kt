/*
 * Converts raw NV21 camera frames to Bitmaps by compressing the full frame to an in-memory JPEG
 * and then decoding that JPEG, so the output carries lossy JPEG artifacts.
 */
package com.wellenix.mjcs.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

object ImageUtil {

    /**
     * A value for the quality argument, which YuvImage.compressToJpeg takes on a 0 to 100 scale.
     */
    const val DEFAULT_QUALITY = 90

    // Converts a yuv image (in NV21 format) to bitmap
    @Throws(IOException::class)
    fun nv21ByteArrayToBitmap(
        byteArray: ByteArray,
        width: Int,
        height: Int,
        quality: Int
    ): Bitmap {
        // NV21 holds width*height luma bytes plus half as many chroma bytes. A 640x480 frame
        // therefore needs 460800 bytes in byteArray.
        val yuvImage = YuvImage(byteArray, ImageFormat.NV21, width, height, null)
        val byteArrayOutputStream = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, width, height), quality, byteArrayOutputStream)
        val jpegArray = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return BitmapFactory.decodeStream(ByteArrayInputStream(jpegArray))
    }
}
