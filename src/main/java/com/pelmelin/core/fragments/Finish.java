package com.pelmelin.core.fragments;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Last screen of a completed flow: ends the activity with RESULT_OK. The result itself stays in
 * ReadIDData, where {@link com.pelmelin.core.ReadID#getResult} reads it.
 */
public class Finish extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // An empty Intent: the caller reads the result from ReadIDData, not from extras.
            activity.setResult(Activity.RESULT_OK, new Intent());
            activity.finish();
        }
    }
}
