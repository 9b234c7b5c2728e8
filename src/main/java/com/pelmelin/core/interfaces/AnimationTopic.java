package com.pelmelin.core.interfaces;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;

/**
 * One instruction topic (e.g. NFC): its animation, texts and the screens around it.
 */
public interface AnimationTopic {

    /**
     * Both ids depend on the document type, so one topic can show a different image and text for
     * each type.
     */
    int getImageId(InternalDocumentType internalDocumentType);

    int getTextId(InternalDocumentType internalDocumentType);

    InstructionView getInstructionView(Context context);

    /**
     * Preference key under which "the user understood these instructions" is stored.
     */
    String getPreferencesKey(InternalDocumentType internalDocumentType);

    /**
     * Returns classes, not instances; the screen is created from the class.
     */
    Class<? extends Fragment> goToPage();

    Class<? extends Fragment> goBackToPage();
}
