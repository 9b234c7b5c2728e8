// Stand-in for the optional MRZ module (com.pelmelin.mrz, not part of this project), which
// ReflectionUtils.getFragmentClass finds by name. Its scanning screens are left out: every MRZ
// screen the flow asks for leads to the NFC reading screen, with the access key the host gave.
package com.pelmelin.mrz.fragments;

import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.utils.ReflectionUtils;
import com.pelmelin.nfc.fragments.NfcReadFragment;

public class MRZFragmentHelper {

    /**
     * mrzFragment is never read. Every MRZ step named gets the same class back, whichever one the
     * caller asks for.
     */
    public static Class<? extends BaseFragment> getFragmentClass(ReflectionUtils.MRZFragment mrzFragment) {
        return NfcReadFragment.class;
    }
}
