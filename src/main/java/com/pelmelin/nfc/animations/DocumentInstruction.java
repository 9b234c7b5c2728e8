/*
 * Shows where the chip is by blinking a touch point on a single ID card or passport drawing.
 * updateWithData picks the document from the data's type, adds it to the view, and queues a timed
 * fade sequence on the inherited instruction set. start then sets the bottom tip.
 */
package com.pelmelin.nfc.animations;

import android.animation.ValueAnimator;
import android.content.Context;

import com.pelmelin.core.animations.AnimatableDocument;
import com.pelmelin.core.animations.AnimatableIdCard;
import com.pelmelin.core.animations.AnimatablePassport;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.nfc.R;

public class DocumentInstruction extends NfcInstructionView {

    public DocumentInstruction(Context context) {
        super(context);
    }

    private AnimatablePassport createPassport(Context context) {
        AnimatablePassport passport = new AnimatablePassport(context);
        passport.setInitialTouchPointImageResource(R.drawable.readid_touch_point_oval_green);
        passport.setInitialTouchPointWidthPercentage(.2f);
        // The passport's touch point is green, 20% wide, and placed at offset (0, .7).
        passport.setTouchPointLocation(0, .7f);
        addAnimatableObject(passport);

        return passport;
    }

    private AnimatableIdCard createIdCard(Context context) {
        AnimatableIdCard idCard = new AnimatableIdCard(context);
        // The ID card's touch point is red, the same 20% width, and placed at offset (.31, -.5).
        idCard.setInitialTouchPointWidthPercentage(.2f);
        idCard.setInitialTouchPointImageResource(R.drawable.readid_touch_point_oval_red);
        idCard.setTouchPointLocation(.31f, -.5f);
        addAnimatableObject(idCard);

        return idCard;
    }

    @Override
    public void updateWithData(NFCAnimationViewData viewData) {
        AnimatableDocument document;
        // Any type other than ID_CARD, including the PASSPORT fallback, gets the passport.
        if (viewData.getInternalDocumentType() == InternalDocumentType.ID_CARD) {
            document = createIdCard(getContext());
        } else {
            document = createPassport(getContext());
        }

        // A 1 ms fade-out hides the point and a 1 s pause follows. Then nine 500 ms steps fade it
        // in three times with two fade-outs between, and it stays visible for 2 s. One pass lasts
        // 1 + 1000 + 4500 + 2000 = 7501 ms.
        instruction.playSequentially(document.fadeOutTouchPoint().setDuration(1),
                ValueAnimator.ofInt(1).setDuration(1000),
                document.fadeInTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                document.fadeOutTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                document.fadeInTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                document.fadeOutTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(500),
                document.fadeInTouchPoint().setDuration(500),
                ValueAnimator.ofInt(1).setDuration(2000));
    }

    @Override
    public void start() {
        super.start();
        this.setBottomTip(R.string.readid_carousel_general_check_symbol);
    }

}
