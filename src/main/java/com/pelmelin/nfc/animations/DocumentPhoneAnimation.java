/*
 * Builds a side-view instruction in which a phone moves until its touch point meets a document's
 * touch point, then swaps the phone artwork to a reading image and then a checked image.
 * updateWithData picks the document from the view data's document type (ID card, driver's license,
 * or passport for any other type), creates the phone with a touch point derived from the device
 * NFC location, and queues a timed sequence on the inherited instruction animator. It also stores
 * a "keep" tip that start() shows; when the phone reaches the document, the tip switches to a
 * keep-still message. updateWithData has to run before start() for the stored tip to appear.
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
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.animations.AnimatablePhone;
import com.pelmelin.core.animations.TouchPointLocation;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.R;

import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;

public class DocumentPhoneAnimation extends NfcInstructionView {

    /**
     * String resource chosen by the last updateWithData call; while it is still zero, start() sets
     * no bottom tip of its own.
     */
    private int keepTipResource = 0;

    public DocumentPhoneAnimation(Context context) {
        super(context);
    }

    /**
     * Side-view card with no back image, 35% of the canvas width, shifted 7% horizontally, with a
     * zero-width touch point at offset (0, -0.2); it is registered with the view before being
     * returned.
     */
    private AnimatableDocument createIdCard(Context context) {

        AnimatableIdCard idCard = new AnimatableIdCard(context);

        idCard.setInitialFrontImageResource(R.drawable.readid_svg_id_card_front_sideview);
        idCard.setInitialBackImageResource(0);
        idCard.setInitialImageWidthPercentage(0.35f);
        idCard.setInitialTranslationXPercentage(0.07f);
        idCard.setInitialTouchPointWidthPercentage(0.0f);
        idCard.setTouchPointLocation(0.0f, -0.2f);

        addAnimatableObject(idCard);

        return idCard;
    }

    /**
     * Uses exactly the sizes, shift and touch point of createIdCard and differs only in the
     * artwork.
     */
    private AnimatableDocument createDriversLicense(Context context) {

        AnimatableDriversLicense driversLicense = new AnimatableDriversLicense(context);

        driversLicense.setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front_sideview);
        driversLicense.setInitialBackImageResource(0);
        driversLicense.setInitialImageWidthPercentage(0.35f);
        driversLicense.setInitialTranslationXPercentage(0.07f);
        driversLicense.setInitialTouchPointWidthPercentage(0.0f);
        driversLicense.setTouchPointLocation(0.0f, -0.2f);

        addAnimatableObject(driversLicense);

        return driversLicense;
    }

    /**
     * Open-page passports (PASSPORT_INNER_BACK_MIDDLE) use open artwork at 50% width with the
     * touch point at (0, 0.65). All other locations use closed artwork at 60% width with the touch
     * point at y -0.2; x is -0.3 for PASSPORT_FRONT_LOW and 0 otherwise.
     */
    private AnimatableDocument createPassport(Context context, final NFCAnimationViewData viewData) {

        DocNFCLocation docLocation = viewData.getDocNFCLocation();
        DeviceNFCLocation deviceLocation = viewData.getDeviceNFCLocation();

        final AnimatablePassport passport = new AnimatablePassport(context);

        if (docLocation ==  DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            passport.setInitialImageWidthPercentage(0.5f);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_sideview_open);
            passport.setTouchPointLocation(0.0f, 0.65f);
        } else {
            passport.setInitialImageWidthPercentage(0.6f);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_sideview);
            final float initialTouchPointOffsetX = (docLocation == DocNFCLocation.PASSPORT_FRONT_LOW ? -0.3f : 0.0f);
            passport.setTouchPointLocation(initialTouchPointOffsetX, -0.20f);
        }
        passport.setInitialBackImageResource(0);
        passport.setInitialTouchPointWidthPercentage(0.0f);
        // Default shift, overridden below for one combination of chip and device location.
        passport.setInitialTranslationXPercentage(0.07f);

        // A front-low chip paired with a device antenna on the top or above-middle rows of the
        // back starts the passport at 0.17 instead of 0.07. Every other device location keeps
        // 0.07.
        if (docLocation == DocNFCLocation.PASSPORT_FRONT_LOW) {
            switch (deviceLocation) {
                case BACK_TOP_LEFT:
                case BACK_TOP_MIDDLE:
                case BACK_TOP_RIGHT:
                case BACK_ABOVE_MIDDLE_LEFT:
                case BACK_ABOVE_MIDDLE:
                case BACK_ABOVE_MIDDLE_RIGHT:
                    passport.setInitialTranslationXPercentage(0.17f);
                    break;
                default:
                    break;
            }
        }

        addAnimatableObject(passport);

        return passport;
    }

    /**
     * Phone at 60% width, shifted (-0.07, -0.2), with touch point offsets looked up from
     * deviceLocation each time a getter is called. For example, BACK_TOP_RIGHT gives (0.85, -0.6),
     * and BACK_BOTTOM_MIDDLE gives (-0.4, -0.15) because it falls to the y default.
     */
    private AnimatablePhone createPhone(Context context, DeviceNFCLocation deviceLocation) {

        final AnimatablePhone phone = new AnimatablePhone(context);

        phone.setInitialFrontImageResource(R.drawable.readid_svg_phone_front_sideview);
        phone.setInitialImageWidthPercentage(0.6f);
        phone.setInitialTranslationXPercentage(-0.07f);
        phone.setInitialTranslationYPercentage(-0.2f);
        phone.setInitialTouchPointWidthPercentage(0.0f);
        phone.setTouchPointLocation(new TouchPointLocation() {
            @Override
            public float getOffsetXPercentage() {
                // The top rows grow from left to right (0.65, 0.75, 0.85), and so does the
                // above-middle row (0.4, 0.5, 0.6). Any location not listed, such as BACK_MIDDLE,
                // gives 0.
                switch (deviceLocation) {
                    case FRONT_TOP_LEFT:
                        return 0.85f;
                    case BACK_TOP_LEFT:
                        return 0.65f;
                    case BACK_TOP_MIDDLE:
                        return 0.75f;
                    case BACK_TOP_RIGHT:
                        return 0.85f;
                    case BACK_ABOVE_MIDDLE_LEFT:
                        return 0.4f;
                    case BACK_ABOVE_MIDDLE:
                        return 0.5f;
                    case BACK_ABOVE_MIDDLE_RIGHT:
                        return 0.6f;
                    case BACK_MIDDLE_LEFT:
                        return -0.1f;
                    case BACK_MIDDLE_RIGHT:
                        return 0.1f;
                    case BACK_BOTTOM_LEFT:
                    case BACK_BOTTOM_MIDDLE:
                    case BACK_BOTTOM_RIGHT:
                        return -0.4f;
                    default:
                        return 0.0f;
                }
            }

            @Override
            public float getOffsetYPercentage() {
                // Right-hand locations and FRONT_TOP_LEFT share -0.6, left-hand locations share
                // 0.5, and the middle column plus any unlisted location get -0.15.
                switch (deviceLocation) {
                    case FRONT_TOP_LEFT:
                    case BACK_BOTTOM_RIGHT:
                    case BACK_MIDDLE_RIGHT:
                    case BACK_ABOVE_MIDDLE_RIGHT:
                    case BACK_TOP_RIGHT:
                        return -0.6f;
                    case BACK_TOP_LEFT:
                    case BACK_ABOVE_MIDDLE_LEFT:
                    case BACK_MIDDLE_LEFT:
                    case BACK_BOTTOM_LEFT:
                        return 0.5f;
                    default:
                        return -0.15f;
                }
            }
        });

        addAnimatableObject(phone);

        return phone;
    }

    @Override
    public void start() {
        // The parent start runs first; the stored tip is applied after it.
        super.start();
        if (keepTipResource != 0){
            setBottomTip(keepTipResource);
        }
    }

    @Override
    public void updateWithData(NFCAnimationViewData viewData) {
        Context context = getContext();

        AnimatableDocument document;
        switch (viewData.getInternalDocumentType()){
            case ID_CARD:
                document = createIdCard(context);
                break;
            case DRIVERS_LICENSE:
                document = createDriversLicense(context);
                break;
            default:
                document = createPassport(context, viewData);
        }

        final AnimatablePhone phone = createPhone(context, viewData.getDeviceNFCLocation());

        // The phone is positioned relative to the document, so the document has to be created
        // before this call.
        final AnimatorSet animatorSetTouchPoint = phone.moveWithTouchPointTo(document);

        // Once the phone touches the document, ask the user to keep still
        animatorSetTouchPoint.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setBottomTip(R.string.readid_carousel_general_keep_still);
            }
        });

        // ValueAnimator.ofInt(1) serves as a timed pause. The sequence runs a 100 ms pause, a 2 s
        // move, a 0.5 s pause, 3 s on the read image, 2 s on the check image and a 1 ms tail, 7601
        // ms in total.
        instruction.playSequentially(
                ValueAnimator.ofInt(1).setDuration(100),
                animatorSetTouchPoint.setDuration(2000),
                ValueAnimator.ofInt(1).setDuration(500),
                phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_read).setDuration(3000),
                phone.replaceFrontImageResource(R.drawable.readid_svg_phone_front_sideview_check).setDuration(2000),
                ValueAnimator.ofInt(1).setDuration(1)
        );

        // Mirrors the document switch above, so the tip always matches the artwork, with passport
        // as the fallback.
        switch (viewData.getInternalDocumentType()) {
            case ID_CARD:
                keepTipResource = R.string.readid_carousel_id_card_keep;
                break;
            case DRIVERS_LICENSE:
                keepTipResource = R.string.readid_carousel_drivers_license_keep;
                break;
            default:
                keepTipResource = R.string.readid_carousel_passport_keep;
        }
    }
}
