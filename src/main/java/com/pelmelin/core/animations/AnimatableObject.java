package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;

import com.pelmelin.core.R;

/**
 * An image on the instruction canvas (it fills the canvas), with an optional back image shown
 * when flipped and a touch point on it. Sizes and positions are fractions of the canvas; the
 * content (images and touch point) is placed by the canvas alignment plus the initial
 * translation, and the animators move, flip and blink it from there. Setters take effect at the
 * next layout or {@link #reset()}, which puts everything back in its start state.
 */
public class AnimatableObject extends FrameLayout {

    public enum CanvasAlignment {
        CENTER,
        TOP_LEFT,
        BOTTOM_RIGHT
    }

    protected RelativeLayout contentView;
    protected ImageView frontImage;
    protected ImageView backImage;
    protected ImageView touchPoint;

    protected int mainImageWidth;
    protected int mainImageHeight;
    protected int touchPointWidth;
    private int laidOutImageWidth;

    private CanvasAlignment canvasAlignment = CanvasAlignment.CENTER;
    private float contentScaleFactor = 1f;
    private float touchPointScaleFactor = 1f;
    private float imageWidthPercentage = 0.4f;
    private float touchPointWidthPercentage = 0.2f;
    private float translationXPercentage;
    private float translationYPercentage;
    private float touchPointOffsetX;
    private float touchPointOffsetY;
    @DrawableRes
    private int frontImageResource;
    @DrawableRes
    private int backImageResource;
    @DrawableRes
    private int touchPointImageResource = R.drawable.readid_touch_point_oval_green;

    public AnimatableObject(Context context) {
        super(context);
        // init and reset are overridable and run here, before a subclass's own field initializers
        // are applied.
        init(context);
        reset();
    }

    /**
     * Builds the views. Subclasses extend it (calling super first) and set their images here.
     */
    protected void init(Context context) {
        setClipChildren(false);
        contentView = new RelativeLayout(context);
        contentView.setClipChildren(false);
        // A large camera distance limits the perspective distortion while the content turns around
        // its vertical axis.
        contentView.setCameraDistance(20000f);
        // Size 0 until onMeasure sets the image size.
        addView(contentView, new LayoutParams(0, 0));

        // All images share one LayoutParams instance, so sizing the front image sizes them all.
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The back image is added before the front one; the elevations set in reset decide which
        // one is drawn on top.
        backImage = createImage(context, imageLayoutParams);
        frontImage = createImage(context, imageLayoutParams);

        RelativeLayout.LayoutParams touchPointLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        touchPointLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Its own LayoutParams so it can be sized apart from the images. Centred, so its
        // translation is an offset from the image centre.
        touchPoint = createImage(context, touchPointLayoutParams);
    }

    private ImageView createImage(Context context, RelativeLayout.LayoutParams layoutParams) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setLayoutParams(layoutParams);
        contentView.addView(image);
        return image;
    }

    // region Configuration

    public void setCanvasAlignment(CanvasAlignment canvasAlignment) {
        // Must not be null: onLayout switches on it.
        this.canvasAlignment = canvasAlignment;
        requestLayout();
    }

    public void setContentScaleFactor(float contentScaleFactor) {
        this.contentScaleFactor = contentScaleFactor;
        requestLayout();
    }

    /**
     * 0 hides the touch point.
     */
    public void setTouchPointScaleFactor(float touchPointScaleFactor) {
        this.touchPointScaleFactor = touchPointScaleFactor;
        requestLayout();
    }

    /**
     * Offsets are fractions of half the image size from its centre, so 1 is the right or bottom
     * edge. For example, 0.5 on a 400 px wide image is 100 px right of centre.
     */
    public void setTouchPointLocation(float offsetXPercentage, float offsetYPercentage) {
        this.touchPointOffsetX = offsetXPercentage;
        this.touchPointOffsetY = offsetYPercentage;
        requestLayout();
    }

    public void setTouchPointLocation(TouchPointLocation touchPointLocation) {
        setTouchPointLocation(touchPointLocation.getOffsetXPercentage(), touchPointLocation.getOffsetYPercentage());
    }

    public void setInitialFrontImageResource(@DrawableRes int resource) {
        frontImageResource = resource;
        setImage(frontImage, resource);
        requestLayout();
    }

    /**
     * 0 means no back image.
     */
    public void setInitialBackImageResource(@DrawableRes int resource) {
        backImageResource = resource;
        // No new layout is requested: the size only follows the front image.
        setImage(backImage, resource);
    }

    public void setInitialTouchPointImageResource(@DrawableRes int resource) {
        touchPointImageResource = resource;
        setImage(touchPoint, resource);
    }

    /**
     * Width of the image as a fraction of the canvas width.
     */
    public void setInitialImageWidthPercentage(float percentage) {
        imageWidthPercentage = percentage;
        requestLayout();
    }

    /**
     * Width of the touch point as a fraction of the image width; 0 hides it.
     */
    public void setInitialTouchPointWidthPercentage(float percentage) {
        touchPointWidthPercentage = percentage;
        requestLayout();
    }

    public void setInitialTranslationXPercentage(float percentage) {
        translationXPercentage = percentage;
        requestLayout();
    }

    public void setInitialTranslationYPercentage(float percentage) {
        translationYPercentage = percentage;
        requestLayout();
    }

    protected static void setImage(ImageView image, @DrawableRes int resource) {
        // Resource 0 stands for no image.
        if (resource == 0) {
            image.setImageDrawable(null);
        } else {
            image.setImageResource(resource);
        }
    }

    // endregion Configuration

    // region Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int canvasWidth = MeasureSpec.getSize(widthMeasureSpec);
        int canvasHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The image keeps the aspect ratio of the front drawable and fits the canvas height.
        Drawable drawable = frontImage.getDrawable();
        float aspect = drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                ? (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() : 1f;
        // For example, a 1000x600 canvas, 0.4 width and a 300x200 drawable give 400x267. On a 300
        // px high canvas the height is capped to 300 and the width becomes 450.
        float width = canvasWidth * imageWidthPercentage * contentScaleFactor;
        float height = width * aspect;
        // A height of 0 (unbounded) skips the cap.
        if (canvasHeight > 0 && height > canvasHeight * contentScaleFactor) {
            height = canvasHeight * contentScaleFactor;
            width = height / aspect;
        }
        mainImageWidth = Math.round(width);
        mainImageHeight = Math.round(height);
        // For example, 400 px image width with 0.2 and scale 1 gives an 80 px square touch point.
        touchPointWidth = Math.round(mainImageWidth * touchPointWidthPercentage * touchPointScaleFactor);

        // The shared LayoutParams are edited in place before super.onMeasure, so the children are
        // measured with the new sizes in this same pass; the back image follows the front through
        // the shared instance.
        contentView.getLayoutParams().width = mainImageWidth;
        contentView.getLayoutParams().height = mainImageHeight;
        frontImage.getLayoutParams().width = mainImageWidth;
        frontImage.getLayoutParams().height = mainImageHeight;
        touchPoint.getLayoutParams().width = touchPointWidth;
        touchPoint.getLayoutParams().height = touchPointWidth;
        touchPoint.setTranslationX(touchPointOffsetX * mainImageWidth / 2f);
        touchPoint.setTranslationY(touchPointOffsetY * mainImageHeight / 2f);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout so this placement overrides the FrameLayout's default one.
        int canvasWidth = right - left;
        int canvasHeight = bottom - top;
        int x;
        int y;
        switch (canvasAlignment) {
            case TOP_LEFT:
                x = 0;
                y = 0;
                break;
            case BOTTOM_RIGHT:
                x = canvasWidth - mainImageWidth;
                y = canvasHeight - mainImageHeight;
                break;
            default:
                // For example, a 1000 px canvas and a 400 px image give x = 300.
                x = (canvasWidth - mainImageWidth) / 2;
                y = (canvasHeight - mainImageHeight) / 2;
                break;
        }
        // Translations are canvas fractions: 0.1 on a 1000 px canvas moves 100 px.
        x += Math.round(translationXPercentage * canvasWidth);
        y += Math.round(translationYPercentage * canvasHeight);
        contentView.layout(x, y, x + mainImageWidth, y + mainImageHeight);

        // Subclasses size their own views from the image size after onMeasure; when that size
        // changed, a second pass applies those sizes.
        if (laidOutImageWidth != mainImageWidth) {
            laidOutImageWidth = mainImageWidth;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * Puts the views back in their start state. Subclasses extend it (calling super first).
     */
    protected void reset() {
        contentView.setTranslationX(0);
        contentView.setTranslationY(0);
        contentView.setRotationY(0);
        setImage(frontImage, frontImageResource);
        setImage(backImage, backImageResource);
        setImage(touchPoint, touchPointImageResource);
        // The back image lies under the front one; flipping swaps them (see flipHorizontal).
        backImage.setElevation(0);
        frontImage.setElevation(1);
        // Stays above both images for every elevation the flip gives them.
        touchPoint.setElevation(10);
        touchPoint.setAlpha(1f);
        touchPoint.setRotationY(0);
    }

    // endregion Layout

    // region Animators

    /**
     * Touch point position on the canvas, taking a mirrored (flipped) content into account.
     */
    private float touchPointCanvasX() {
        // Between 90° and 270° the content is mirrored, so the touch point offset points the other
        // way on screen.
        float mirror = Math.cos(Math.toRadians(contentView.getRotationY())) < 0 ? -1f : 1f;
        return contentView.getLeft() + contentView.getTranslationX() + contentView.getWidth() / 2f + mirror * touchPoint.getTranslationX();
    }

    private float touchPointCanvasY() {
        // rotationY never mirrors vertically, so no sign change is needed here.
        return contentView.getTop() + contentView.getTranslationY() + contentView.getHeight() / 2f + touchPoint.getTranslationY();
    }

    private interface Distance {
        /**
         * Distance to move, computed when the move starts.
         */
        float[] get();
    }

    private Animator move(final Distance distance) {
        final float[] from = new float[2];
        final float[] by = new float[2];
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Start values are read when the animator starts, not when it is built, so moves
                // chained in a set continue from where the previous one ended.
                from[0] = contentView.getTranslationX();
                from[1] = contentView.getTranslationY();
                float[] distanceXY = distance.get();
                by[0] = distanceXY[0];
                by[1] = distanceXY[1];
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                contentView.setTranslationX(from[0] + by[0] * fraction);
                contentView.setTranslationY(from[1] + by[1] * fraction);
            }
        });
        return animator;
    }

    /**
     * Moves by a fraction of the canvas width.
     */
    public Animator moveHorizontal(final float percentage) {
        return move(new Distance() {
            @Override
            public float[] get() {
                // The canvas width is read at start, after layout.
                return new float[]{percentage * getWidth(), 0f};
            }
        });
    }

    /**
     * Moves by a fraction of the canvas height.
     */
    public Animator moveVertical(final float percentage) {
        return move(new Distance() {
            @Override
            public float[] get() {
                return new float[]{0f, percentage * getHeight()};
            }
        });
    }

    /**
     * Moves so that the touch point ends at the canvas centre, shifted by a fraction of the canvas
     * width.
     */
    public Animator moveWithTouchPointToCanvasCenter(final float offsetXPercentage) {
        return move(new Distance() {
            @Override
            public float[] get() {
                // For example, on a 1000x600 canvas with the touch point at (300, 200) and offset
                // 0, the move is (200, 100).
                return new float[]{getWidth() * (0.5f + offsetXPercentage) - touchPointCanvasX(), getHeight() / 2f - touchPointCanvasY()};
            }
        });
    }

    /**
     * Moves the touch point halfway to the other object's touch point; with the other object
     * doing the same at the same time, they meet.
     */
    public Animator moveWithTouchPointHalfwayTo(final AnimatableObject other) {
        return moveWithTouchPointTowards(other, 0.5f);
    }

    /**
     * Moves the touch point onto the other object's touch point.
     */
    public AnimatorSet moveWithTouchPointTo(final AnimatableObject other) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(moveWithTouchPointTowards(other, 1f));
        return animatorSet;
    }

    private Animator moveWithTouchPointTowards(final AnimatableObject other, final float part) {
        return move(new Distance() {
            @Override
            public float[] get() {
                // Both touch points are read at start; part 0.5 covers half the gap and 1 all of
                // it.
                return new float[]{(other.touchPointCanvasX() - touchPointCanvasX()) * part, (other.touchPointCanvasY() - touchPointCanvasY()) * part};
            }
        });
    }

    /**
     * Turns the content around its vertical axis to show its back (true) or its front (false);
     * half way the back and front images swap places.
     */
    public Animator flipHorizontal(final boolean showBack) {
        // Only the end value is given, so the flip starts from the current rotation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, ROTATION_Y, showBack ? 180f : 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Past 90° the front drops to -1, under the back image's 0.
                boolean backVisible = Math.cos(Math.toRadians(contentView.getRotationY())) < 0;
                frontImage.setElevation(backVisible ? -1 : 1);
            }
        });
        return animator;
    }

    public Animator blinkTouchPoint() {
        // Two blinks, ending visible.
        return ObjectAnimator.ofFloat(touchPoint, ALPHA, 1f, 0f, 1f, 0f, 1f);
    }

    /**
     * Shows another front image for the animator's duration (the start image returns at reset).
     */
    public Animator replaceFrontImageResource(@DrawableRes final int resource) {
        return replaceImage(frontImage, resource);
    }

    protected static Animator replaceImage(final ImageView image, @DrawableRes final int resource) {
        // A single-value animator that only serves to swap the image at its start time within a
        // set; the image stays after the animator ends.
        ValueAnimator animator = ValueAnimator.ofInt(1);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setImage(image, resource);
            }
        });
        return animator;
    }

    // endregion Animators
}
