/*
 * Supplies the screens' colours, colour state lists and primary button background by resolving
 * fixed readid_* resources through ContextCompat against the context passed in, so each value
 * follows that context's theme and configuration. The getters keep no state and may be called in
 * any order. Because the class and its methods are not final, a subclass can override single
 * getters and leave the rest resource-based.
 */
package com.pelmelin.core.configuration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.pelmelin.core.R;

/**
 * Colours and images of the screens, read from the readid_* resources (an app restyles the
 * screens by overriding those resources).
 */
public class ResourcesConfiguration {

    public int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.readid_background);
    }

    public int getHeaderColor(Context context) {
        return ContextCompat.getColor(context, R.color.readid_header);
    }

    /**
     * No logo by default; the header then shows none.
     */
    public Bitmap getHeaderLogo(Context context) {
        // Always null here, so every caller has to cope with a missing logo.
        return null;
    }

    public int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.readid_text);
    }

    public int getErrorColor(Context context) {
        return ContextCompat.getColor(context, R.color.readid_error);
    }

    public int getProgressBarColor(Context context) {
        return ContextCompat.getColor(context, R.color.readid_progress);
    }

    /**
     * A state list rather than one colour, so the icon button can change colour with its state,
     * e.g. pressed or disabled.
     */
    public ColorStateList getIconButtonState(Context context) {
        return ContextCompat.getColorStateList(context, R.color.readid_icon_button_state);
    }

    public Drawable getPrimaryButtonBackground(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.readid_primary_button_background);
    }

    public ColorStateList getPrimaryButtonTextState(Context context) {
        return ContextCompat.getColorStateList(context, R.color.readid_primary_button_text_state);
    }

    public ColorStateList getCarouselProgressColorState(Context context) {
        return ContextCompat.getColorStateList(context, R.color.readid_carousel_progress_state);
    }
}
