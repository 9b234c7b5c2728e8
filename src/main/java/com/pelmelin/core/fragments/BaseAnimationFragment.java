package com.pelmelin.core.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelmelin.core.R;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.interfaces.AnimationTopic;

/**
 * A screen showing the instruction animation of its topic in the view with id flAnimation of its
 * layout. With autoStartEnabled false the animation only runs when started with force.
 */
public abstract class BaseAnimationFragment extends BaseFragment {

    protected boolean autoStartEnabled = true;

    private InstructionView instructionView;

    protected abstract AnimationTopic getAnimationTopic();

    protected InstructionView getInstructionView() {
        return instructionView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Layouts without a flAnimation ViewGroup get no animation. instructionView stays null,
        // and starting and stopping then do nothing.
        View container = view.findViewById(R.id.flAnimation);
        if (container instanceof ViewGroup) {
            instructionView = getAnimationTopic().getInstructionView(requireContext());
            ((ViewGroup) container).addView(instructionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onDestroyView() {
        // Stopped so no restart stays posted on the discarded view; cleared so a later start does
        // nothing until the view is made again.
        super.onDestroyView();
        if (instructionView != null) {
            instructionView.stop();
            instructionView = null;
        }
    }

    protected void startAnimation(boolean force) {
        // force starts the animation even when autoStartEnabled is false.
        if (instructionView != null && (force || autoStartEnabled)) {
            instructionView.start();
        }
    }

    /**
     * Stopping always puts the animated objects back in their start positions.
     */
    protected void stopAnimation(boolean resetPosition) {
        if (instructionView != null) {
            instructionView.stop();
        }
    }

    /**
     * The next screens get no arguments.
     */
    @Override
    public Bundle getNextFragmentArguments() {
        return new Bundle();
    }
}
