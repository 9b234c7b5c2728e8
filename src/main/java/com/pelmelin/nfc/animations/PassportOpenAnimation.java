/*
 * Passport variant with its own inner page and back cover images, whose opening turns the cover
 * and the first page together.
 */
package com.pelmelin.nfc.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.nfc.R;

public class PassportOpenAnimation extends AnimatableOpenablePassport {

    public PassportOpenAnimation(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setInitialPageImageResource(R.drawable.readid_svg_passport_front_inner);
        setInitialBackCoverImageResource(R.drawable.readid_svg_passport_back_barcode);
    }

    @Override
    public AnimatorSet open() {
        AnimatorSet openAnimator = new AnimatorSet();
        // Cover and page rotate in step from 0 to -180 degrees around Y. The cover's elevation
        // drops from 3 to 1 so it ends below the page, which stays at 2.
        openAnimator.playTogether(ObjectAnimator.ofFloat(frontImage, ROTATION_Y, 0, -180f),
                ObjectAnimator.ofFloat(frontImage, "elevation", 3, 1),
                ObjectAnimator.ofFloat(pageImage, ROTATION_Y, 0, -180f),
                ObjectAnimator.ofFloat(pageImage, "elevation", 2, 2));
        return openAnimator;
    }

    @Override
    protected void reset() {
        super.reset();
        // Acts only once the views exist. It restores the closed state: elevations 3 and 2, no
        // rotation, and the touch point pivoted at half its width on both axes.
        if (frontImage != null && pageImage != null && touchPoint != null) {
            frontImage.setElevation(3);
            pageImage.setElevation(2);

            touchPoint.setPivotX(touchPointWidth / 2f);
            touchPoint.setPivotY(touchPointWidth / 2f);

            frontImage.setRotationY(0);
            pageImage.setRotationY(0);
            touchPoint.setRotationY(0);
        }
    }
}
