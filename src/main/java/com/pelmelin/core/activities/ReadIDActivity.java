package com.pelmelin.core.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.ReflectionUtils;

/**
 * The activity {@link com.pelmelin.core.ReadID#createIntent} starts. It opens the first screen of
 * the flow (document selection of the MRZ module, or the NFC reading screen when there is no
 * MRZConfiguration); the Finish and Cancel screens end it with the result.
 */
public class ReadIDActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the screens, and opening the first screen
        // again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Class<? extends Fragment> firstFragment = ReadIDData.getMRZConfiguration() != null
                ? ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.DOCUMENT_SELECTION)
                : ReflectionUtils.getFragmentClass(ReflectionUtils.NFCFragment.NFC);
        if (firstFragment == null) {
            // The module of the first screen is not part of the app.
            ReadIDData.setError(ErrorCode.UNKNOWN_ERROR);
            // Finishing without a data intent makes ReadID.getResult return null, while
            // UNKNOWN_ERROR stays readable through getErrors.
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Nothing lies under the first screen, so no back stack entry is made.
            nextTo(firstFragment, null, true);
        }
    }
}
