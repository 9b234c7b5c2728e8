/*
 * Draws an ID card on the instruction canvas by setting its front and back drawables in init,
 * which the AnimatableObject constructor runs before reset.
 */
package com.pelmelin.core.animations;

import android.content.Context;

import com.pelmelin.core.R;

/**
 * A ID card, front and back.
 */
public class AnimatableIdCard extends AnimatableDocument {

    public AnimatableIdCard(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setInitialFrontImageResource(R.drawable.readid_svg_id_card_front);
        setInitialBackImageResource(R.drawable.readid_svg_id_card_back);
    }
}
