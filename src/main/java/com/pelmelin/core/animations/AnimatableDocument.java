package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;

/**
 * A document (passport, ID card, driving licence) whose touch point marks its chip.
 */
public abstract class AnimatableDocument extends AnimatableObject {

    public AnimatableDocument(Context context) {
        super(context);
    }

    /**
     * The animators are only built; the caller sets their duration and starts them.
     */
    public Animator fadeInTouchPoint() {
        return ObjectAnimator.ofFloat(touchPoint, ALPHA, 0f, 1f);
    }

    public Animator fadeOutTouchPoint() {
        return ObjectAnimator.ofFloat(touchPoint, ALPHA, 1f, 0f);
    }
}
