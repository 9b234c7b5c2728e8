/*
 * Configures an animated object as a phone: after the base setup it gets phone front and back
 * drawables and an initial image width fraction of 0.25.
 */
package com.pelmelin.core.animations;

import android.content.Context;

import com.pelmelin.core.R;

/**
 * A phone; its touch point marks the NFC antenna.
 */
public class AnimatablePhone extends AnimatableObject {

    public AnimatablePhone(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setInitialFrontImageResource(R.drawable.readid_svg_phone_front);
        setInitialBackImageResource(R.drawable.readid_svg_phone_back);
        setInitialImageWidthPercentage(0.25f);
    }
}
