// Stand-in for the IDES recognition engine: one image quality check and the measure it was judged on.
package com.wellenix.ides;

public class ImageQualityCheck {

    private final ImageQualityCheckState state;
    private final double value;

    public ImageQualityCheck(ImageQualityCheckState state, double value) {
        this.state = state;
        this.value = value;
    }

    public ImageQualityCheckState getState() {
        return state;
    }

    @Override
    public String toString() {
        return state + "(" + value + ")";
    }
}
