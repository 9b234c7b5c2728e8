/*
 * Base for the NFC instruction views. Each subclass builds its animation from
 * NFCAnimationViewData, and the view starts invisible. showInstruction and hideInstruction start
 * or stop the animation only when visibility actually changes, so repeated calls do not restart
 * it.
 */
package com.pelmelin.nfc.animations;

import android.content.Context;
import android.view.View;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;

public abstract class NfcInstructionView extends InstructionView {

    public NfcInstructionView(Context context) {
        super(context);
    }

    public abstract void updateWithData(NFCAnimationViewData viewData);

    public void showInstruction() {
        if (getVisibility() == View.VISIBLE)
            return;
        start();
        setVisibility(View.VISIBLE);
    }

    public void hideInstruction() {
        if (getVisibility() == View.INVISIBLE)
            return;
        stop();
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setVisibility(View.INVISIBLE);
    }
}
