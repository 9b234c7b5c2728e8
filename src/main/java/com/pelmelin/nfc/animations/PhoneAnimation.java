/*
 * Adds a sound icon, a progress bar over a translucent overlay, and a checkmark to the phone
 * drawing, with animators that show each one. It also maps a DeviceNFCLocation to a touch point
 * offset. init adds the extra views to contentView, onMeasure sizes the bar from the main image,
 * and reset returns every extra view to its hidden start state, including the 180-degree Y turn
 * once setFlipped was called. The instruction views call setFlipped and setNFCLocation right after
 * construction and chain the animate methods into their sequences.
 */
package com.pelmelin.nfc.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.animations.AnimatablePhone;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.nfc.R;

import nl.galtatia.nfclocation.DeviceNFCLocation;

public class PhoneAnimation extends AnimatablePhone {

    protected ImageView soundImage;
    protected ImageView checkmarkImage;
    /**
     * Created in init and left null if contentView or frontImage was missing. The listeners and
     * reset check for that.
     */
    protected View overlayView;
    protected View progressView;

    /**
     * Set by setFlipped and read in reset.
     */
    private boolean flipped;

    public PhoneAnimation(Context context) {
        super(context);
    }

    public AnimatorSet animateCheckmarkIn() {
        // ofInt(0) only gives the set something to time. The listener shows the checkmark on a
        // running frame, and only reset hides it again.
        ValueAnimator checkmarkInAnimator = ValueAnimator.ofInt(0);
        checkmarkInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Skips update callbacks that arrive while the animator is not running.
                if (!animation.isRunning()) return;
                if (checkmarkImage != null) {
                    checkmarkImage.setVisibility(VISIBLE);
                }
            }
        });

        AnimatorSet checkmarkAnimator = new AnimatorSet();
        checkmarkAnimator.play(checkmarkInAnimator);
        return checkmarkAnimator;
    }

    public Animator animateProgressIn() {
        // The start value is a placeholder that onAnimationStart replaces. Scale 0 to 1 about the
        // default centre pivot, combined with translation from minus half the width to 0, keeps
        // the left edge fixed, so the bar fills from left to right.
        ObjectAnimator progressInAnimator = ObjectAnimator.ofFloat(progressView, TRANSLATION_X, 0);
        progressInAnimator.setStartDelay(1);
        AnimatorSet progressAnimatorSet = new AnimatorSet();
        // One linear interpolator for both children keeps scale and translation in step, so the
        // fill advances at a constant speed.
        progressAnimatorSet.setInterpolator(new LinearInterpolator());
        progressAnimatorSet.playTogether(ObjectAnimator.ofFloat(progressView, SCALE_X, 0, 1f),
                progressInAnimator);
        progressAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (progressView != null && overlayView != null) {
                    // The width is read when the set starts, not when it is built. For example, a
                    // 300 px bar translates from -150 to 0.
                    progressInAnimator.setFloatValues(progressView.getLayoutParams().width * -.5f, 0f);

                    progressView.setVisibility(VISIBLE);
                    overlayView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Bar and overlay are hidden on both end and cancel, so a stopped sequence leaves
                // neither on screen.
                if (progressView != null && overlayView != null) {
                    progressView.setVisibility(INVISIBLE);
                    overlayView.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (progressView != null && overlayView != null) {
                    progressView.setVisibility(INVISIBLE);
                    overlayView.setVisibility(INVISIBLE);
                }
            }
        });

        return progressAnimatorSet;
    }

    public Animator animateSoundIn() {
        AnimatorSet soundAnimator = new AnimatorSet();
        // A dummy one-value animator gives the set a duration. The icon is visible exactly while
        // the set runs.
        soundAnimator.play(ValueAnimator.ofInt(1));
        soundAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (soundImage != null) {
                    soundImage.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (soundImage != null) {
                    soundImage.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (soundImage != null) {
                    soundImage.setVisibility(INVISIBLE);
                }
            }
        });
        return soundAnimator;
    }

    public void setFlipped() {
        this.flipped = true;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The extra views are built only when the base init produced contentView and frontImage.
        if (contentView != null && frontImage != null) {
            setInitialFrontImageResource(R.drawable.readid_svg_phone_front);
            setInitialBackImageResource(R.drawable.readid_svg_phone_back);

            progressView = new View(context);
            RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressView.setLayoutParams(progressLayoutParams);
            contentView.addView(progressView);
            overlayView = new View(context);
            RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            overlayLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            overlayView.setLayoutParams(overlayLayoutParams);
            contentView.addView(overlayView);
            // Bar and overlay share the configured progress bar colour, and the overlay at 60%
            // alpha forms the track. reset puts the bar (elevation 2) above the overlay (elevation
            // 1).
            int progressBarColor = ReadIDData.getResourcesConfiguration().getProgressBarColor(context);
            progressView.setBackgroundColor(progressBarColor);
            overlayView.setBackgroundColor(progressBarColor);
            overlayView.setAlpha(.6f);

            soundImage = new ImageView(context);
            soundImage.setAdjustViewBounds(true);
            soundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The sound and checkmark images reuse frontImage's LayoutParams object, so they take
            // the phone image's size and position before reset scales them.
            soundImage.setLayoutParams(frontImage.getLayoutParams());
            soundImage.setImageResource(R.drawable.readid_svg_sound);
            contentView.addView(soundImage);

            checkmarkImage = new ImageView(context);
            checkmarkImage.setAdjustViewBounds(true);
            checkmarkImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            checkmarkImage.setLayoutParams(frontImage.getLayoutParams());
            checkmarkImage.setImageResource(R.drawable.readid_svg_checkmark);
            contentView.addView(checkmarkImage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (progressView != null && overlayView != null) {
            // The bar is 75% of the main image width and 2% of its height. For example, a 400×800
            // image gives a 300×16 bar, which reset doubles in height with scaleY 2.
            int progressViewWidth = (int) (mainImageWidth * .75f);
            int progressViewHeight = (int) (mainImageHeight * .02f);

            progressView.getLayoutParams().width = progressViewWidth;
            progressView.getLayoutParams().height = progressViewHeight;
            overlayView.getLayoutParams().width = progressViewWidth;
            overlayView.getLayoutParams().height = progressViewHeight;
        }
    }

    @Override
    protected void reset() {
        super.reset();
        // Does nothing beyond the base reset unless every extra view exists.
        if (contentView != null && frontImage != null && touchPoint != null && progressView != null && overlayView != null && soundImage != null && checkmarkImage != null) {
            progressView.setTranslationX(0);
            // The bar starts at zero width scale, and animateProgressIn grows it to scale 1.
            progressView.setScaleX(0);
            progressView.setScaleY(2);
            progressView.setVisibility(INVISIBLE);
            overlayView.setVisibility(INVISIBLE);
            overlayView.setScaleY(2);

            progressView.setElevation(2);
            overlayView.setElevation(1);

            soundImage.setVisibility(INVISIBLE);
            soundImage.setScaleX(.5f);
            soundImage.setScaleY(.5f);
            // The sound icon sits one main image width to the right, at the touch point's height
            // and half size.
            soundImage.setTranslationX(mainImageWidth);
            soundImage.setTranslationY(touchPoint.getTranslationY());

            checkmarkImage.setElevation(2);
            checkmarkImage.setVisibility(INVISIBLE);
            checkmarkImage.setScaleX(.35f);
            checkmarkImage.setScaleY(.35f);

            // A flipped phone turns its whole content 180 degrees around Y and lowers frontImage
            // to elevation -1, under the touch point at 1.
            if (flipped) {
                contentView.setRotationY(180);
                frontImage.setElevation(-1);
                touchPoint.setElevation(1);
            }
        }
    }

    public void setNFCLocation(final DeviceNFCLocation deviceNFCLocation) {
        setTouchPointLocation(new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                // X offset is .4 for back-left positions and -.4 for back-right positions and
                // FRONT_TOP_LEFT. Middle positions and any other value give 0. Switching on the
                // captured location throws NullPointerException if it was null.
                switch (deviceNFCLocation) {
                    case BACK_TOP_LEFT:
                    case BACK_ABOVE_MIDDLE_LEFT:
                    case BACK_MIDDLE_LEFT:
                    case BACK_BOTTOM_LEFT:
                        return .4f;
                    case BACK_TOP_RIGHT:
                    case BACK_ABOVE_MIDDLE_RIGHT:
                    case BACK_MIDDLE_RIGHT:
                    case BACK_BOTTOM_RIGHT:
                    case FRONT_TOP_LEFT:
                        return -.4f;
                    case BACK_TOP_MIDDLE:
                    case BACK_ABOVE_MIDDLE:
                    case BACK_BOTTOM_MIDDLE:
                    default:
                        return 0;
                }
            }

            @Override
            public float getOffsetYPercentage() {
                // Y offset by row: top -.86, above middle -.65, middle 0, bottom .6. Any value not
                // listed falls through to 0.
                switch (deviceNFCLocation) {
                    case FRONT_TOP_LEFT:
                    case BACK_TOP_LEFT:
                    case BACK_TOP_RIGHT:
                    case BACK_TOP_MIDDLE:
                        return -.86f;
                    case BACK_ABOVE_MIDDLE:
                    case BACK_ABOVE_MIDDLE_LEFT:
                    case BACK_ABOVE_MIDDLE_RIGHT:
                        return -.65f;
                    case BACK_MIDDLE_LEFT:
                    case BACK_MIDDLE_RIGHT:
                        return 0f;
                    case BACK_BOTTOM_LEFT:
                    case BACK_BOTTOM_RIGHT:
                    case BACK_BOTTOM_MIDDLE:
                        return .6f;
                }
                return 0;
            }
        });
    }

}
