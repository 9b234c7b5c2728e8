/*
 * Animates a phone and a document bringing their NFC touch points together, then plays sound,
 * progress and checkmark phases on the phone, changing the top tip from "touch to read" to "hold
 * together". playAnimation clears earlier objects and builds the document from the type and chip
 * location, using an opening passport for PASSPORT_INNER_BACK_MIDDLE. It builds the phone through
 * createPhoneAnimation, which may remap the device location, and chains show, blink, flip,
 * approach and read phases on the inherited instruction animator. The document is aligned top-left
 * and the phone bottom-right.
 */
package com.pelmelin.nfc.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableDocument;
import com.pelmelin.core.animations.AnimatableDriversLicense;
import com.pelmelin.core.animations.AnimatableIdCard;
import com.pelmelin.core.animations.AnimatableObject;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.R;

import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;

public class TouchToReadAnimation extends InstructionView {

    public TouchToReadAnimation(Context context) {
        super(context);
    }

    /**
     * The card keeps its default artwork; only its touch point is derived from the chip location.
     */
    private AnimatableDocument createIdCard(DocNFCLocation docNfcLocation) {

        final AnimatableIdCard idCard = new AnimatableIdCard(getContext());

        idCard.setTouchPointLocation(createTouchPointLocation(docNfcLocation));

        addAnimatableObject(idCard);

        return idCard;
    }

    private AnimatableDocument createDriversLicense(DocNFCLocation docNfcLocation) {

        AnimatableDriversLicense driversLicense = new AnimatableDriversLicense(getContext());

        driversLicense.setTouchPointLocation(createTouchPointLocation(docNfcLocation));

        addAnimatableObject(driversLicense);

        return driversLicense;
    }

    /**
     * Open-page chips get a PassportOpenAnimation at 0.8 scale, which playAnimation later opens;
     * all other passports use the plain passport.
     */
    private AnimatableDocument createPassport(DocNFCLocation docNfcLocation) {

        AnimatablePassport passport;

        if (docNfcLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            passport = new PassportOpenAnimation(getContext());
            passport.setContentScaleFactor(0.8f);
        } else {
            passport = new AnimatablePassport(getContext());
        }

        passport.setTouchPointLocation(createTouchPointLocation(docNfcLocation));

        addAnimatableObject(passport);

        return passport;
    }

    /**
     * The offsets are (2.0, 0) for PASSPORT_INNER_BACK_MIDDLE, (0, 0.4) for PASSPORT_FRONT_LOW and
     * (0, 0) for anything else, read from the captured location at each call.
     */
    private TouchPointLocation createTouchPointLocation(final DocNFCLocation docNfcLocation) {
        return new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                switch (docNfcLocation) {
                    case PASSPORT_INNER_BACK_MIDDLE:
                        return 2.0f;
                    default:
                        return 0.0f;
                }
            }

            @Override
            public float getOffsetYPercentage() {
                switch (docNfcLocation) {
                    case PASSPORT_FRONT_LOW:
                        return 0.4f;
                    default:
                        return 0.0f;
                }
            }
        };
    }

    @Override
    public void start() {
        super.start();

        setTopTip(R.string.readid_touch_to_read);
    }

    public void playAnimation(final NFCAnimationViewData viewData) {

        // Clearing first means repeated calls start from no objects, rather than adding a second
        // document and phone to earlier ones.
        clearAnimatableObjects();

        final DocNFCLocation docNfcLocation = viewData.getDocNFCLocation();
        final InternalDocumentType documentType = viewData.getInternalDocumentType();

        final AnimatableDocument document;
        switch (documentType) {
            case ID_CARD:
                document = createIdCard(docNfcLocation);
                break;
            case DRIVERS_LICENSE:
                document = createDriversLicense(docNfcLocation);
                break;
            default:
                document = createPassport(docNfcLocation);
        }

        document.setCanvasAlignment(AnimatableObject.CanvasAlignment.TOP_LEFT);

        final DeviceNFCLocation deviceNfcLocation = viewData.getDeviceNFCLocation();

        final PhoneAnimation phone = createPhoneAnimation(deviceNfcLocation, docNfcLocation);

        // The show and doc-flip sets stay empty unless a branch below fills them, so they add no
        // movement in those cases.
        final AnimatorSet animatorShowDevice = new AnimatorSet();
        final AnimatorSet animatorBlink = new AnimatorSet();

        animatorBlink.playTogether(
                phone.blinkTouchPoint(),
                document.blinkTouchPoint()
        );

        final AnimatorSet animatorFlipDoc = new AnimatorSet();
        final AnimatorSet animatorFlipPhone = new AnimatorSet();

        final AnimatorSet animatorTouchingViaPoint = new AnimatorSet();

        // A passport that opens moves both to the canvas centre instead (below).
        if (!(document instanceof PassportOpenAnimation)) {
            animatorTouchingViaPoint.playTogether(
                    phone.moveWithTouchPointHalfwayTo(document),
                    document.moveWithTouchPointHalfwayTo(phone)
            );
        }

        // The phone flips whenever its antenna is not FRONT_TOP_LEFT, or the passport opens.
        // Otherwise the phone is lowered to elevation -1 and only a passport flips instead. For
        // example, FRONT_TOP_LEFT with an ID card flips nothing.
        if (deviceNfcLocation != DeviceNFCLocation.FRONT_TOP_LEFT
            || docNfcLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {

            animatorFlipPhone.play(
                    phone.flipHorizontal(false)
                            .setDuration(3000)
            );
        } else {
            phone.setElevation(-1.0f);
            if (documentType == InternalDocumentType.PASSPORT) {
                animatorFlipDoc.play(document.flipHorizontal(true)
                        .setDuration(3000)
                );
            }
        }

        // If it's a passport that opens: animate like passport opens, then move doc and phone
        if (document instanceof PassportOpenAnimation) {
            // Opening takes the 3 s show slot, and both objects then meet at the canvas centre
            // instead of halfway.
            animatorShowDevice.play(((PassportOpenAnimation) document).open().setDuration(3000));

            animatorTouchingViaPoint.playTogether(
                    phone.moveWithTouchPointToCanvasCenter(0.0f),
                    document.moveWithTouchPointToCanvasCenter(0.0f)
            );
        }

        // The tip changes to "hold together" only when the sound-in phase finishes, after the
        // objects have met.
        final Animator animatorReadIn = phone.animateSoundIn();
        animatorReadIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTopTip(R.string.readid_hold_together);
            }
        });

        // The sequence is a 1 s pause, then opening (3 s, open-page passports only), a 1 s blink,
        // the flips (3 s each, when present), a 3 s approach, 1 s of sound, 3 s of progress, a 0.3
        // s pause, a 3 s checkmark and a 1 ms tail.
        instruction.playSequentially(
                ValueAnimator.ofInt(1).setDuration(1000),
                animatorShowDevice,
                animatorBlink.setDuration(1000),
                animatorFlipDoc,
                animatorFlipPhone,
                animatorTouchingViaPoint.setDuration(3000),
                animatorReadIn.setDuration(1000),
                phone.animateProgressIn()
                        .setDuration(3000),
                ValueAnimator.ofInt(1).setDuration(300),
                phone.animateCheckmarkIn()
                        .setDuration(3000),
                ValueAnimator.ofInt(1).setDuration(1)
        );
    }

    /**
     * Returns a phone aligned bottom-right, at 0.8 scale for open-page passports, flipped for any
     * back location, and registered with the view.
     */
    private PhoneAnimation createPhoneAnimation(final DeviceNFCLocation deviceNFCLocation, DocNFCLocation docNfcLocation) {
        DeviceNFCLocation adjustedDeviceLocation = deviceNFCLocation;

        // When the passport opens, show a front-located phone with a back location instead
        if (deviceNFCLocation == DeviceNFCLocation.FRONT_TOP_LEFT
            && docNfcLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            adjustedDeviceLocation = DeviceNFCLocation.BACK_TOP_RIGHT;
        }

        final PhoneAnimation phoneAnimation = new PhoneAnimation(getContext());

        phoneAnimation.setCanvasAlignment(AnimatableObject.CanvasAlignment.BOTTOM_RIGHT);
        if (docNfcLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            phoneAnimation.setContentScaleFactor(0.8f);
        }
        // This checks the adjusted location, so the remapped BACK_TOP_RIGHT case is flipped too.
        if (adjustedDeviceLocation != DeviceNFCLocation.FRONT_TOP_LEFT) {
            phoneAnimation.setFlipped();
        }
        phoneAnimation.setNFCLocation(adjustedDeviceLocation);

        addAnimatableObject(phoneAnimation);

        return phoneAnimation;
    }
}
