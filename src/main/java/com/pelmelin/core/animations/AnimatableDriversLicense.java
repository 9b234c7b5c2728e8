/*
 * Draws a driving licence on the instruction canvas by setting its front and back drawables in
 * init, which the AnimatableObject constructor runs before reset.
 */
package com.pelmelin.core.animations;

import android.content.Context;

import com.pelmelin.core.R;

/**
 * A driving licence, front and back.
 */
public class AnimatableDriversLicense extends AnimatableDocument {

    public AnimatableDriversLicense(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front);
        setInitialBackImageResource(R.drawable.readid_svg_drivers_license_back);
    }
}
