/*
 * Turns an animated object into a plain image by setting its initial touch point width to zero
 * once the base setup has run.
 */
package com.pelmelin.core.animations;

import android.content.Context;

/**
 * A plain image without a touch point.
 */
public class AnimatableSimpleObject extends AnimatableObject {

    public AnimatableSimpleObject(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setInitialTouchPointWidthPercentage(0f);
    }
}
