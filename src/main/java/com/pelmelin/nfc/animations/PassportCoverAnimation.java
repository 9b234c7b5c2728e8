/*
 * Shows a passport having its cover removed, using a closed passport and an openable one, both
 * centred and scaled to 80%; the openable one starts 0.32 to the left. updateWithData opens the
 * openable passport, then closes it while the two move apart by 0.2 in opposite directions,
 * padding this with one-second pauses. Listeners set the closed passport's elevation to 0 when the
 * instruction starts and to 1 once opening ends. start() shows the remove-covers tip.
 */
package com.pelmelin.nfc.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.R;

public class PassportCoverAnimation extends NfcInstructionView {

    public PassportCoverAnimation(Context context) {
        super(context);
    }

    /**
     * Closed passport with default artwork, 80% content scale and a touch point scale of zero.
     */
    private AnimatablePassport createPassport() {

        AnimatablePassport passport = new AnimatablePassport(getContext());

        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER);
        passport.setContentScaleFactor(0.8f);
        passport.setTouchPointScaleFactor(0.0f);

        addAnimatableObject(passport);

        return passport;
    }

    /**
     * Openable passport with separate artwork for the front cover, the inner page, the back cover
     * and the back, starting 0.32 to the left.
     */
    private AnimatableOpenablePassport createOpenablePassport() {

        final AnimatableOpenablePassport openablePassport = new AnimatableOpenablePassport(getContext());

        openablePassport.setCanvasAlignment(AnimatableObject.CanvasAlignment.CENTER);
        openablePassport.setInitialFrontImageResource(R.drawable.readid_svg_passport_cover);
        openablePassport.setInitialPageImageResource(R.drawable.readid_svg_passport_cover_innerpage);
        openablePassport.setInitialBackCoverImageResource(R.drawable.readid_svg_passport_front);
        openablePassport.setInitialBackImageResource(R.drawable.readid_svg_passport_cover);
        openablePassport.setInitialTranslationXPercentage(-0.32f);
        openablePassport.setContentScaleFactor(0.8f);
        openablePassport.setTouchPointScaleFactor(0.0f);

        addAnimatableObject(openablePassport);

        return openablePassport;
    }

    @Override
    public void updateWithData(NFCAnimationViewData viewData) {

        final AnimatablePassport closedPassport = createPassport();
        final AnimatableOpenablePassport openablePassport = createOpenablePassport();

        final Animator animatorOpen = openablePassport.open();

        animatorOpen.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Swaps the back cover to the inner-page artwork as soon as opening ends. This
                // animator is started on its own and is not part of the instruction sequence.
                openablePassport.replaceBackCoverImageResource(R.drawable.readid_svg_passport_cover_innerpage).start();
                // Raises the closed passport from the elevation 0 it was given when the
                // instruction started.
                closedPassport.setElevation(1.0f);
            }
        });

        // Closing and the two opposite 0.2 moves run at the same time under one 3 s duration.
        final AnimatorSet animatorDecoverToNfc = new AnimatorSet();

        animatorDecoverToNfc.playTogether(
                openablePassport.close(),
                openablePassport.moveHorizontal(-0.2f),
                closedPassport.moveHorizontal(0.2f)
        );

        // Set initial z position correct
        instruction.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Resets the elevation on each instruction start, so a run begins at 0 even after
                // the open listener raised it to 1 in an earlier run.
                closedPassport.setElevation(0.0f);
            }
        });

        // A 1 s pause, a 3 s open, a 3 s close-and-separate and a 1 s pause give 8 s in total.
        instruction.playSequentially(
                ValueAnimator.ofInt(1).setDuration(1000),
                animatorOpen.setDuration(3000),
                animatorDecoverToNfc.setDuration(3000),
                ValueAnimator.ofInt(1).setDuration(1000)
        );
    }

    @Override
    public void start() {
        super.start();

        setBottomTip(R.string.readid_carousel_general_remove_document_covers);
    }
}
