/*
 * Shows a document sliding vertically past a stationary phone and back, with a tip to slide up and
 * down. updateWithData picks the document artwork, the phone's horizontal shift and scale, and the
 * slide distance from the document type and chip location. It then registers the document and the
 * phone and queues the two slides on the inherited instruction animator. Unlike the create helpers
 * in the other animations, these helpers do not register their objects; updateWithData does that.
 */
package com.pelmelin.nfc.animations;

import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableSimpleObject;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.R;

import nl.galtatia.nfclocation.DocNFCLocation;

public class SlideDocumentAnimation extends NfcInstructionView {

    public SlideDocumentAnimation(Context context) {
        super(context);
    }

    /**
     * Vertical side-view card at 21% width, lifted by 0.28; the driver's license below uses the
     * same numbers.
     */
    private AnimatableSimpleObject createIdCardObject(Context context) {
        AnimatableSimpleObject idCard = new AnimatableSimpleObject(context);

        idCard.setInitialFrontImageResource(R.drawable.readid_svg_id_card_front_vertical_sideview);
        idCard.setInitialImageWidthPercentage(0.21f);
        idCard.setInitialTranslationYPercentage(-0.28f);

        return idCard;
    }

    private AnimatableSimpleObject createDriversLicenseObject(Context context) {
        AnimatableSimpleObject driversLicense = new AnimatableSimpleObject(context);

        driversLicense.setInitialFrontImageResource(R.drawable.readid_svg_drivers_license_front_vertical_sideview);
        driversLicense.setInitialImageWidthPercentage(0.21f);
        driversLicense.setInitialTranslationYPercentage(-0.28f);

        return driversLicense;
    }

    /**
     * Open-page passports are 28% wide and lifted 0.1; closed ones are 20% wide and lifted 0.18.
     * Both branches build the same object type.
     */
    private AnimatableSimpleObject createPassportObject(Context context, DocNFCLocation docNFCLocation) {

        AnimatableSimpleObject passport;
        if (docNFCLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
            passport = new AnimatableSimpleObject(context);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_vertical_sideview_open);
            passport.setInitialImageWidthPercentage(0.28f);
            passport.setInitialTranslationYPercentage(-0.1f);
        } else {
            passport = new AnimatableSimpleObject(context);
            passport.setInitialFrontImageResource(R.drawable.readid_svg_passport_front_vertical_sideview);
            passport.setInitialImageWidthPercentage(0.2f);
            passport.setInitialTranslationYPercentage(-0.18f);
        }

        return passport;
    }

    /**
     * Phone at 20% width; its shift and scale are set later by updateWithData.
     */
    private AnimatableSimpleObject createPhoneObject(Context context) {
        AnimatableSimpleObject phone = new AnimatableSimpleObject(context);

        phone.setInitialFrontImageResource(R.drawable.readid_svg_phone_front_vertical_sideview);
        phone.setInitialImageWidthPercentage(0.2f);

        return phone;
    }

    @Override
    public void updateWithData(NFCAnimationViewData viewData) {
        Context context = getContext();

        AnimatableSimpleObject phone = createPhoneObject(context);
        AnimatableSimpleObject doc;

        // Declared final and assigned exactly once in every branch, so each document type must set
        // a slide distance.
        final float translationY;

        // ID cards and licenses use phone shift 0.02, scale 1.0 and slide 0.46. Open-page
        // passports use 0.09, 0.75 and 0.28, and other passports use 0.01, 1.0 and 0.38.
        switch (viewData.getInternalDocumentType()) {
            case ID_CARD:
                doc = createIdCardObject(context);

                phone.setInitialTranslationXPercentage(0.02f);
                phone.setContentScaleFactor(1.0f);
                translationY = 0.46f;
                break;
            case DRIVERS_LICENSE:
                doc = createDriversLicenseObject(context);

                phone.setInitialTranslationXPercentage(0.02f);
                phone.setContentScaleFactor(1.0f);
                translationY = 0.46f;
                break;
            default:
                DocNFCLocation docNfcLocation = viewData.getDocNFCLocation();

                doc = createPassportObject(context, docNfcLocation);
                if (docNfcLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE) {
                    phone.setInitialTranslationXPercentage(0.09f);
                    phone.setContentScaleFactor(0.75f);
                    translationY = 0.28f;
                } else {
                    phone.setInitialTranslationXPercentage(0.01f);
                    phone.setContentScaleFactor(1.0f);
                    translationY = 0.38f;
                }
        }

        // The document is added before the phone, and both are added only after the switch has
        // configured them.
        addAnimatableObject(doc);
        addAnimatableObject(phone);

        // The second slide uses the negated distance, for example 0.46 and then -0.46 for an ID
        // card. With the 100 ms lead-in and the 1 ms tail, the whole sequence lasts 14101 ms.
        instruction.playSequentially(
                ValueAnimator.ofInt(1).setDuration(100),
                doc.moveVertical(translationY).setDuration(7000),
                doc.moveVertical(-translationY).setDuration(7000),
                ValueAnimator.ofInt(1).setDuration(1)
        );
    }

    @Override
    public void start() {
        super.start();
        setBottomTip(R.string.readid_carousel_general_slide_up_down);
    }
}
