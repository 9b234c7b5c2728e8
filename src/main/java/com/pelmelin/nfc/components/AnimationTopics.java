/*
 * Supplies the NFC flow's animation settings through one shared instance: a touch-to-read
 * instruction view, a preferences key per document type, and the NfcReadFragment class as the next
 * page, with zero image and text ids and no back page.
 */
package com.pelmelin.nfc.components;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.interfaces.AnimationTopic;
import com.pelmelin.nfc.animations.TouchToReadAnimation;
import com.pelmelin.nfc.fragments.NfcReadFragment;

import java.io.Serializable;

/**
 * Class implemented {@link AnimationTopic} interface to give access to methods and variables
 */
public class AnimationTopics implements AnimationTopic, Serializable {

    /**
     * Built lazily by nfcTopic and then shared by every caller.
     */
    private static AnimationTopic instance = null;

    private AnimationTopics() {

    }

    /**
     * Synchronized on the class so that two threads calling at once cannot both see null and build
     * separate instances.
     */
    public static synchronized AnimationTopic nfcTopic() {
        if (instance == null) {
            instance = new AnimationTopics();
        }
        return instance;
    }

    @Override
    public int getImageId(InternalDocumentType internalDocumentType) {
        return 0;
    }

    @Override
    public int getTextId(InternalDocumentType internalDocumentType) {
        return 0;
    }

    @Override
    public InstructionView getInstructionView(Context context) {
        return new TouchToReadAnimation(context);
    }

    @Override
    public String getPreferencesKey(InternalDocumentType internalDocumentType) {
        // Appends the type's string form, so each document type gets its own key.
        return "preferences_nfc_key_" + internalDocumentType;
    }

    @Override
    public Class<? extends Fragment> goToPage() {
        return NfcReadFragment.class;
    }

    @Override
    public Class<? extends Fragment> goBackToPage() {
        return null;
    }

}
