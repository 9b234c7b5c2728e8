package com.pelmelin.nfc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.nfc.R;

/**
 * A screen after a read: a padded column of views in a scroll view, ending with the primary
 * button. The next screen gets no arguments; back reads the chip again.
 */
abstract class NfcFormFragment extends BaseFragment {

    protected LinearLayout createContent(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The dimension is a float in pixels and is rounded to the nearest whole pixel, e.g. 16.5
        // becomes 17, for all four sides.
        int margin = Math.round(getResources().getDimension(R.dimen.readid_margin));
        content.setPadding(margin, margin, margin, margin);
        return content;
    }

    protected void addText(LinearLayout content, String text) {
        TextView textView = new TextView(content.getContext());
        textView.setText(text);
        // Without a resources configuration the text keeps the theme's default color.
        if (resourcesConfiguration != null) {
            textView.setTextColor(resourcesConfiguration.getTextColor(content.getContext()));
        }
        content.addView(textView);
    }

    /**
     * Adds the primary button, wraps the content in a scroll view and styles it.
     */
    protected ScrollView finishContent(LinearLayout content, @StringRes int primaryButtonText) {
        Button button = new Button(content.getContext());
        button.setId(R.id.btnPrimary);
        // Added last, so the primary button always sits below every view added before
        // finishContent.
        content.addView(button);
        ScrollView view = new ScrollView(content.getContext());
        view.addView(content);
        initViews(view, primaryButtonText);
        return view;
    }

    @Override
    public Bundle getNextFragmentArguments() {
        // A new empty bundle on every call, never null.
        return new Bundle();
    }

    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        return NfcReadFragment.class;
    }
}
