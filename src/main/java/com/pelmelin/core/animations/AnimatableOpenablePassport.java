/*
 * Draws a passport that opens on the instruction canvas. init adds a back cover and an inner page
 * under the cover, and reset stacks them by elevation. open and close turn the cover around its
 * right edge.
 */
package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.pelmelin.core.R;

/**
 * A passport that opens: the cover turns over its right edge, showing the page under it; the back
 * cover image lies at the bottom.
 */
public class AnimatableOpenablePassport extends AnimatablePassport {

    protected ImageView pageImage;
    protected ImageView backCoverImage;

    // No field initializers: init runs from the super constructor, before they would be applied.
    @DrawableRes
    private int pageImageResource;
    @DrawableRes
    private int backCoverImageResource;

    public AnimatableOpenablePassport(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        backCoverImage = new ImageView(context);
        backCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Sharing frontImage's LayoutParams lets the base onMeasure size this view together with
        // the front image.
        contentView.addView(backCoverImage, 0, frontImage.getLayoutParams());
        pageImage = new ImageView(context);
        pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
        contentView.addView(pageImage, 1, frontImage.getLayoutParams());
        setInitialPageImageResource(R.drawable.readid_svg_passport_front_inner);
        setInitialBackCoverImageResource(R.drawable.readid_svg_passport_photo_page);
    }

    public void setInitialPageImageResource(@DrawableRes int resource) {
        pageImageResource = resource;
        setImage(pageImage, resource);
    }

    public void setInitialBackCoverImageResource(@DrawableRes int resource) {
        backCoverImageResource = resource;
        setImage(backCoverImage, resource);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pivots are set after super.onMeasure, so they use the image size it just computed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cover and page turn over the right edge.
        frontImage.setPivotX(mainImageWidth);
        frontImage.setPivotY(mainImageHeight / 2f);
        pageImage.setPivotX(mainImageWidth);
        pageImage.setPivotY(mainImageHeight / 2f);
    }

    @Override
    protected void reset() {
        super.reset();
        setImage(pageImage, pageImageResource);
        setImage(backCoverImage, backCoverImageResource);
        backCoverImage.setElevation(1);
        pageImage.setElevation(2);
        // Elevation 3 replaces the 1 set by super.reset, which keeps the cover above the page (2)
        // and the back cover (1).
        frontImage.setElevation(3);
        frontImage.setRotationY(0);
        pageImage.setRotationY(0);
    }

    public AnimatorSet open() {
        AnimatorSet openAnimator = new AnimatorSet();
        // Lowering the cover from elevation 3 to 1 as it turns makes the page, at 2, draw above
        // it.
        openAnimator.playTogether(ObjectAnimator.ofFloat(frontImage, ROTATION_Y, 0, -180f),
                ObjectAnimator.ofFloat(frontImage, "elevation", 3, 1));
        return openAnimator;
    }

    public Animator close() {
        AnimatorSet closeAnimator = new AnimatorSet();
        // These animators have only end values, so they start from the current rotation and
        // elevation, wherever open or another animation left them.
        closeAnimator.playTogether(ObjectAnimator.ofFloat(frontImage, ROTATION_Y, 0f),
                ObjectAnimator.ofFloat(pageImage, ROTATION_Y, 0f),
                ObjectAnimator.ofFloat(frontImage, "elevation", 3));
        return closeAnimator;
    }

    public Animator replaceBackCoverImageResource(@DrawableRes int resource) {
        return replaceImage(backCoverImage, resource);
    }
}
