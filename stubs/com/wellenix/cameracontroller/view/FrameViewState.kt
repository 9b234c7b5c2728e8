// Stand-in for the camera controller product: state of the frame shown over the preview.
package com.wellenix.cameracontroller.view

enum class FrameViewState {
    DEFAULT,
    ERROR,
    SUCCESS
}
