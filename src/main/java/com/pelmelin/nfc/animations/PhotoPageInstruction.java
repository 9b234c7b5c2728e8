/*
 * Animates a passport opening to its photo page and a phone's antenna being brought onto it. The
 * passport opens, both touch points blink, the phone flips, and both objects move so their touch
 * points meet at the canvas centre. The phone then shows the sound icon, and on back-antenna
 * phones also a progress bar and a checkmark. Objects are created in updateWithData, the steps
 * chain on the inherited instruction set, and start sets the photo-page tip.
 */
package com.pelmelin.nfc.animations;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatableOpenablePassport;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.R;

import nl.galtatia.nfclocation.DeviceNFCLocation;

public class PhotoPageInstruction extends NfcInstructionView {

    public PhotoPageInstruction(Context context) {
        super(context);
    }

    private PhoneAnimation createPhone(DeviceNFCLocation deviceNFCLocation) {
        PhoneAnimation phone = new PhoneAnimation(getContext());
        phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        phone.setContentScaleFactor(.8f);
        // Front-antenna phones stay unflipped, and every other location starts with the phone
        // turned around.
        if (deviceNFCLocation != DeviceNFCLocation.FRONT_TOP_LEFT)
            phone.setFlipped();
        // The phone's touch point is set from the reported antenna location.
        phone.setNFCLocation(deviceNFCLocation);
        addAnimatableObject(phone);

        return phone;
    }

    private AnimatableOpenablePassport createPassport() {
        // Uses the base passport class with its own open animation and sets no touch point
        // location.
        AnimatableOpenablePassport passport = new AnimatableOpenablePassport(getContext());
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);
        passport.setContentScaleFactor(.8f);
        addAnimatableObject(passport);

        return passport;
    }

    @Override
    public void updateWithData(NFCAnimationViewData viewData) {
        DeviceNFCLocation deviceNFCLocation = viewData.getDeviceNFCLocation();
        AnimatableOpenablePassport passport = createPassport();
        PhoneAnimation phone = createPhone(deviceNFCLocation);

        AnimatorSet openAnimator = new AnimatorSet();
        openAnimator.play(passport.open().setDuration(3000));

        AnimatorSet blinkAnimator = new AnimatorSet();
        blinkAnimator.playTogether(phone.blinkTouchPoint(),
                passport.blinkTouchPoint());

        AnimatorSet flipAnimator = new AnimatorSet();
        flipAnimator.play(phone.flipHorizontal(false).setDuration(3000));

        // Placed in the sequence with no children, so it animates nothing.
        AnimatorSet fadeInAnimator = new AnimatorSet();

        AnimatorSet moveToCenterAnimator = new AnimatorSet();
        moveToCenterAnimator.playTogether(phone.moveWithTouchPointToCanvasCenter(0),
                passport.moveWithTouchPointToCanvasCenter(0));

        // For a FRONT_TOP_LEFT antenna the stage is the sound icon for 1 s and then a 3 s hold.
        // Other locations add the 3 s bar, a 300 ms pause, and the 3000 ms checkmark step.
        AnimatorSet secondStage = new AnimatorSet();
        if (deviceNFCLocation == DeviceNFCLocation.FRONT_TOP_LEFT) {
            secondStage.playSequentially(phone.animateSoundIn().setDuration(1000),
                    ValueAnimator.ofInt(1).setDuration(3000));
        } else {
            secondStage.playSequentially(phone.animateSoundIn().setDuration(1000),
                    phone.animateProgressIn().setDuration(3000),
                    ValueAnimator.ofInt(1).setDuration(300),
                    phone.animateCheckmarkIn().setDuration(3000));
        }

        // The total is 1000 + 3000 + 1000 + 3000 + 3000 + the second stage + 1 ms. That comes to
        // 15001 ms for a front antenna and 18301 ms otherwise.
        instruction.playSequentially(ValueAnimator.ofInt(1).setDuration(1000),
                openAnimator,
                blinkAnimator.setDuration(1000),
                fadeInAnimator,
                flipAnimator,
                moveToCenterAnimator.setDuration(3000),
                secondStage,
                ValueAnimator.ofInt(1).setDuration(1));
    }

    @Override
    public void start() {
        super.start();
        this.setBottomTip(R.string.readid_carousel_passport_photo_page);
    }

}
