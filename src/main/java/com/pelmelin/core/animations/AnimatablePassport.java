/*
 * Sets up a passport as an animated document: the base document setup runs first, then front and
 * back passport drawables become its initial images.
 */
package com.pelmelin.core.animations;

import android.content.Context;

import com.pelmelin.core.R;

/**
 * A passport, front and back.
 */
public class AnimatablePassport extends AnimatableDocument {

    public AnimatablePassport(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setInitialFrontImageResource(R.drawable.readid_svg_passport_front);
        setInitialBackImageResource(R.drawable.readid_svg_passport_back);
    }
}
