package com.pelmelin.core.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.fragments.BaseFragment;

/**
 * Hosts the ReadID screens in one container. nextTo keeps the current screen on the back stack
 * (unless asked to drop it); backTo returns to a screen on the back stack, or otherwise replaces
 * everything with a new instance. A null screen class is ignored.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration configuration = ReadIDData.getConfiguration();
        // Screenshots and the recents preview are blocked unless the configuration allows them,
        // and also when no configuration is set.
        if (configuration == null || !configuration.getAllowScreenshotsEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        FrameLayout container = new FrameLayout(this);
        // nextTo, backTo and onBackPressed all find the current screen through this container id.
        container.setId(R.id.flReadIDContainer);
        setContentView(container);
    }

    public void nextTo(Class<? extends Fragment> fragmentClass, Bundle arguments, boolean removePreviousFragment) {
        // Committing after the state was saved throws IllegalStateException, so navigation is
        // silently dropped then.
        if (fragmentClass == null || isNavigationBlocked()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.flReadIDContainer);
        // The tag is the class name, the same key backTo uses.
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.readid_slide_in_right, R.anim.readid_slide_out_left, R.anim.readid_slide_in_left, R.anim.readid_slide_out_right)
                .replace(R.id.flReadIDContainer, fragmentClass, arguments, fragmentClass.getName());
        // The entry is named after the screen it covers, so backTo can pop back to that screen.
        if (current != null && !removePreviousFragment) {
            // Without an entry (first screen, or removePreviousFragment) back can never return to
            // the replaced screen.
            transaction.addToBackStack(current.getClass().getName());
        }
        transaction.commit();
    }

    public void backTo(Class<? extends Fragment> fragmentClass) {
        if (fragmentClass == null || isNavigationBlocked()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        String name = fragmentClass.getName();
        // The loop only checks that an entry for the screen exists; popping that entry inclusively
        // undoes the transaction that covered it, which brings the screen back.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            if (name.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping the bottom entry inclusively empties the whole back stack.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Reverse-direction animations; the new screen gets no arguments and no back stack entry.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.readid_slide_in_left, R.anim.readid_slide_out_right)
                .replace(R.id.flReadIDContainer, fragmentClass, null, name)
                .commit();
    }

    /**
     * Fragment transactions are not possible while the activity finishes or after its state was
     * saved.
     */
    public boolean isNavigationBlocked() {
        return isFinishing() || getSupportFragmentManager().isStateSaved();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.flReadIDContainer);
        if (current instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) current;
            // System back never pops the stack directly here; each screen names where back leads.
            fragment.backTo(fragment.getBackFragmentClass());
        } else {
            super.onBackPressed();
        }
    }
}
