package com.pelmelin.core.utils;

import android.view.Window;
import android.view.WindowManager;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;

/**
 * Styles the window of a shown dialog like the ReadID screens: dialogs are windows of their own,
 * so the activity's screenshot protection has to be applied to them again.
 */
public class DialogWindowStyler {

    public static void applyWindowStyle(Window window) {
        Configuration configuration = ReadIDData.getConfiguration();
        // With no configuration yet, the window is still marked secure; screenshots are allowed
        // only when enabled. A null window is skipped.
        if (window != null && (configuration == null || !configuration.getAllowScreenshotsEnabled())) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
