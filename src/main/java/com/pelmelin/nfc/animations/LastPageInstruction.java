/*
 * Animates a passport opening to its last page and a phone being flipped and moved onto it until
 * both touch points meet at the canvas centre. updateWithData creates the passport and the phone,
 * adds both to the view, and builds the steps on the inherited instruction set. The ending depends
 * on where the device's antenna is. start sets the last-page tip.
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

public class LastPageInstruction extends NfcInstructionView {

    public LastPageInstruction(Context context) {
        super(context);
    }

    private PhoneAnimation createPhone(DeviceNFCLocation deviceNFCLocation) {
        PhoneAnimation phone = new PhoneAnimation(getContext());
        phone.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        phone.setContentScaleFactor(.8f);
        // Any location other than FRONT_TOP_LEFT marks the phone flipped, so PhoneAnimation.reset
        // turns its content 180 degrees around Y.
        if (deviceNFCLocation != DeviceNFCLocation.FRONT_TOP_LEFT)
            phone.setFlipped();
        phone.setNFCLocation(deviceNFCLocation);
        addAnimatableObject(phone);

        return phone;
    }

    private AnimatableOpenablePassport createPassport() {
        AnimatableOpenablePassport passport = new PassportOpenAnimation(getContext());
        passport.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);
        passport.setContentScaleFactor(.8f);
        passport.setTouchPointLocation(2, 0);
        addAnimatableObject(passport);

        return passport;
    }

    @Override
    public void updateWithData(NFCAnimationViewData viewData) {
        DeviceNFCLocation deviceNFCLocation = viewData.getDeviceNFCLocation();
        AnimatableOpenablePassport passport = createPassport();
        PhoneAnimation phone = createPhone(deviceNFCLocation);

        // Both touch points blink together. The move set then shifts both objects so their touch
        // points meet at the canvas centre.
        AnimatorSet blinkAnimator = new AnimatorSet();
        blinkAnimator.playTogether(phone.blinkTouchPoint(),
                passport.blinkTouchPoint());
        AnimatorSet moveToCenterAnimator = new AnimatorSet();
        moveToCenterAnimator.playTogether(phone.moveWithTouchPointToCanvasCenter(0),
                passport.moveWithTouchPointToCanvasCenter(0));

        AnimatorSet secondStage = new AnimatorSet();
        // A front-antenna phone only shows the sound icon and then holds for 3 s. Other phones
        // also run the 3 s progress bar, a 300 ms pause, and the 3000 ms checkmark step.
        if (deviceNFCLocation == DeviceNFCLocation.FRONT_TOP_LEFT) {
            secondStage.playSequentially(phone.animateSoundIn().setDuration(1000),
                    ValueAnimator.ofInt(1).setDuration(3000));
        } else {
            secondStage.playSequentially(phone.animateSoundIn().setDuration(1000),
                    phone.animateProgressIn().setDuration(3000),
                    ValueAnimator.ofInt(1).setDuration(300),
                    phone.animateCheckmarkIn().setDuration(3000));
        }

        // Each setDuration on a set overrides its children's durations. The total is 1000 + 3000 +
        // 1000 + 3000 + 3000 + the second stage + 1 ms, which gives 15001 ms for a front antenna
        // (stage of 4000 ms) and 18301 ms otherwise (stage of 7300 ms).
        instruction.playSequentially(ValueAnimator.ofInt(1).setDuration(1000),
                passport.open().setDuration(3000),
                blinkAnimator.setDuration(1000),
                phone.flipHorizontal(false).setDuration(3000),
                moveToCenterAnimator.setDuration(3000),
                secondStage,
                ValueAnimator.ofInt(1).setDuration(1));
    }

    @Override
    public void start() {
        super.start();
        this.setBottomTip(R.string.readid_carousel_passport_last_page);
    }

}
