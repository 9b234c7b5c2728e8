package com.pelmelin.core.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.pelmelin.core.ReadIDData;

import java.util.ArrayList;
import java.util.List;

/**
 * An instruction: animated objects on a canvas, a tip above and a tip below. Subclasses add the
 * objects (drawn in the order added) and fill {@link #instruction}, which {@link #start()} plays
 * in a loop from the objects' start positions until {@link #stop()}.
 */
public abstract class InstructionView extends LinearLayout {

    /**
     * Wait in milliseconds between the end of one run and the next start.
     */
    private static final long LOOP_PAUSE_MILLIS = 500;

    protected AnimatorSet instruction;

    private final List<AnimatableObject> animatableObjects = new ArrayList<>();
    private FrameLayout canvas;
    private TextView topTip;
    private TextView bottomTip;
    private boolean running;

    /**
     * Posted after each run. It restarts only while still running, and start() calls stop() first,
     * so each loop begins from the start positions.
     */
    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            if (running) {
                start();
            }
        }
    };

    public InstructionView(Context context) {
        super(context);
        // init runs from the constructor, before a subclass's own field initializers, so an
        // overriding init must not rely on those fields.
        init(context);
    }

    protected void init(Context context) {
        setOrientation(VERTICAL);
        // Lets objects animate past the canvas into the tip area without being cut off.
        setClipChildren(false);
        int textColor = ReadIDData.getResourcesConfiguration().getTextColor(context);

        topTip = createTip(context, textColor);
        addView(topTip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        canvas = new FrameLayout(context);
        canvas.setClipChildren(false);
        // Height 0 with weight 1: the canvas takes all the height the two tips leave.
        addView(canvas, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        bottomTip = createTip(context, textColor);
        addView(bottomTip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // There is always a set, so start() can test it before any animator has been added.
        instruction = createInstruction();
    }

    private TextView createTip(Context context, int textColor) {
        TextView tip = new TextView(context);
        tip.setGravity(Gravity.CENTER);
        tip.setTextColor(textColor);
        // Two lines are always reserved, so a tip change does not resize the canvas.
        tip.setLines(2);
        return tip;
    }

    private AnimatorSet createInstruction() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also called after cancel; stop clears running first. The pause also keeps a
                // set that takes no time (animations switched off) from restarting at once.
                if (running) {
                    postDelayed(restart, LOOP_PAUSE_MILLIS);
                }
            }
        });
        return animatorSet;
    }

    protected void addAnimatableObject(AnimatableObject animatableObject) {
        // List order is also drawing order: later objects are drawn over earlier ones.
        animatableObjects.add(animatableObject);
        canvas.addView(animatableObject, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes all objects and starts a new, empty instruction.
     */
    protected void clearAnimatableObjects() {
        // Stopped first so that no restart stays posted for the set being replaced.
        stop();
        animatableObjects.clear();
        canvas.removeAllViews();
        // A fresh set with its own end listener; the old set's animators are not carried over.
        instruction = createInstruction();
    }

    /**
     * Clears the tips, puts the objects in their start positions and plays the instruction from
     * the start. Subclasses set their tips after calling this.
     */
    public void start() {
        stop();
        running = true;
        // An empty set is never started, so an instruction without animators never enters the
        // restart loop.
        if (!instruction.getChildAnimations().isEmpty()) {
            instruction.start();
        }
    }

    public void stop() {
        // Must stay before cancel(), which fires onAnimationEnd.
        running = false;
        removeCallbacks(restart);
        instruction.cancel();
        // 0 hides both tips but keeps their space.
        setTopTip(0);
        setBottomTip(0);
        for (AnimatableObject animatableObject : animatableObjects) {
            animatableObject.reset();
        }
    }

    protected void setTopTip(@StringRes int text) {
        setTip(topTip, text);
    }

    protected void setBottomTip(@StringRes int text) {
        setTip(bottomTip, text);
    }

    private void setTip(TextView tip, @StringRes int text) {
        // INVISIBLE rather than GONE, so the two reserved lines keep the canvas the same size.
        if (text == 0) {
            tip.setText(null);
            tip.setVisibility(View.INVISIBLE);
        } else {
            tip.setText(text);
            tip.setVisibility(View.VISIBLE);
        }
    }
}
