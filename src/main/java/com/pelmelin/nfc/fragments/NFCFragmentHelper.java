package com.pelmelin.nfc.fragments;

import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.utils.ReflectionUtils;

/**
 * Gives the core the NFC screens by name; looked up through ReflectionUtils, so the core does not
 * depend on this module.
 */
public class NFCFragmentHelper {

    public static Class<? extends BaseFragment> getFragmentClass(ReflectionUtils.NFCFragment nfcFragment) {
        switch (nfcFragment) {
            case NFC_MANUAL_INPUT:
                return ManualInputFragment.class;
            case NFC_RESULT:
                return NfcResultFragment.class;
            // Every value not listed above maps to the chip reading screen, so a new enum value
            // lands there unless it gets its own case.
            default:
                return NfcReadFragment.class;
        }
    }
}
