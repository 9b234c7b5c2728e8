/*
 * Abstract base for the screens of a multi-step document-reading flow hosted by a BaseActivity. It
 * reads the shared configuration from ReadIDData when constructed and gets the event tracker in
 * onStart. An isActiveFragment flag, set in onResume and cleared by the paused, succeeded and
 * canceled hooks, decides when screen events are sent. Navigation, dialogs and progress changes go
 * through the activity on the UI thread. The session helpers request, commit or locally create the
 * shared session and turn failures into an error code before navigating to Cancel. A debug log
 * with logcat and device properties can also be shared.
 */
package com.pelmelin.core.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelmelin.core.R;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.activities.ReadIDActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.events.ReadIDEvent;
import com.pelmelin.core.events.ReadIDTracker;
import com.pelmelin.core.events.ScreenPresented;
import com.pelmelin.core.repositories.ReadIDSessionRepository;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.DialogWindowStyler;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.viewmodels.ReadIDViewModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession;
import nl.galtatia.logging.android.LoggerConfiguration;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Subclasses supply the screen name and the next and back targets; initViews, the error paths and
 * the primary button use them.
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG = "base";
    //Fragment variables
    private boolean isActiveFragment = false;
    /**
     * Set by initViews and set to null in onDestroyView, so showProgress and setButtonEnabled do
     * nothing while there is no view.
     */
    private ProgressBar pbProgress;
    private Button btnPrimary;

    /**
     * Bound to the main looper; all pending callbacks and messages are removed in onDestroy.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The one dialog this fragment tracks; showDialog first dismisses it through hideDialog and
     * then replaces it.
     */
    protected AlertDialog alertDialog;
    /**
     * Null until onStart runs with a configuration; trackEvent and trackScreenPresentedEvent check
     * for null before using it.
     */
    protected ReadIDTracker readIDTracker;

    /**
     * These fields are copied from ReadIDData when the fragment is constructed, so later changes
     * there are not seen by an existing fragment.
     */
    protected Configuration configuration;
    protected MRZConfiguration mrzConfiguration;
    protected NFCConfiguration nfcConfiguration;
    protected ResourcesConfiguration resourcesConfiguration;
    protected InternalDocumentType internalDocumentType;

    /**
     * If the configuration is not yet set at construction, the field stays null and onStart ends
     * the flow with a session expired error.
     */
    public BaseFragment() {
        configuration = ReadIDData.getConfiguration();
        mrzConfiguration = ReadIDData.getMRZConfiguration();
        nfcConfiguration = ReadIDData.getNFCConfiguration();
        resourcesConfiguration = ReadIDData.getResourcesConfiguration();
        internalDocumentType = ReadIDData.getInternalDocumentType();
    }

    //Call this method to go to the fragment of the parameter
    public void backTo(final Class<? extends Fragment> backFragmentClass) {
        // Does nothing when the fragment is detached or hosted by another activity type; posting
        // to the UI thread lets background callbacks call this.
        final Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) activity).backTo(backFragmentClass);
                }
            });
        }
    }

    //Call this method to go to the next fragment of the parameter
    public void nextTo(final Class<? extends Fragment> toFragmentClass, final Bundle arguments, final boolean removePreviousFragment) {
        // Same guard as backTo; removePreviousFragment is passed unchanged to the activity.
        final Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) activity).nextTo(toFragmentClass, arguments, removePreviousFragment);
                }
            });
        }
    }

    // Whether the alert dialog of this fragment is currently showing
    protected boolean isDialogShown() {
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * Returns false for a null context, a missing connectivity service or no active network;
     * handleError uses this before looking at the exception type.
     */
    private boolean isConnected(Context context) {
        boolean connected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                connected = networkInfo != null && networkInfo.isConnected();
            }
        }
        return connected;
    }

    //Returns the name of the screen
    protected abstract String getScreenName();
    //Returns the class of the next fragment
    public abstract Class<? extends Fragment> getNextFragmentClass();
    //Returns the bundle that must be loaded to the next fragment
    public abstract Bundle getNextFragmentArguments();
    //Returns the class of the previous fragment (when pressing the back button)
    public abstract Class<? extends Fragment> getBackFragmentClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getFragmentArguments never returns null, so this loop is safe even when no arguments
        // were given.
        Bundle arguments = getFragmentArguments();
        LogUtils.d(TAG, "ARGUMENTS:");
        for (String key : arguments.keySet()) {
            Object argument = arguments.get(key);
            LogUtils.d(TAG, key + "=" + (argument != null ? argument.toString() : "null"));
        }
    }

    protected Bundle getFragmentArguments() {
        // Attaches an empty Bundle when none exists, so later calls and subclasses read and write
        // the same instance.
        Bundle arguments = super.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        return arguments;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (configuration != null) {
            // Fetched again on each start, so the tracker follows the current configuration
            // object.
            readIDTracker = configuration.getReadIDTracker();
        } else {
            LogUtils.e(TAG, "onStart: configuration == null");
            // A missing configuration clears the flow data and navigates to Cancel.
            returnSessionExpiredError();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stops duplicate events: after onResume sets it, a pause and resume within the
        // same start leave it true and nothing is tracked again; once onStop on a non-finishing
        // activity clears it, the next onResume tracks again.
        if (!isActiveFragment) {
            // Skipped while the activity finishes, so a closing screen sends no presented event.
            if (getActivity() != null && !getActivity().isFinishing()) {
                LogUtils.i(TAG, "Screen: " + getScreenName());
                trackScreenPresentedEvent();
                trackFragmentStartedEvent();
            }
        }
    }

    /**
     * Maps the document type to a lowercase name; the name stays null when no type is set or the
     * value is not listed below.
     */
    protected void trackScreenPresentedEvent() {
        if (readIDTracker != null) {
            String documentType = null;
            if (internalDocumentType != null) {
                switch (internalDocumentType) {
                    case PASSPORT:
                        documentType = "passport";
                        break;
                    case VISA:
                        documentType = "visa";
                        break;
                    case ID_CARD:
                        documentType = "id_card";
                        break;
                    case DRIVERS_LICENSE:
                        documentType = "drivers_license";
                        break;
                    case DRIVERS_LICENSE_FRA:
                        documentType = "french_drivers_license";
                        break;
                    case CNIS:
                        documentType = "cnis";
                        break;
                    case VEHICLE_REGISTRATION:
                        documentType = "vehicle_registration";
                        break;
                    // Unlisted types fall through with a null document type, and the event is
                    // still sent.
                    default:
                        break;
                }
            }
            readIDTracker.trackEvent(new ScreenPresented(getScreenName(), documentType));
        }
    }

    /**
     * When this fragment is shown on the screen and no other fragment is visible
     */
    protected void trackFragmentStartedEvent() {
        // Setting the flag here is what keeps onResume from tracking the same screen twice.
        isActiveFragment = true;
    }

    /**
     * When this fragment is paused and another fragment is opened.
     * If isFinishing is true, the activity is finished and no other fragment is opened.
     */
    protected void trackFragmentPausedEvent() {
        isActiveFragment = false;
    }

    /**
     * No event is sent before onStart or when the configuration gives no tracker.
     */
    protected void trackEvent(ReadIDEvent event) {
        if (readIDTracker != null) {
            readIDTracker.trackEvent(event);
        }
    }

    /**
     * When the user pressed on the main button of the fragment
     */
    protected void trackFragmentButtonSucceededEvent() {
        // Clears the flag like the other completion hooks, so a return to this screen counts as a
        // new presentation.
        isActiveFragment = false;
    }

    /**
     * When this fragment is automatically continued and not by pressing on the main button of the fragment.
     */
    protected void trackFragmentAutoSucceededEvent() {
        // Same flag effect as the button variant; only the trigger differs.
        isActiveFragment = false;
    }

    /**
     * Same flag effect as the other completion hooks.
     */
    protected void trackFragmentSucceededEvent() {
        isActiveFragment = false;
    }

    /**
     * When the user canceled the onboarding process
     */
    public void trackFragmentCanceledEvent() {
        // Public so the host can mark the screen canceled; onDestroy also calls it when the
        // activity finishes.
        isActiveFragment = false;
    }

    @Override
    public void onStop() {
        // Only a pause with the activity still running counts; a finishing activity is handled as
        // a cancel in onDestroy.
        if (isActiveFragment) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                trackFragmentPausedEvent();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (isActiveFragment) {
            // Reached only if no completion hook cleared the flag first, so a screen left through
            // its button is not reported as canceled.
            if (getActivity() != null && getActivity().isFinishing()) {
                trackFragmentCanceledEvent();
            }
        }
        super.onDestroy();
        // Removes every pending runnable posted to the handler, so none runs against a destroyed
        // fragment.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references keeps the fragment from holding views across a view
        // recreation.
        pbProgress = null;
        btnPrimary = null;
    }

    //Set all config/view items for this screen
    protected void initViews(View view, @StringRes int primaryButtonText) {
        // Must be called after the layout is inflated; it also caches the progress bar and primary
        // button for later use.
        Context context = getContext();
        //Give up, when no context or configuration is given
        if (context == null || configuration == null || resourcesConfiguration == null) {
            // Without these nothing is styled, and the progress bar and primary button fields keep
            // their previous values.
            return;
        }
        //BACKGROUND COLOR
        view.setBackgroundColor(resourcesConfiguration.getBackgroundColor(context));
        //HEADER
        View header = view.findViewById(R.id.header);
        if (header instanceof ViewGroup) {
            ViewGroup headerView = (ViewGroup) header;
            //HEADER BACKGROUND COLOR
            headerView.setBackgroundColor(resourcesConfiguration.getHeaderColor(context));
            //LOGO IMAGE
            int logoIvId = getResources().getIdentifier("ivLogo", "id", context.getPackageName());
            if (logoIvId != 0) {
                View ivLogo = headerView.findViewById(logoIvId);
                if (ivLogo instanceof ImageView) {
                    ImageView ivLogoImageView = (ImageView) ivLogo;
                    //LOGO IMAGE
                    ivLogoImageView.setImageBitmap(resourcesConfiguration.getHeaderLogo(context));
                }
            }
            //HEADER BUTTON
            int backButtonId = getResources().getIdentifier("back", "id", context.getPackageName());
            if (backButtonId != 0) {
                View back = headerView.findViewById(backButtonId);
                if (back != null) {
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getBackFragmentClass is read at click time, so a subclass can change
                            // the back target after setup.
                            backTo(getBackFragmentClass());
                        }
                    });
                }
            }

            //DEBUG IMAGE
            int debugIvId = getResources().getIdentifier("ivDebug", "id", context.getPackageName());
            if (debugIvId != 0) {
                View ivDebug = headerView.findViewById(debugIvId);
                if (ivDebug instanceof ImageView) {
                    ImageView ivDebugImageView = (ImageView) ivDebug;
                    //DEBUG BUTTON
                    if (configuration.isDebugEnabled()) {
                        ivDebugImageView.setImageTintList(resourcesConfiguration.getIconButtonState(context));
                        ivDebugImageView.setVisibility(View.VISIBLE);
                        ivDebugImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendDebugLog();
                            }
                        });
                    } else {
                        ivDebugImageView.setVisibility(View.GONE);
                    }
                }
            }
        }
        //TEXT
        TextView tvText = view.findViewById(R.id.tvText);
        if (tvText != null) {
            tvText.setTextColor(resourcesConfiguration.getTextColor(context));
        }
        //PROGRESS BAR
        pbProgress = view.findViewById(R.id.pbProgress);
        if (pbProgress != null) {
            // The indeterminate drawable is tinted with the configured color and hidden until
            // showProgress(true).
            pbProgress.getIndeterminateDrawable().setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);
            pbProgress.setVisibility(View.GONE);
        }
        //BUTTONS
        btnPrimary = view.findViewById(R.id.btnPrimary);
        // A text id of 0 means the screen has no primary button, and the else branch hides it.
        if (btnPrimary != null && primaryButtonText != 0) {
            btnPrimary.setText(primaryButtonText);
            btnPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arguments are built before the completion hook and navigation, so the
                    // subclass sees its state as it was on the click.
                    Bundle args = getNextFragmentArguments();
                    trackFragmentButtonSucceededEvent();
                    nextTo(getNextFragmentClass(), args, false);
                }
            });
            btnPrimary.setBackground(resourcesConfiguration.getPrimaryButtonBackground(context));
            btnPrimary.setTextColor(resourcesConfiguration.getPrimaryButtonTextState(context));
            btnPrimary.setVisibility(View.VISIBLE);
        } else {
            if (btnPrimary != null) {
                btnPrimary.setVisibility(View.GONE);
            }
        }
    }

    protected void setButtonEnabled(boolean enabled) {
        if (btnPrimary != null) {
            btnPrimary.setEnabled(enabled);
        }
    }

    /**
     * When the fragment is detached the runnable is dropped and never runs.
     */
    protected void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * The try text becomes the positive button and runs tryListener; the cancel text becomes the
     * negative button, which clears the flow data and navigates to Cancel.
     */
    protected void showCancelDialog(@StringRes int title, @StringRes int message, @StringRes int cancelText, @StringRes int tryText, final DialogInterface.OnClickListener tryListener) {
        showDialog(title, message, tryText, tryListener, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Clears with false, unlike the return*Error methods, which pass true.
                ReadIDData.clearAllData(false);
                backTo(Cancel.class);
            }
        });
    }

    protected void showDialog(@StringRes int title, @StringRes int message, @StringRes int positiveText, final DialogInterface.OnClickListener positiveListener, @StringRes int negativeText, final DialogInterface.OnClickListener negativeListener) {
        Context context = getContext();
        //Give up, when context is not given
        if (context == null) {
            return;
        }
        // Resolves both strings here and passes them to the String overload, which builds a dialog
        // that cannot be canceled.
        showDialog(getString(title), getString(message), positiveText, positiveListener, negativeText, negativeListener);
    }

    protected void showDialog(final String title, final String message, @StringRes final int positiveText, final DialogInterface.OnClickListener positiveListener, @StringRes final int negativeText, final DialogInterface.OnClickListener negativeListener) {
        // Defaults to a dialog that cannot be canceled and has no cancel listener.
        showDialog(title, message, positiveText, positiveListener, negativeText, negativeListener, false, null);
    }

    protected void showDialog(@StringRes int title, @StringRes int message, @StringRes final int positiveText, final DialogInterface.OnClickListener positiveListener, @StringRes final int negativeText, final DialogInterface.OnClickListener negativeListener, final boolean isCancelable, final DialogInterface.OnCancelListener cancelListener) {
        // getString is called without a context check, so this overload must only be used while
        // attached.
        showDialog(getString(title), getString(message), positiveText, positiveListener, negativeText, negativeListener, isCancelable, cancelListener);
    }

    protected void showDialog(final String title, final String message, @StringRes final int positiveText, final DialogInterface.OnClickListener positiveListener, @StringRes final int negativeText, final DialogInterface.OnClickListener negativeListener, final boolean isCancelable, final DialogInterface.OnCancelListener cancelListener) {
        final Activity activity = getActivity();
        // A dialog needs a live window, so nothing is shown for a finishing or destroyed activity.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismisses any earlier dialog first, so at most one dialog from this fragment
                    // is on screen.
                    hideDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    // A text id of 0 leaves that button out; with both at 0 and cancelable false
                    // the dialog has no way to close.
                    if (positiveText != 0) {
                        builder.setPositiveButton(positiveText, positiveListener);
                    }
                    if (negativeText != 0) {
                        builder.setNegativeButton(negativeText, negativeListener);
                    }
                    builder.setCancelable(isCancelable);
                    // The cancel listener is attached only when the dialog can be canceled.
                    if (isCancelable) {
                        builder.setOnCancelListener(cancelListener);
                    }
                    alertDialog = builder.show();
                    // The style is applied to the window of the dialog that show has just
                    // returned.
                    DialogWindowStyler.applyWindowStyle(alertDialog.getWindow());
                }
            });
        }
    }

    protected void hideDialog() {
        // Safe to call repeatedly; the field is set to null even if the dialog was already
        // dismissed.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    protected void showProgress(final boolean show) {
        final Activity activity = getActivity();
        // The local copy keeps the queued runnable working with the bar that existed at call time,
        // even if onDestroyView sets the field to null first.
        final ProgressBar progressBar = pbProgress;
        if (activity != null && progressBar != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Shrinks the text size one step at a time from 50 until the first line fits within maxWidth.
     */
    protected void setFittingTextSize(TextView textView, float maxWidth) {
        String text = textView.getText().toString();
        if (text.contains("\n")) {
            // Only the text before the first line break is measured.
            text = text.substring(0, text.indexOf("\n"));
        }
        TextPaint textPaint = textView.getPaint();
        textPaint.setTypeface(textView.getTypeface());
        // width starts at maxWidth so the loop body runs at least once; for example, if size 37
        // measures 310 and size 36 measures 290 with maxWidth 300, the loop stops with 36 applied.
        float textSize = 50f;
        float width = maxWidth;
        // If nothing fits, the loop ends after applying size 1, because textSize then reaches 0.
        while (textSize > 0 && width >= maxWidth) {
            textView.setTextSize(textSize);
            width = textPaint.measureText(text);
            textSize--;
        }
    }

    /**
     * Makes sure a ReadID session is available.
     * Without an access key or OAuth token a local session is used.
     * Otherwise a new session is requested from the server when the current one is expired or committed.
     * Returns true when a session request is pending.
     */
    protected boolean requestReadIDSession() {
        //Give up, when no configuration is given
        if (configuration == null) {
            // Clears the flow and navigates to Cancel; false means no request is pending.
            LogUtils.e(TAG, "startReadIDSessionFactory: configuration == null");
            returnSessionExpiredError();
            return false;
        }
        // An access key or an OAuth token selects server sessions; without either a local session
        // is used.
        if (configuration.getAccessKey() != null || configuration.getOAuthToken() != null) {
            // Start a ReadID session in the background
            if (isReadIDSessionExpired() || isReadIDSessionCommitted()) {
                LogUtils.i(TAG, "Request ReadIDSession");
                Context context = getContext();
                if (context == null) {
                    // Reports a pending request although none was started, because the fragment is
                    // detached.
                    return true;
                }
                // The progress bar shown here is hidden again in onReadIDSessionRetrieved; on
                // failure onRequestError goes through handleError.
                showProgress(true);
                new ReadIDSessionRepository().getNewReadIDSession(context, configuration, this::onReadIDSessionRetrieved, this::onRequestError);
                return true;
            } else {
                // The current session can be used, so any earlier progress is hidden.
                showProgress(false);
                //Nothing to do
                return false;
            }
        } else {
            // Offline mode
            if (ReadIDData.getReadIDSession() == null) {
                LogUtils.i(TAG, "Use local ReadIDSession");
                setReadIDSession(new ReadIDSession());
            }
            showProgress(false);
            return false;
        }
    }

    /**
     * Stores the session in ReadIDData; when the host is a ReadIDActivity it also asks the
     * activity-scoped view model for the device NFC location.
     */
    private void setReadIDSession(final ReadIDSession session) {
        ReadIDData.setReadIDSession(session);

        // Request the NFC location of the device for the new session
        if (session != null
                && getActivity() instanceof ReadIDActivity) {
            // requireActivity and requireContext cannot throw here because the instanceof check
            // shows the fragment is attached.
            ReadIDViewModel model = new ViewModelProvider(requireActivity()).get(ReadIDViewModel.class);
            model.requestDeviceNFCLocation(requireContext(), session);
        }
    }

    /**
     * Success callback of the session request in requestReadIDSession.
     */
    protected void onReadIDSessionRetrieved(ReadIDSession session) {
        LogUtils.i(TAG, "Got ReadIDSession from server");
        setReadIDSession(session);
        showProgress(false);
    }

    /**
     * Success callback of the retried commit in onRequestError.
     */
    protected void onReadIDSessionCommitted(ReadIDSession session) {
        LogUtils.i(TAG, "Committed ReadIDSession");
        setReadIDSession(session);
        showProgress(false);
    }

    /**
     * Handles a failed session request or commit.
     * The "try again" option requests a new session when none is usable, else commits the current one again.
     */
    protected void onRequestError(Throwable throwable) {
        // A null throwable is logged with an empty message; handleError gets false, so its check
        // for an expired or committed session stays active.
        LogUtils.w(TAG, "ReadIDSession commit error: " + ((throwable == null) ? "" : throwable.getMessage()));
        // The try-again action requests a session again when the stored one is missing, expired
        // or committed (a failed session request). Otherwise it retries by committing the stored
        // session. Only a Committable session can be retried; anything else, or an
        // IllegalStateException from commit, ends with session expired.
        handleError(throwable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ReadIDSession session = ReadIDData.getReadIDSession();
                if (isReadIDSessionExpired() || isReadIDSessionCommitted()) {
                    requestReadIDSession();
                } else if (session instanceof Committable) {
                    try {
                        ((Committable) session).commit(BaseFragment.this::onReadIDSessionCommitted, BaseFragment.this::onRequestError);
                    } catch (IllegalStateException e) {
                        returnSessionExpiredError();
                    }
                } else {
                    returnSessionExpiredError();
                }
            }
        }, false);
    }

    /**
     * Maps the throwable to the matching error result.
     * Without a connection a dialog with the "cancel" and "try again" buttons is shown instead.
     */
    public void handleError(Throwable throwable, DialogInterface.OnClickListener tryListener, boolean isSessionCheckSkipped) {
        //Handle security error
        if (throwable instanceof SSLHandshakeException || throwable instanceof SSLProtocolException || throwable instanceof CertificateException) {
            // Security exceptions are checked first, so they win even when the device is offline.
            returnSecurityError();
        } else {
            //Handle connection error
            if (!isConnected(getContext())) {
                // A missing connection wins over every other exception type and offers a retry
                // dialog instead of ending the flow.
                showConnectionError(tryListener);
            } else if (throwable instanceof UnknownHostException || throwable instanceof SocketTimeoutException) {
                // Host lookup failures and timeouts while connected end the flow with the
                // SERVER_ERROR code through returnServiceUnavailableError.
                returnServiceUnavailableError();
            } else if (throwable instanceof IllegalArgumentException) {
                // An IllegalArgumentException is handled as a server error.
                returnServerError();
            } else if (throwable instanceof HttpException) {
                //Handle server error
                int responseCode = ((HttpException) throwable).getResponseCode();
                // For example, 401 gives an authorization error, 503 a server error, and 404 or
                // 302 an unknown error.
                if (responseCode == 401) {
                    returnAuthorizationError();
                } else if (responseCode >= 500
                        && responseCode < 600) {
                    returnServerError();
                } else {
                    returnUnknownError();
                }
            } else if (!isSessionCheckSkipped && (isReadIDSessionExpired() || isReadIDSessionCommitted())) {
                // Only exceptions not matched above reach this; callers pass true to skip the
                // session check.
                returnSessionExpiredError();
            } else {
                returnUnknownError();
            }
        }
    }

    protected void showConnectionError(DialogInterface.OnClickListener tryListener) {
        LogUtils.w(TAG, "Connection error");
        // The error code is recorded before the dialog, so it stays set if the user cancels. Try
        // again drops it and runs the caller's listener.
        ReadIDData.setError(ErrorCode.CONNECTION_ERROR);
        showCancelDialog(R.string.readid_connection_error_title, R.string.readid_connection_error_message, R.string.readid_cancel, R.string.readid_try_again, (dialog, which) -> {
            // Removing the code lets a successful retry end without a leftover connection error.
            ReadIDData.getErrors().remove(ErrorCode.CONNECTION_ERROR);
            tryListener.onClick(dialog, which);
        });
    }

    /**
     * Returns true when there is no ReadID session or the client-server session has expired.
     */
    protected boolean isReadIDSessionExpired() {
        // A missing session counts as expired; a session that is not a ClientServerReadIDSession
        // never expires.
        ReadIDSession session = ReadIDData.getReadIDSession();
        //No readIDSession is available
        return session == null || session instanceof ClientServerReadIDSession && ((ClientServerReadIDSession) session).isExpired();
    }

    protected boolean isReadIDSessionCommitted() {
        // A missing session also counts as committed; for client-server sessions any status other
        // than UNCOMMITTED counts, and local sessions never do.
        ReadIDSession session = ReadIDData.getReadIDSession();
        return session == null
                || session instanceof ClientServerReadIDSession
                && ((ClientServerReadIDSession) session).getCommitStatus() != Committable.CommitStatus.UNCOMMITTED;
    }

    /**
     * ReadID analytics stays enabled only without an access key or OAuth token and when Gson is available
     */
    protected void restartReadIDAnalytics(ReadIDSession session) {
        // START LOGGER WITH NEW SESSION
        if (configuration != null
                && configuration.getAccessKey() == null
                && configuration.getOAuthToken() == null
                && LoggerConfiguration.getInstance().isEnabled()) {
            // Logging is enabled only in local mode, and only when it is enabled already;
            // Class.forName then checks that the Gson library is on the classpath.
            LogUtils.d(TAG, "Restart ReadID analytics");
            try {
                // Check that Gson is available
                Class.forName("com.google.gson.Gson");
            } catch (ClassNotFoundException e) {
                // Without Gson, analytics is turned off instead of failing later.
                LoggerConfiguration.getInstance().setEnabled(false);
                LogUtils.e(TAG, "ReadID-Analytics is disabled! Dependency 'com.google.code.gson:gson' is missing!");
            }
        } else {
            // Server-session mode or a missing configuration always turns analytics off.
            LoggerConfiguration.getInstance().setEnabled(false);
        }
        // Runs on every path, so the remote logger is created for the session whether analytics is
        // on or off.
        RemoteLogger.create(getContext(), session);
    }

    //Returns an error
    protected void returnServiceUnavailableError() {
        // Records SERVER_ERROR, the same code as returnServerError, after clearing the task id and
        // the flow data.
        LogUtils.w(TAG, "Service unavailable error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SERVER_ERROR);
        backTo(Cancel.class);
    }

    //Returns an error
    protected void returnServerError() {
        // Like the other return*Error methods: clear the task id, clear data with true, record the
        // code, then navigate to Cancel.
        LogUtils.w(TAG, "Server error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SERVER_ERROR);
        backTo(Cancel.class);
    }

    //Returns an error
    protected void returnAuthorizationError() {
        // Reached for an HTTP 401 response in handleError.
        LogUtils.w(TAG, "Authorization error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.AUTHORIZATION_ERROR);
        backTo(Cancel.class);
    }

    //Returns an error
    protected void returnSessionExpiredError() {
        // Also used when the configuration is missing or a retried session cannot be committed.
        LogUtils.w(TAG, "Session expired error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.SESSION_EXPIRED);
        backTo(Cancel.class);
    }

    //Returns an error
    protected void returnUnknownError() {
        // Fallback for exceptions that handleError does not match and for other HTTP status codes.
        LogUtils.w(TAG, "Unknown error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.UNKNOWN_ERROR);
        backTo(Cancel.class);
    }

    //Returns an error that the chip was not found
    protected void returnNoChipError() {
        // Unlike the other error paths, the flow data is not cleared here; only the task id and
        // the error code change.
        LogUtils.e(TAG, "No chip");
        ReadIDData.setTaskId(null);
        ReadIDData.setError(ErrorCode.NO_CHIP);
        backTo(Cancel.class);
    }

    //Returns an error
    protected void returnSecurityError() {
        // SSL and certificate failures are recorded with the AUTHORIZATION_ERROR code.
        LogUtils.e(TAG, "SSL pinning error");
        ReadIDData.setTaskId(null);
        ReadIDData.clearAllData(true);
        ReadIDData.setError(ErrorCode.AUTHORIZATION_ERROR);
        backTo(Cancel.class);
    }

    /**
     * Runs a command (eg: "logcat -d" or "getprop") and returns its output
     */
    private String executeProcess(String[] command) throws IOException {
        // Reads only standard output, joining lines with CRLF; standard error is not read.
        StringBuilder buffer = new StringBuilder();
        Process process = Runtime.getRuntime().exec(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\r\n");
            }
        } finally {
            // The process is destroyed after its output is read or a read fails, so it does not
            // outlive this call.
            process.destroy();
        }
        return buffer.toString();
    }

    /**
     * Builds a debug text with app and version data, logcat and device properties, writes it to a
     * file, and offers it with any APDU log through a share chooser.
     */
    protected void sendDebugLog() {
        LogUtils.i(TAG, "Send debug log");
        //Give up, when no context is given
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            //Read app version
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            // PackageInfoCompat gives the version code as a long on all API levels.
            Long appVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);

            //ReadID SDK version
            String readIDVersion = "4.80.1";
            //Read adb logcat and getprop
            String log = executeProcess(new String[]{"logcat", "-d"});
            // The getprop output fills the device part of the debug text.
            String device = executeProcess(new String[]{"getprop"});
            // The string resource gets, in this order, the package name, app version name, version
            // code, library version, logcat output and device properties.
            String debugLog = getString(R.string.readid_send_debug_log_file_text, context.getPackageName(), appVersion, appVersionCode, readIDVersion, log, device);

            //WRITE DEBUG LOGFILE
            File debugLogFile = ReadIDData.writeDebugFile(context, "debuglog.txt", debugLog);

            //APDU
            File apduLogFile = new File(new File(context.getFilesDir(), "logs"), "apdulog.txt");

            // SEND_MULTIPLE with the message/rfc822 type lets one intent carry both log files as
            // attachments.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            // A recipient is set only when the configuration gives a debug address; otherwise the
            // user enters one.
            if (configuration != null
                    && configuration.getDebugEmailAddress() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{configuration.getDebugEmailAddress()});
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.readid_send_debug_log_mail_title));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.readid_send_debug_log_mail_text));
            // The stream extra is added only when at least one of the two files exists.
            if ((debugLogFile != null && debugLogFile.exists())
                    || apduLogFile.exists()) {
                ArrayList<Uri> uriList = new ArrayList<>();
                if (debugLogFile != null && debugLogFile.exists()) {
                    // FileProvider needs the authority packageName plus ".fileprovider" to match a
                    // provider declared by the app; otherwise getUriForFile throws and the outer
                    // catch shows the send error.
                    uriList.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", debugLogFile));
                }
                if (apduLogFile.exists()) {
                    uriList.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apduLogFile));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            }
            try {
                //SENT
                startActivity(Intent.createChooser(intent, getString(R.string.readid_send_debug_log_title)));
            } catch (ActivityNotFoundException e) {
                // Shown when no activity can handle the chooser intent.
                Toast.makeText(context, getString(R.string.readid_send_debug_log_no_email_clients), Toast.LENGTH_SHORT).show();
                LogUtils.e(TAG, "sendDebugLog: " + e.getMessage());
            }
        } catch (Exception e) {
            // Covers the other failures, such as a missing package entry, a failing logcat or
            // getprop command, or a file provider error.
            Toast.makeText(context, getString(R.string.readid_send_debug_log_send_error), Toast.LENGTH_SHORT).show();
            LogUtils.e(TAG, "sendDebugLog: " + e.getMessage());
        }
    }
}
