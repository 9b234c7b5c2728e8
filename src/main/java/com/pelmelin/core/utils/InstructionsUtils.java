package com.pelmelin.core.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.interfaces.AnimationTopic;

/**
 * Whether a topic's instruction animation is still shown: it is, while instructions are enabled
 * and the user has not yet completed the step for that document type.
 */
public class InstructionsUtils {

    public static boolean shouldShowInstructions(Context context, Configuration configuration, AnimationTopic topic, InternalDocumentType internalDocumentType) {
        // A null context or configuration means no instructions, so callers need not check for
        // null.
        if (context == null || configuration == null || !configuration.isShowInstructionsEnabled()) {
            return false;
        }
        // A missing key reads as false, so a type never completed still shows its instructions.
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(topic.getPreferencesKey(internalDocumentType), false);
    }

    public static void storeUserUnderstoodInstructions(Context context, AnimationTopic topic, InternalDocumentType internalDocumentType) {
        if (context == null) {
            return;
        }
        // apply() updates the in-memory preferences at once and writes them to disk later, so a
        // read right after sees true.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(topic.getPreferencesKey(internalDocumentType), true)
                .apply();
    }
}
