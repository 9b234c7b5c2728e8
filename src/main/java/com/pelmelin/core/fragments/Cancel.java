package com.pelmelin.core.fragments;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.results.ErrorCode;

/**
 * Last screen of a failed or cancelled flow: ends the activity with RESULT_CANCELED. The
 * recorded errors stay for {@link com.pelmelin.core.ReadID#getErrors}; with none recorded the user
 * cancelled, recorded as CANCELED.
 */
public class Cancel extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        // A second onStart while the activity is already finishing records nothing and does not
        // finish again.
        if (activity != null && !activity.isFinishing()) {
            // Earlier errors are kept; CANCELED is added only when none were recorded, so it never
            // hides another error.
            if (ReadIDData.getErrors().isEmpty()) {
                ReadIDData.setError(ErrorCode.CANCELED);
            }
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
