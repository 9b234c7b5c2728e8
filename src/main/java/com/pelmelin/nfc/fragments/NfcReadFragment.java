/*
 * Drives reading of an identity document's NFC chip on a screen that switches between an
 * instruction animation page and a reading page. onStart and the NFC state receiver call
 * startReader, which on the UI thread checks that NFC is on, waits for a session if one has to be
 * requested, optionally checks chip support, builds a read request and starts the reader with this
 * fragment as the progress callback. The callbacks update progress and flags, and
 * onDocumentFinished either finishes the read, shows a wrong-document or access-control dialog, or
 * shows an error and restarts the reader. Finishing commits Committable sessions remotely or
 * applies verification errors locally. loadImage then fetches the face and signature images and
 * navigates once both have settled.
 */
package com.pelmelin.nfc.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.animations.InstructionView;
import com.pelmelin.core.configuration.AccessControlOption;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.ExtendedLengthAPDUPreference;
import com.pelmelin.core.configuration.MRZResultMode;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.events.NFCAnimationFinished;
import com.pelmelin.core.events.NFCAnimationStarted;
import com.pelmelin.core.events.NFCDisabled;
import com.pelmelin.core.events.NFCEnabled;
import com.pelmelin.core.events.NFCFinished;
import com.pelmelin.core.events.NFCProcessFinished;
import com.pelmelin.core.events.NFCReadProcessFinished;
import com.pelmelin.core.events.NFCReadProcessStarted;
import com.pelmelin.core.events.NFCSkipClicked;
import com.pelmelin.core.events.NFCStarted;
import com.pelmelin.core.events.NFCTagFound;
import com.pelmelin.core.events.NFCVerificationProcessFinished;
import com.pelmelin.core.events.NFCVerificationProcessStarted;
import com.pelmelin.core.fragments.BaseAnimationFragment;
import com.pelmelin.core.fragments.Cancel;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.interfaces.AnimationTopic;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.results.NFCChipSupport;
import com.pelmelin.core.utils.ChipUtils;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.core.utils.InstructionsUtils;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.core.utils.ReflectionUtils;
import com.pelmelin.core.viewmodels.NFCAnimationViewData;
import com.pelmelin.core.viewmodels.ReadIDViewModel;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.animations.TouchToReadAnimation;
import com.pelmelin.nfc.components.AnimationTopics;
import com.pelmelin.nfc.components.InstructionCarousel;
import com.pelmelin.nfc.results.NfcResultStore;

import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.SuccessHandler;
import nl.galtatia.nfcjmrtd.InternalConfiguration;
import nl.galtatia.nfcjmrtd.MRTDManager;
import nl.galtatia.nfcjmrtd.MRTDProgressCallback;
import nl.galtatia.nfcjmrtd.MRTDReadRequest;
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;

/**
 * Implements MRTDProgressCallback so the reader reports each stage straight to this fragment; most
 * UI changes go through helpers that post to the UI thread and check their view fields for null.
 */
public class NfcReadFragment extends BaseAnimationFragment implements MRTDProgressCallback {

    public static final String TAG = "nfc_read";

    private static final String INSTANCE_STATE_DISPLAYED_CHILD = "instance_state_displayed_child";

    /**
     * Child indexes of the vsAnimationVsReading ViewSwitcher; these are also the values kept in
     * displayedChild and in the saved instance state.
     */
    private static final int PAGE_ANIMATION = 0;
    private static final int PAGE_READING = 1;

    private ViewSwitcher viewSwitcher;

    private TextView instructionText;
    private InstructionCarousel instructionCarousel;
    private ProgressBar waitProgress;
    private ProgressBar readProgress;
    private TextView readProgressText;
    private TextView errorText;
    private TextView skipReadingText;

    /**
     * Handle of the running read returned by MRTDManager.readDocument. stopReader cancels and
     * clears it, and startReader stops any previous read first, so only one read is held here.
     */
    private Cancellable reader;

    /**
     * Page that showPage last actually switched to. It decides back and next behaviour, tracking
     * and screen names, and it is saved across recreation.
     */
    private int displayedChild = PAGE_ANIMATION;

    /**
     * Set by tryAcquireNavigation and cleared by the handler 500 ms later.
     */
    private boolean navigationPending = false;

    /**
     * Reset by startReader and set by onTagFound. It picks the reading page's text and progress,
     * and whether the delayed NFC error gets hidden.
     */
    private boolean tagFound = false;
    /**
     * Set from onAccessControlFinished and reset by startReading for each new read;
     * onDocumentFinished uses these flags to choose the failure dialog.
     */
    private boolean accessControlFailed = false;
    private boolean aidSelectionFailed = false;

    /**
     * Decoded images kept between loadImage calls so that a retry does not fetch them again; they
     * are cleared with their flags in onStop.
     */
    private Bitmap faceBitmap;
    private Bitmap signatureBitmap;
    private boolean faceLoaded = false;
    private boolean signatureLoaded = false;
    /**
     * Package-visible so that ImageErrorHandler and ImageRetryListener can keep at most one image
     * retry prompt open.
     */
    boolean retryPending = false;

    private BroadcastReceiver nfcStateReceiver;

    /**
     * Number of reads started by startReading. It is reset in onCreateView and compared with the
     * skip threshold in updateSkipButton.
     */
    private int readAttempts = 0;
    /**
     * Set when the user skips; loadImage then settles images without fetching them, and
     * applyVerificationErrors returns early.
     */
    private boolean skipped = false;
    /**
     * Set once cancelReading records a cancel. After that, cancelReading returns at once and the
     * finished and verification events are no longer tracked.
     */
    private boolean cancelled = false;
    /**
     * Set when the user chooses to keep trying after the no-chip dialog, so that startNfcRead goes
     * straight to readChip.
     */
    private boolean skipChipCheck = false;
    /**
     * Follows startAnimation and stopAnimation so that onAnimationViewData can restart a running
     * animation with new data.
     */
    private boolean animationRunning = false;
    /**
     * These four flags feed updateProgressVisibility, which shows the wait spinner while any of
     * them is true.
     */
    private boolean viewLoading = false;
    private boolean checkingChip = false;
    private boolean sessionLoading = false;
    private boolean sessionRequesting = false;

    @Override
    protected AnimationTopic getAnimationTopic() {
        return AnimationTopics.nfcTopic();
    }

    /**
     * Returns null when this fragment navigates by itself or stays put, and a class only when the
     * caller should go there. With instructions in use, back from the reading page first returns
     * to the animation page. When there is an MRZ step, back goes to the MRZ result, or to a fresh
     * MRZ scan when the result mode is NONE; without an MRZ step, the data is cleared and Cancel
     * is returned.
     */
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        if (nfcConfiguration == null) {
            return null;
        }

        // Every path below leaves the chip marked as unread.
        ReadIDData.setChipRead(false);

        if (displayedChild != PAGE_ANIMATION && InstructionsUtils.shouldShowInstructions(getContext(), configuration, AnimationTopics.nfcTopic(), internalDocumentType)) {
            trackFragmentCanceledEvent();
            showPage(PAGE_ANIMATION, true);
            return null;
        }

        if (mrzConfiguration != null) {
            if (mrzConfiguration.getMRZResultMode() != MRZResultMode.NONE) {
                backTo(ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ_RESULT));
            } else {
                ReadIDData.clearAllData(false);
                backTo(ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ));
            }
        } else {
            ReadIDData.clearAllData(false);
            return Cancel.class;
        }

        return null;
    }

    /**
     * Returns null without an NFC configuration, within 500 ms of a previous call, or when it only
     * moves from the animation page to the reading page. A skip, or a read with result mode NONE,
     * ends the flow with Finish; otherwise the result screen follows. loadImage also calls this
     * method, so a second call that comes quickly gets null.
     */
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        if (nfcConfiguration == null) {
            return null;
        }

        // True means a navigation is already pending, so this request is dropped.
        if (tryAcquireNavigation()) {
            return null;
        }

        if (skipped) {
            return Finish.class;
        }

        // With result mode NONE there is no result screen, so reading ends the flow here.
        if (displayedChild == PAGE_READING && nfcConfiguration.getNFCResultMode() == NFCResultMode.NONE) {
            return Finish.class;
        }

        // From the animation page, next only moves to the reading page.
        if (displayedChild == PAGE_ANIMATION) {
            showPage(PAGE_READING, true);
            return null;
        }

        return NfcResultFragment.class;
    }

    /**
     * Tracking name per state: the animation page; the reading page before a tag is found (help or
     * start, depending on the instruction setting); or the reading page after a tag is found.
     */
    @Override
    protected String getScreenName() {
        if (displayedChild == PAGE_ANIMATION) {
            return "nfc_animation";
        } else if (!tagFound) {
            return configuration != null && configuration.isShowInstructionsEnabled() ? "nfc_help" : "nfc_start";
        } else {
            return "nfc_read";
        }
    }

    /**
     * Runs many times: from onCreateView, onStart, after NFC is switched back on and after keep
     * trying. Each run finds and styles the views again and shows the layout that dialogs hid. It
     * does nothing until the context and all three configurations are available.
     */
    @Override
    protected void initViews(View fragmentView, int nextText) {
        Context context = getContext();

        if (context == null || configuration == null || resourcesConfiguration == null || internalDocumentType == null) {
            return;
        }

        setLayoutVisible(true);

        viewSwitcher = fragmentView.findViewById(R.id.vsAnimationVsReading);
        // Both pages get the base views set up, but only the animation page receives the next
        // button text; the reading page gets 0.
        super.initViews(viewSwitcher.getChildAt(PAGE_READING), 0);
        super.initViews(viewSwitcher.getChildAt(PAGE_ANIMATION), nextText);

        instructionText = fragmentView.findViewById(R.id.tvInstruction);
        instructionText.setTextColor(resourcesConfiguration.getTextColor(context));

        instructionCarousel = fragmentView.findViewById(R.id.instructionCarousel);

        setInstructionsVisible(true);

        waitProgress = fragmentView.findViewById(R.id.pbWaitProgress);

        readProgress = fragmentView.findViewById(R.id.pbReadProgress);
        // Both the indeterminate and the determinate drawables are tinted, because updateProgress
        // switches between the two modes.
        readProgress.getIndeterminateDrawable().setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);
        readProgress.getProgressDrawable().setColorFilter(resourcesConfiguration.getProgressBarColor(context), PorterDuff.Mode.SRC_IN);

        readProgressText = fragmentView.findViewById(R.id.tvReadProgress);
        readProgressText.setTextColor(resourcesConfiguration.getTextColor(context));

        errorText = fragmentView.findViewById(R.id.tvError);
        errorText.setTextColor(resourcesConfiguration.getErrorColor(context));

        skipReadingText = fragmentView.findViewById(R.id.tvSkipReading);
        skipReadingText.setTextColor(resourcesConfiguration.getTextColor(context));
        // The label is wrapped in HTML underline tags so that it shows underlined.
        skipReadingText.setText(Html.fromHtml("<u>" + getString(R.string.readid_skip_reading) + "</u>"));
        skipReadingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSkipDialog();
            }
        });
        updateSkipButton();

        // Restores the current page without a slide animation.
        showPage(displayedChild, false);
    }

    /**
     * A failed AID selection is checked first; otherwise insufficient credentials in BAC or PACE
     * mark access control as failed. A successful BAC or PACE then clears both flags, so success
     * wins. For example, BAC INSUFFICIENT_CREDENTIALS with PACE PRESENT_SUCCEEDED leaves both
     * flags false.
     */
    @Override
    public void onAccessControlFinished(ReadIDSession session, KeySpec keySpec, AccessControlStatus accessControlStatus, ReaderStatus readerStatus) {
        LogUtils.i(TAG, "onAccessControlFinished: " + accessControlStatus);

        if (readerStatus.getReason() == ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID) {
            aidSelectionFailed = true;
        } else if (accessControlStatus.getBACReason() == AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS
                || accessControlStatus.getPACEReason() == AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS) {
            accessControlFailed = true;
        }

        if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(accessControlStatus.getBAC())
                || AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(accessControlStatus.getPACE())) {
            accessControlFailed = false;
            aidSelectionFailed = false;
        }
    }

    @Override
    public void onAccessControlStart(ReadIDSession session, KeySpec keySpec) {
        LogUtils.i(TAG, "onAccessControlStart");
    }

    /**
     * Each new view resets auto start, the attempt count and the skip state. When the fragment is
     * recreated, the page comes from saved state; otherwise the animation page is chosen only if
     * the instructions should still be shown for this topic and document type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        autoStartEnabled = false;
        readAttempts = 0;
        skipped = false;

        View fragmentView = inflater.inflate(R.layout.readid_fragment_nfc, container, false);

        // Keeps this fragment instance and its fields across configuration changes.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            displayedChild = savedInstanceState.getInt(INSTANCE_STATE_DISPLAYED_CHILD);
        } else {
            displayedChild = InstructionsUtils.shouldShowInstructions(getContext(), configuration, AnimationTopics.nfcTopic(), internalDocumentType) ? PAGE_ANIMATION : PAGE_READING;
        }

        initViews(fragmentView, R.string.readid_next);

        return fragmentView;
    }

    @Override
    public void onDGFinished(ReadIDSession session, int dgNumber, byte[] data, ReaderStatus readerStatus) {
        LogUtils.i(TAG, "onDGFinished " + dgNumber + ": " + readerStatus);
    }

    /**
     * Any data progress means reading is under way, so the animation page is left. alreadyRead and
     * totalSize drive a determinate bar; for example, 1200 of 4800 fills a quarter. Group 1 is
     * labelled as personal data and groups 2 and 6 as photo; other groups leave the bar as it was.
     */
    @Override
    public void onDGProgress(ReadIDSession session, int dgNumber, int readInChunk, int dgSize, int alreadyRead, int totalSize) {
        LogUtils.i(TAG, "onDGProgress " + dgNumber);
        LogUtils.i(TAG, "Total bytes: " + alreadyRead + "/" + totalSize);

        if (viewSwitcher != null && viewSwitcher.getDisplayedChild() == PAGE_ANIMATION) {
            showPage(PAGE_READING, true);
        }

        switch (dgNumber) {
            case 1:
                updateProgress(true, alreadyRead, totalSize, R.string.readid_reading_personal_data);
                break;
            case 2:
            case 6:
                updateProgress(true, alreadyRead, totalSize, R.string.readid_reading_photo);
                break;
        }
    }

    @Override
    public void onDGStart(ReadIDSession session, int dgNumber) {
        LogUtils.i(TAG, "onDGStart " + dgNumber);
    }

    /**
     * The view fields go with the view. The posted UI runnables check them for null, so they do
     * nothing until initViews sets them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewSwitcher = null;
        instructionText = null;
        instructionCarousel = null;
        readProgress = null;
        waitProgress = null;
        readProgressText = null;
        errorText = null;
        skipReadingText = null;
    }

    /**
     * Outcomes are checked in this order. A session with status READING or FAILED_CAN_CONTINUE and
     * no access control failure counts as read. Next come a failed AID selection, then an access
     * control failure, each with its own dialog; anything else is treated as a lost tag. Failure
     * events are not tracked after a cancel, and only the lost-tag case restarts the reader.
     */
    @Override
    public void onDocumentFinished(ReadIDSession session, byte[] sod, Map<Integer, byte[]> dgs, ReaderStatus readerStatus) {
        LogUtils.i(TAG, "onDocumentFinished: " + readerStatus);

        // Errors from earlier attempts are dropped so that only this outcome's errors remain.
        ReadIDData.getErrors().clear();

        // The read is over either way, so its handle is cancelled and cleared before any dialog or
        // restart.
        stopReader();

        if (session != null && (readerStatus == ReaderStatus.READING || readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) && !accessControlFailed) {
            ReadIDData.setChipRead(true);

            trackEvent(new NFCReadProcessFinished("succeeded"));

            finishReading(session);

            // A successful read is recorded through InstructionsUtils for this topic and document
            // type.
            InstructionsUtils.storeUserUnderstoodInstructions(getContext(), AnimationTopics.nfcTopic(), internalDocumentType);
        } else if (aidSelectionFailed) {
            if (!cancelled) {
                trackEvent(new NFCReadProcessFinished("failed", "aid_selection_error"));

                trackEvent(new NFCFinished("failed"));
            }

            showWrongDocumentError();
            updateSkipButton();
        } else if (accessControlFailed) {
            if (!cancelled) {
                trackEvent(new NFCReadProcessFinished("failed", "access_control_error"));

                trackEvent(new NFCFinished("failed"));
            }

            showAccessControlError();
            updateSkipButton();
        } else {
            if (!cancelled) {
                trackEvent(new NFCReadProcessFinished("failed", "tag_lost"));

                trackEvent(new NFCFinished("failed"));
            }

            showNfcError();
            updateSkipButton();

            // Waits for the next tag right away; the error text is hidden again after 5 s if no
            // tag has been found.
            startReader();
        }
    }

    @Override
    public void onDocumentStart(ReadIDSession session, DocumentType documentType) {
        LogUtils.i(TAG, "onDocumentStart: " + documentType);
    }

    /**
     * Passing 1 of 1 fills the bar completely.
     */
    @Override
    public void onLDSFinished(ReadIDSession session, byte[] sodBytes, Map<Integer, byte[]> dgBytes, ReaderStatus readerStatus) {
        LogUtils.i(TAG, "onLDSFinished: " + readerStatus);

        updateProgress(true, 1, 1, R.string.readid_reading_personal_data);
    }

    /**
     * Sets the bar's maximum to the total length of the data for the following progress updates; a
     * totalLength of 0 would make the bar indeterminate.
     */
    @Override
    public void onLDSStart(ReadIDSession session, Map<Integer, Integer> dgLengths, int totalLength, byte[] comBytes, Object com, byte[] sodBytes, Object sod, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus) {
        LogUtils.i(TAG, "onLDSStart");

        updateProgress(true, 0, totalLength, R.string.readid_reading_personal_data);
    }

    /**
     * The animation stops and rewinds while the fragment is paused; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopAnimation(true);
    }

    /**
     * Continues the commit started in finishReading. After remote verification succeeds, errors
     * are derived from the returned session and both images are loaded, which leads to navigation.
     */
    @Override
    protected void onReadIDSessionCommitted(ReadIDSession session) {
        if (!cancelled) {
            trackEvent(new NFCVerificationProcessFinished("succeeded", "remote"));

            trackEvent(new NFCFinished("succeeded"));
        }

        super.onReadIDSessionCommitted(session);

        applyVerificationErrors(session);

        loadImage(session, ImageType.FACE);
        loadImage(session, ImageType.SIGNATURE);
    }

    /**
     * Continues startNfcRead after it had to request a session: reading starts over now that the
     * session exists.
     */
    @Override
    protected void onReadIDSessionRetrieved(ReadIDSession session) {
        super.onReadIDSessionRetrieved(session);

        startReader();
    }

    /**
     * Used as the failure callback of the commit in finishReading; after tracking and the base
     * handling, the session-request spinner is cleared.
     */
    @Override
    protected void onRequestError(Throwable throwable) {
        if (!cancelled) {
            trackEvent(new NFCVerificationProcessFinished("failed", "remote"));

            trackEvent(new NFCFinished("failed"));
        }

        super.onRequestError(throwable);

        setSessionRequesting(false);
    }

    /**
     * The animation is forced to play only on the animation page.
     */
    @Override
    public void onResume() {
        super.onResume();

        startAnimation(displayedChild == PAGE_ANIMATION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(INSTANCE_STATE_DISPLAYED_CHILD, displayedChild);
    }

    /**
     * Each start registers the NFC state receiver, refreshes the views and begins a new read.
     */
    @Override
    public void onStart() {
        super.onStart();

        registerNfcStateReceiver();

        View fragmentView = getView();
        if (fragmentView != null) {
            initViews(fragmentView, R.string.readid_next);
        }

        startReader();
    }

    /**
     * Stopping cancels the read and clears the cached images and their flags, so a later finish
     * loads both images again.
     */
    @Override
    public void onStop() {
        super.onStop();

        unregisterNfcStateReceiver();
        setInstructionsVisible(false);
        stopReader();

        faceBitmap = null;
        signatureBitmap = null;
        faceLoaded = false;
        signatureLoaded = false;
    }

    /**
     * A found tag counts as moving past the animation automatically and switches to the reading
     * page, where tagFound selects the hold-still text and the chip progress.
     */
    @Override
    public void onTagFound(ReadIDSession session, Tag tag) {
        LogUtils.i(TAG, "onTagFound: " + tag.toString());

        trackEvent(new NFCTagFound());

        trackEvent(new NFCReadProcessStarted());

        trackFragmentAutoSucceededEvent();

        tagFound = true;

        showPage(PAGE_READING, true);
    }

    /**
     * Local verification is tracked only for sessions that are not Committable; Committable
     * sessions are reported as remote verification around the commit.
     */
    @Override
    public void onVerificationFinished(ReadIDSession session, ReaderStatus readerStatus) {
        LogUtils.i(TAG, "onVerificationFinished: " + readerStatus);

        if (!(session instanceof Committable)) {
            if (readerStatus == ReaderStatus.READING) {
                trackEvent(new NFCVerificationProcessFinished("succeeded", "local"));
            } else {
                trackEvent(new NFCVerificationProcessFinished("failed", "local"));
            }
        }
    }

    @Override
    public void onVerificationStart(ReadIDSession session) {
        LogUtils.i(TAG, "onVerificationStart");

        if (!(session instanceof Committable)) {
            trackEvent(new NFCVerificationProcessStarted("local"));
        }

        // A maximum of 0 shows an indeterminate bar while validity is checked.
        updateProgress(true, 0, 0, R.string.readid_checking_validity);
    }

    /**
     * Requests the NFC location data for the current session and document. The wait spinner stays
     * on until onAnimationViewData receives the data, and the observer is tied to the view
     * lifecycle.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ReadIDViewModel viewModel = new ViewModelProvider(requireActivity()).get(ReadIDViewModel.class);

        viewModel.requestDocNFCLocation(requireContext(), ReadIDData.getReadIDSession(), ReadIDData.getDocumentInfo());
        viewModel.getNFCAnimationViewData().observe(getViewLifecycleOwner(), this::onAnimationViewData);

        setViewLoading(true);
    }

    /**
     * Adds this fragment's own wait spinner to the base progress handling. The spinner is switched
     * on the UI thread and left alone when the view is gone.
     */
    @Override
    protected void showProgress(final boolean visible) {
        super.showProgress(visible);

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waitProgress != null) {
                        waitProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Records the latest start or stop in animationRunning before the base class acts on it.
     */
    @Override
    protected void startAnimation(boolean force) {
        animationRunning = true;

        super.startAnimation(force);
    }

    @Override
    protected void stopAnimation(boolean resetPosition) {
        animationRunning = false;

        super.stopAnimation(resetPosition);
    }

    /**
     * The animation-finished event is added only while the animation page is showing; the base
     * event is always tracked.
     */
    @Override
    protected void trackFragmentAutoSucceededEvent() {
        if (displayedChild == PAGE_ANIMATION) {
            trackEvent(new NFCAnimationFinished("succeeded", "auto"));
        }

        super.trackFragmentAutoSucceededEvent();
    }

    @Override
    protected void trackFragmentButtonSucceededEvent() {
        if (displayedChild == PAGE_ANIMATION) {
            trackEvent(new NFCAnimationFinished("succeeded", "button"));
        }

        super.trackFragmentButtonSucceededEvent();
    }

    /**
     * When instructions apply, a cancel is passed as not final. On the reading page it then
     * records nothing, which matches getBackFragmentClass returning to the animation page instead
     * of leaving.
     */
    @Override
    public void trackFragmentCanceledEvent() {
        cancelReading(!InstructionsUtils.shouldShowInstructions(getContext(), configuration, AnimationTopics.nfcTopic(), internalDocumentType));
    }

    @Override
    protected void trackFragmentPausedEvent() {
        trackEvent(new NFCFinished("paused"));

        if (displayedChild == PAGE_ANIMATION) {
            trackEvent(new NFCAnimationFinished("paused"));
        }

        super.trackFragmentPausedEvent();
    }

    @Override
    protected void trackFragmentStartedEvent() {
        if (displayedChild == PAGE_ANIMATION) {
            trackEvent(new NFCAnimationStarted());
        }

        super.trackFragmentStartedEvent();
    }

    /**
     * The process is recorded as finished only when the flow ends on this screen: from the reading
     * page with result mode NONE, or after a skip. The skip test stands on its own, so a skip
     * counts even without an NFC configuration.
     */
    @Override
    protected void trackFragmentSucceededEvent() {
        if (displayedChild == PAGE_READING && (nfcConfiguration != null && nfcConfiguration.getNFCResultMode() == NFCResultMode.NONE || skipped)) {
            trackEvent(new NFCProcessFinished());
        }

        super.trackFragmentSucceededEvent();
    }

    /**
     * Reached when the application on the chip could not be selected. Reading stops and an error
     * is set. OK cancels, clears the data and goes back to document selection, or to Cancel when
     * there is no MRZ step. The second button cancels, clears the data and goes to Cancel.
     */
    private void showWrongDocumentError() {
        LogUtils.w(TAG, "Show wrong document error");

        stopReader();

        ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);

        showDialog(R.string.readid_wrong_document_selected_error_title, R.string.readid_wrong_document_selected_error_message, R.string.readid_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelReading(true);
                        ReadIDData.clearAllData(false);
                        backTo(mrzConfiguration != null ? ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.DOCUMENT_SELECTION) : Cancel.class);
                    }
                },
                R.string.readid_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelReading(true);
                        ReadIDData.clearAllData(false);
                        backTo(Cancel.class);
                    }
                });

        // Hides the progress bar and its label behind the dialog.
        updateProgress(false, 0, 0, 0);
    }

    /**
     * Steps run in order. NFC must be on. A session is requested if one is needed, and
     * onReadIDSessionRetrieved then calls startReader again. The stored session must exist. Unless
     * the user chose to keep trying, chip support is checked asynchronously, and only a supported
     * chip is read; a missing or unsupported chip shows the no-chip dialog.
     */
    private void startNfcRead() {
        if (!isNfcEnabled(getContext())) {
            showNfcDisabledError();

            return;
        }

        updateProgress(false, 0, 0, 0);

        // True means a request has started, and reading resumes from onReadIDSessionRetrieved.
        if (requestReadIDSession()) {
            setSessionRequesting(true);

            setInstructionText(R.string.readid_requesting_session);

            return;
        } else {
            setSessionRequesting(false);
        }

        ReadIDSession readIDSession = ReadIDData.getReadIDSession();
        // A missing session at this point is reported as an expired session, which ends the flow.
        if (readIDSession == null) {
            LogUtils.e(TAG, "Unable to start NFC reading, because of ReadIDSession is null!");

            returnSessionExpiredError();

            return;
        }

        if (skipChipCheck) {
            readChip(readIDSession);
        } else {
            setCheckingChip(true);

            // The callback clears the chip-check spinner before it acts on the result.
            ChipUtils.getNFCChipSupport(getContext(), readIDSession, ReadIDData.getDocumentInfo(), chipSupport -> {
                setCheckingChip(false);

                if (chipSupport == NFCChipSupport.NO_NFC_CHIP) {
                    showNoChipDialog(true);
                } else if (chipSupport == NFCChipSupport.UNSUPPORTED) {
                    showNoChipDialog(false);
                } else {
                    readChip(readIDSession);
                }
            });
        }
    }

    /**
     * Does nothing when no read is running, so it can be called before every start and at every
     * end.
     */
    private void stopReader() {
        LogUtils.i(TAG, "Stop reader");

        if (reader != null) {
            reader.cancel();
            reader = null;
        }
    }

    /**
     * Unregisters only a receiver this fragment registered, then clears it so that a second call
     * does nothing.
     */
    private void unregisterNfcStateReceiver() {
        LogUtils.i(TAG, "Unregister NFC state receiver");

        Activity activity = getActivity();
        if (activity != null) {
            if (nfcStateReceiver != null) {
                activity.unregisterReceiver(nfcStateReceiver);

                nfcStateReceiver = null;
            }
        }
    }

    /**
     * Records a cancel at most once. From the animation page a cancel always counts; from the
     * reading page it counts only when canceled is true, so a cancel that is not final leaves
     * later reporting intact. The read-process event is added only if a tag had been found. Base
     * cancel tracking runs on every call until a cancel has been recorded.
     */
    public void cancelReading(boolean canceled) {
        if (cancelled) {
            return;
        }

        if (displayedChild == PAGE_ANIMATION) {
            cancelled = true;

            if (tagFound) {
                trackEvent(new NFCReadProcessFinished("canceled"));
            }

            trackEvent(new NFCFinished("canceled"));

            trackEvent(new NFCAnimationFinished("canceled"));

            trackEvent(new NFCProcessFinished());
        } else if (displayedChild == PAGE_READING && canceled) {
            cancelled = true;

            if (tagFound) {
                trackEvent(new NFCReadProcessFinished("canceled"));
            }

            trackEvent(new NFCFinished("canceled"));

            trackEvent(new NFCProcessFinished());
        }

        super.trackFragmentCanceledEvent();
    }

    /**
     * Confirming clears the stored errors before skipping, so a skipped read carries no NFC
     * errors; the keep-trying button has no listener.
     */
    protected void showSkipDialog() {
        showDialog(R.string.readid_skip_reading, R.string.readid_confirm_skip_message, R.string.readid_skip,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReadIDData.getErrors().clear();

                        skipReading();
                    }
                },
                R.string.readid_keep_trying,
                null, true,
                null);
    }

    /**
     * Skipping still needs a session, because finishReading may commit it; without one the flow
     * ends with the expired-session error. The chip is marked as read, the reader is stopped and
     * the flow finishes as for a completed read.
     */
    protected void skipReading() {
        ReadIDSession session = ReadIDData.getReadIDSession();
        if (session != null) {
            trackEvent(new NFCSkipClicked());

            skipped = true;

            ReadIDData.setChipRead(true);

            stopReader();
            finishReading(session);
        } else {
            returnSessionExpiredError();
        }
    }

    /**
     * Entry point for every start and restart: tagFound is reset and any current read is cancelled
     * before startNfcRead runs on the UI thread.
     */
    protected void startReader() {
        LogUtils.i(TAG, "Start reader");

        tagFound = false;

        stopReader();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startNfcRead();
            }
        });
    }

    /**
     * Each of these setters updates its flag and then works out the shared spinner again from all
     * four flags.
     */
    private void setCheckingChip(final boolean activated) {
        checkingChip = activated;

        updateProgressVisibility();
    }

    private void setNfcErrorVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorText != null) {
                        errorText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Shows the carousel only when asked to and when the configuration enables instructions; every
     * other case hides it.
     */
    private void setInstructionsVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instructionCarousel != null) {
                        instructionCarousel.setVisibility(visible && configuration != null && configuration.isShowInstructionsEnabled() ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * For example, when the chip check ends but a session request is still running, the spinner
     * stays on.
     */
    private void updateProgressVisibility() {
        showProgress(viewLoading || checkingChip || sessionLoading || sessionRequesting);
    }

    private void setSessionLoading(final boolean activated) {
        sessionLoading = activated;

        updateProgressVisibility();
    }

    private void setSessionRequesting(final boolean activated) {
        sessionRequesting = activated;

        updateProgressVisibility();
    }

    /**
     * Hides the layout and instructions behind a dialog, either for a document without a chip
     * (noChip) or for an unsupported chip. The first button skips when a skip threshold is set (0
     * or more) and cancels otherwise. Keep trying sets skipChipCheck, rebuilds the views to undo
     * the hiding and restarts reading, so the check is not repeated.
     */
    private void showNoChipDialog(final boolean noChip) {
        setInstructionText(0);
        setLayoutVisible(false);
        setInstructionsVisible(false);

        int title;
        int message;

        if (noChip) {
            LogUtils.w(TAG, "No chip warning");

            ReadIDData.setError(ErrorCode.NO_CHIP);

            title = R.string.readid_no_chip_warning_title;
            message = R.string.readid_no_chip_warning_message;
        } else {
            LogUtils.w(TAG, "Not supported document warning");

            ReadIDData.setError(ErrorCode.NOT_SUPPORTED_DOCUMENT);

            title = R.string.readid_not_supported_chip_warning_title;
            message = R.string.readid_not_supported_chip_warning_message;
        }

        showDialog(title, message, nfcConfiguration != null && nfcConfiguration.getSkipButtonAttempts() >= 0 ? R.string.readid_skip_reading : R.string.readid_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (nfcConfiguration != null && nfcConfiguration.getSkipButtonAttempts() >= 0) {
                            skipReading();
                        } else {
                            cancelReading(true);
                            backTo(Cancel.class);
                        }
                    }
                },
                R.string.readid_keep_trying,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        skipChipCheck = true;

                        View fragmentView = getView();
                        if (fragmentView != null) {
                            initViews(fragmentView, R.string.readid_next);
                        }

                        startReader();
                    }
                },
                false,
                null);
    }

    private void setViewLoading(final boolean activated) {
        viewLoading = activated;

        updateProgressVisibility();
    }

    /**
     * sessionLoading stays on from here until startReading clears it once the request is built; it
     * is cleared at once when no request could be built. An IllegalStateException, thrown for a
     * missing configuration or an unknown access key, ends the flow with the expired-session
     * error.
     */
    private void readChip(ReadIDSession session) {
        setSessionLoading(true);

        try {
            if (buildAndStartRead(session)) {
                // Without an MRZ step, analytics are restarted for this session here.
                if (mrzConfiguration == null) {
                    restartReadIDAnalytics(session);
                }
            } else {
                setSessionLoading(false);
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, "IllegalStateException with message - " + e.getMessage());

            setSessionLoading(false);
            returnSessionExpiredError();
        }
    }

    /**
     * Shows the NFC error and hides the progress. After 5000 ms the error is replaced by the
     * instructions only if the reading page is still shown and no new tag has been found, so a
     * read already under way is not interrupted.
     */
    private void showNfcError() {
        LogUtils.w(TAG, "Show NFC error");

        ReadIDData.setError(ErrorCode.NFC_ERROR);

        setNfcErrorVisible(true);

        updateProgress(false, 0, 0, 0);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (displayedChild == PAGE_READING && !tagFound) {
                    setNfcErrorVisible(false);
                    setInstructionsVisible(true);

                    trackScreenPresentedEvent();
                }
            }
        }, 5000);
    }

    /**
     * Does nothing without a context or while another dialog is shown, which also keeps repeated
     * adapter broadcasts from stacking dialogs. The settings button opens the NFC settings, and
     * the receiver restarts reading when NFC comes back on.
     */
    protected void showNfcDisabledError() {
        LogUtils.i(TAG, "Show NFC not enabled error");

        if (getContext() == null || isDialogShown()) {
            return;
        }

        setInstructionText(0);
        setLayoutVisible(false);
        setInstructionsVisible(false);

        showCancelDialog(R.string.readid_nfc_not_enabled_title, R.string.readid_nfc_not_enabled_message, R.string.readid_cancel, R.string.readid_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNfcSettings(getActivity());
                    }
                });
    }

    /**
     * Adds errors from a finished session, except after a skip. Passive authentication fails when
     * any of CS, DS or HT has a verdict that is neither a success nor UNKNOWN; a null verdict is
     * ignored. Clone detection fails when AA failed, or was not checked while AA is enabled, and
     * EAC-CA did not succeed, or the same with AA and EAC-CA swapped. An expiry date before now
     * adds DOCUMENT_EXPIRED.
     */
    private void applyVerificationErrors(ReadIDSession session) {
        Context context = getContext();
        if (context == null || session == null || skipped) {
            return;
        }

        VerificationStatus verificationStatus;

        if (session.getNFCSession() != null) {
            verificationStatus = session.getNFCSession().getVerificationStatus();

            if (verificationStatus != null) {
                if ((verificationStatus.getCS() != null && !verificationStatus.isCSSucceeded()
                        && verificationStatus.getCS() != VerificationStatus.Verdict.UNKNOWN)
                        || (verificationStatus.getDS() != null && !verificationStatus.isDSSucceeded()
                        && verificationStatus.getDS() != VerificationStatus.Verdict.UNKNOWN)
                        || (verificationStatus.getHT() != null && !verificationStatus.isHTSucceeded()
                        && verificationStatus.getHT() != VerificationStatus.Verdict.UNKNOWN)) {
                    ReadIDData.addError(ErrorCode.PASSIVE_AUTHENTICATION_ERROR);
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                // Read with the same keys and defaults that buildAndStartRead uses to turn these
                // checks on, so a check switched off there is not counted as unchecked here.
                boolean aaEnabled = preferences.getBoolean("boolean_setting_aa_enabled", true);
                boolean eacCaEnabled = preferences.getBoolean("boolean_setting_eac_ca_enabled", true);

                // Example: AA PRESENT_NOT_CHECKED, with the AA setting at its default of true, and
                // EAC-CA PRESENT_SUCCEEDED add no error, because a success on one check covers the
                // other. With EAC-CA PRESENT_FAILED instead, the error is added.
                if (((verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_FAILED || (aaEnabled && verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED))
                        && !(verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED))
                        || ((verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_FAILED || (eacCaEnabled && verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_NOT_CHECKED))
                        && !(verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED))) {
                    ReadIDData.addError(ErrorCode.CLONE_DETECTION_ERROR);
                }
            }
        }

        if (session.getDocumentContent() != null) {
            // A null date adds no error.
            Date dateOfExpiry = FormatUtils.formatStringToDate(session.getDocumentContent().getInterpretedDateOfExpiry());
            if (dateOfExpiry != null && dateOfExpiry.before(new Date())) {
                ReadIDData.addError(ErrorCode.DOCUMENT_EXPIRED);
            }
        }
    }

    /**
     * The credentials did not open the chip. Without an MRZ step, the task and all data are
     * cleared and the flow is cancelled with the error set. With an MRZ step, a dialog offers to
     * check the manual input or to scan the MRZ again, depending on whether manual input is
     * enabled, or to cancel.
     */
    private void showAccessControlError() {
        LogUtils.w(TAG, "Show access control error");

        if (mrzConfiguration == null) {
            ReadIDData.setTaskId(null);
            ReadIDData.clearAllData(true);

            ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);

            backTo(Cancel.class);
        } else {
            ReadIDData.setError(ErrorCode.NFC_ACCESS_CONTROL_ERROR);

            int message = mrzConfiguration.isManualInputEnabled() ? R.string.readid_access_control_error_message : R.string.readid_access_control_error_without_manual_input_message;
            int neutralButton = mrzConfiguration.isManualInputEnabled() ? R.string.readid_check_input : R.string.readid_scan_mrz;

            showDialog(R.string.readid_access_control_error_title, message, neutralButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A cancel that is not final: from the reading page it tracks nothing
                            // and leaves cancelled unset while the user goes back to correct the
                            // key.
                            cancelReading(false);

                            if (mrzConfiguration != null && mrzConfiguration.isManualInputEnabled()) {
                                nextTo(ManualInputFragment.class, getNextFragmentArguments(), true);
                            } else {
                                ReadIDData.clearAllData(false);
                                backTo(ReflectionUtils.getFragmentClass(ReflectionUtils.MRZFragment.MRZ));
                            }
                        }
                    },
                    R.string.readid_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelReading(true);
                            ReadIDData.clearAllData(false);
                            backTo(Cancel.class);
                        }
                    });
        }
    }

    /**
     * Ends view loading, passes the data to the carousel and to a touch-to-read animation, and
     * restarts a running animation so that it uses the new data.
     */
    private void onAnimationViewData(NFCAnimationViewData viewData) {
        setViewLoading(false);

        if (instructionCarousel != null) {
            instructionCarousel.setData(viewData);
        }

        InstructionView instructionView = getInstructionView();
        if (instructionView instanceof TouchToReadAnimation) {
            ((TouchToReadAnimation) instructionView).playAnimation(viewData);
        }

        if (animationRunning) {
            startAnimation(displayedChild == PAGE_ANIMATION);
        }
    }

    /**
     * Builds the read request from the stored access key. A CAN gives a PACE CAN key (EU_EDL for
     * driving licences, ICAO_MRTD otherwise), ICAO data give a BAC key, and EDL data give a BAP
     * key from the MRZ. It returns false only when there is no context; a missing configuration or
     * an unknown key throws IllegalStateException, which readChip handles. The built request
     * reaches startReading through the builder's callback.
     */
    private boolean buildAndStartRead(ReadIDSession readIDSession) {
        Context context = getContext();
        if (context == null) {
            LogUtils.w(TAG, "Unable to create MRTDReadRequest, because of context is null!");

            return false;
        }

        if (configuration == null) {
            throw new IllegalStateException("Unable to create MRTDReadRequest, because of Configuration is null!");
        }

        if (nfcConfiguration == null) {
            throw new IllegalStateException("Unable to create MRTDReadRequest, because of NFCConfiguration is null!");
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        DocumentType documentType;
        AccessKeySpec keySpec;

        NFCAccessKey nfcAccessKey = ReadIDData.getNFCAccessKey();
        DocumentInfo documentInfo = ReadIDData.getDocumentInfo();
        if (nfcAccessKey instanceof CANNFCAccessKey) {
            CANNFCAccessKey canNfcAccessKey = (CANNFCAccessKey) nfcAccessKey;

            documentType = canNfcAccessKey.getDocumentType() == com.pelmelin.core.configuration.DocumentType.DRIVERS_LICENSE ? DocumentType.EU_EDL : DocumentType.ICAO_MRTD;
            keySpec = PACEKeySpec.createCANKey(canNfcAccessKey.getCAN());
        } else if (nfcAccessKey instanceof ICAONFCAccessKey) {
            ICAONFCAccessKey icaoNfcAccessKey = (ICAONFCAccessKey) nfcAccessKey;

            String defaultChar = getString(R.string.readid_value_x);

            documentType = DocumentType.ICAO_MRTD;
            // The date fields may hold a placeholder string from resources; every occurrence is
            // replaced with "<" before the key is built.
            keySpec = new BACKey(icaoNfcAccessKey.getDocumentNumber(), icaoNfcAccessKey.getDateOfBirth().replace(defaultChar, "<"), icaoNfcAccessKey.getDateOfExpiry().replace(defaultChar, "<"));
        } else if (nfcAccessKey instanceof EDLNFCAccessKey) {
            EDLNFCAccessKey edlNfcAccessKey = (EDLNFCAccessKey) nfcAccessKey;

            documentType = DocumentType.EU_EDL;
            keySpec = new BAPKey(edlNfcAccessKey.getMRZ());
        } else {
            throw new IllegalStateException("Unable to create MRTDReadRequest, because of unknown NFCAccessKey!");
        }

        MRTDReadRequestBuilder requestBuilder = new MRTDReadRequestBuilder(context);
        // Document info adds MRZ data that matches the document family; without document info,
        // nulls are passed.
        if (documentType == DocumentType.EU_EDL) {
            if (documentInfo != null) {
                requestBuilder.withEDLMRZData(documentInfo.getDocumentCode(), documentInfo.getIssuingCountry(), documentInfo.getEDLVersion());
            } else {
                requestBuilder.withEDLMRZData(null, null, null);
            }
        } else {
            if (documentInfo != null) {
                requestBuilder.withICAOMRZData(documentInfo.getDocumentCode(), documentInfo.getIssuingCountry(), documentInfo.getDateOfBirth(), documentInfo.getDateOfExpiry());
            } else {
                requestBuilder.withICAOMRZData(null, null, null, null);
            }
        }

        MRTDReadRequestBuilder.AccessControlOption accessControlOption = toAccessControlOption();
        MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthAPDUPreference = getExtendedLengthPreference();

        requestBuilder
                .withDebugEnabled(configuration.isDebugEnabled())
                .withAccessControlOption(accessControlOption)
                .withExtendedLengthAPDUPreference(extendedLengthAPDUPreference)
                .withAllowedFIDs(allowedFileIds(documentType));

        // AA and EAC-CA default to on; applyVerificationErrors reads the same settings.
        if (sharedPreferences != null) {
            requestBuilder
                    .withAAEnabled(sharedPreferences.getBoolean("boolean_setting_aa_enabled", true))
                    .withEACCAEnabled(sharedPreferences.getBoolean("boolean_setting_eac_ca_enabled", true));

            applyInternalConfiguration(requestBuilder, sharedPreferences);
        }

        // Configured trust stores come first, and entries that are not TrustedCertStore are
        // dropped. Otherwise a raw resource named csca is used if the app has one; getIdentifier
        // returns 0 when it is absent, and then no CSCA source is set.
        if (!nfcConfiguration.getTrustedCertStores().isEmpty()) {
            Collection<TrustedCertStore> trustedCertStores = new ArrayList<>();
            for (Object object : nfcConfiguration.getTrustedCertStores()) {
                if (object instanceof TrustedCertStore) {
                    trustedCertStores.add((TrustedCertStore) object);
                }
            }

            requestBuilder.withCSCAFromTrustedCertStores(trustedCertStores);
        } else {
            int resId = context.getResources().getIdentifier("csca", "raw", context.getPackageName());
            if (resId != 0) {
                requestBuilder.withCSCAKeyStoreFromRawResource(resId);
            }
        }

        requestBuilder.build(readIDSession, keySpec, this::startReading);

        return true;
    }

    /**
     * Runs on the UI thread. It sets the slide direction for the target page, or no animation, and
     * then prepares the page's content: the animation plays on the animation page, and the reading
     * page shows hold-still text and chip progress after a tag, or the waiting text and
     * instructions before one. The switch itself, and the update of displayedChild, happen only
     * when the page actually changes.
     */
    private void showPage(final int page, final boolean withAnimation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewSwitcher != null) {
                    if (withAnimation) {
                        if (page == PAGE_ANIMATION) {
                            viewSwitcher.setInAnimation(getContext(), R.anim.readid_slide_in_left);
                            viewSwitcher.setOutAnimation(getContext(), R.anim.readid_slide_out_right);
                        } else {
                            viewSwitcher.setInAnimation(getContext(), R.anim.readid_slide_in_right);
                            viewSwitcher.setOutAnimation(getContext(), R.anim.readid_slide_out_left);
                        }
                    } else {
                        viewSwitcher.setInAnimation(null);
                        viewSwitcher.setOutAnimation(null);
                    }
                }

                if (page == PAGE_ANIMATION) {
                    startAnimation(true);
                    setInstructionsVisible(false);
                } else {
                    stopAnimation(true);
                    if (tagFound) {
                        setInstructionText(R.string.readid_hold_still);
                        setInstructionsVisible(false);
                        updateProgress(true, 0, 0, R.string.readid_accessing_nfc_chip);
                    } else {
                        setInstructionText(R.string.readid_waiting_for_chip);
                        setInstructionsVisible(true);
                        updateProgress(false, 0, 0, 0);
                    }

                    setNfcErrorVisible(false);
                    // Showing the reading page also clears any old NFC error and the
                    // session-request spinner.
                    setSessionRequesting(false);
                }

                // An animated switch only happens when the hosting BaseActivity allows navigation
                if (viewSwitcher == null || viewSwitcher.getDisplayedChild() == page || (withAnimation && (!(activity instanceof BaseActivity) || ((BaseActivity) activity).isNavigationBlocked()))) {
                    // When no switch happens, the screen is reported again only if a tag was
                    // found.
                    if (tagFound) {
                        trackScreenPresentedEvent();
                    }

                    return;
                }

                displayedChild = page;
                viewSwitcher.setDisplayedChild(displayedChild);

                // Only animated switches report a new screen and a fragment start; silent restores
                // do not.
                if (withAnimation) {
                    trackScreenPresentedEvent();

                    trackFragmentStartedEvent();
                }
            }
        });
    }

    // Ignores repeated navigation requests within 500 ms
    private boolean tryAcquireNavigation() {
        if (navigationPending) {
            return true;
        }

        // Example: calls at 0 ms and 300 ms make the second one return true, and a call at 600 ms
        // is allowed again.
        navigationPending = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationPending = false;
            }
        }, 500);

        return false;
    }

    /**
     * The skip link appears once readAttempts reaches the configured threshold, and a negative
     * threshold never shows it. For example, a threshold of 2 shows it after the second read has
     * started, and 0 shows it from the start. INVISIBLE keeps the link's space in the layout.
     */
    private void updateSkipButton() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (skipReadingText != null && nfcConfiguration != null) {
                        int attemptsCount = nfcConfiguration.getSkipButtonAttempts();
                        if (attemptsCount >= 0 && readAttempts >= attemptsCount) {
                            skipReadingText.setVisibility(View.VISIBLE);
                        } else {
                            skipReadingText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * A message of 0 means no text and clears the view.
     */
    private void setInstructionText(final int message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instructionText != null) {
                        if (message == 0) {
                            instructionText.setText(null);
                        } else {
                            instructionText.setText(message);
                        }
                    }
                }
            });
        }
    }

    /**
     * Toggles every child of the main layout except the header, and starts or stops the animation
     * with it; dialogs hide the layout and initViews shows it again.
     */
    private void setLayoutVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View fragmentView = getView();
                    if (fragmentView != null) {
                        RelativeLayout layout = fragmentView.findViewById(R.id.rlLayout);
                        if (layout != null) {
                            if (visible) {
                                startAnimation(true);
                            } else {
                                stopAnimation(true);
                            }

                            for (int i = 0; i < layout.getChildCount(); i++) {
                                View child = layout.getChildAt(i);
                                if (R.id.header != child.getId()) {
                                    child.setVisibility(visible ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A max of 0 makes the bar indeterminate, so (true, 0, 0, text) shows a spinning bar with a
     * label; a textId of 0 hides the label.
     */
    private void updateProgress(final boolean visible, final int progress, final int max, final int textId) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (readProgress != null) {
                        readProgress.setIndeterminate(max == 0);
                        readProgress.setProgress(progress);
                        readProgress.setMax(max);
                        readProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }

                    if (readProgressText != null) {
                        if (textId != 0) {
                            readProgressText.setText(textId);
                            readProgressText.setVisibility(View.VISIBLE);
                        } else {
                            readProgressText.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Any earlier receiver is removed first, so that repeated starts do not register two. On each
     * adapter state broadcast, NFC being on closes the dialog, restores the views and restarts
     * reading; NFC being off shows the disabled dialog.
     */
    private void registerNfcStateReceiver() {
        LogUtils.i(TAG, "Register NFC state receiver");

        unregisterNfcStateReceiver();

        nfcStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isNfcEnabled(context)) {
                    hideDialog();

                    View fragmentView = getView();
                    if (fragmentView != null) {
                        initViews(fragmentView, R.string.readid_next);
                    }

                    startReader();
                } else {
                    showNfcDisabledError();
                }
            }
        };

        Activity activity = getActivity();
        if (activity != null) {
            activity.registerReceiver(nfcStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        }
    }

    /**
     * Builder callback for a finished request. It ends session loading, resets the access control
     * flags for this attempt, counts the attempt and starts the reader with this fragment as the
     * callback. Without an activity no reader starts, but the attempt is still counted.
     */
    private void startReading(MRTDReadRequest readRequest) {
        setSessionLoading(false);
        setInstructionText(R.string.readid_waiting_for_chip);

        accessControlFailed = false;
        aidSelectionFailed = false;

        readAttempts++;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            reader = MRTDManager.readDocument(activity, readRequest, this);

            trackEvent(new NFCStarted());
        }
    }

    /**
     * The timeout setting falls back to 30000.
     */
    private void applyInternalConfiguration(MRTDReadRequestBuilder readRequestBuilder, SharedPreferences sharedPreferences) {
        InternalConfiguration internalConfiguration = new InternalConfiguration();
        internalConfiguration.setNFCMinimalIsoDepTimeout(sharedPreferences.getInt("integer_setting_minimum_iso_dep_timeout", 30000));

        // A positive block size turns extended-length APDUs on with that size; the default of 0
        // leaves the internal configuration's own values.
        int maxBufferBlockSize = sharedPreferences.getInt("integer_setting_extended_length_max_buffer_block_size", 0);
        if (maxBufferBlockSize > 0) {
            internalConfiguration.setExtendedLengthAPDUEnabled(true);
            internalConfiguration.setExtendedLengthMaxBufferBlockSize(maxBufferBlockSize);
        }

        readRequestBuilder.withInternalConfiguration(internalConfiguration);
    }

    /**
     * Maps the configured option to the builder's enum; a missing configuration, and any value not
     * listed, map to AUTO.
     */
    private MRTDReadRequestBuilder.AccessControlOption toAccessControlOption() {
        AccessControlOption accessControlOption = nfcConfiguration != null ? nfcConfiguration.getAccessControlOption() : AccessControlOption.AUTO;

        switch (accessControlOption) {
            case BAC_PREFERRED:
                return MRTDReadRequestBuilder.AccessControlOption.BAC_PREFERRED;
            case PACE_PREFERRED:
                return MRTDReadRequestBuilder.AccessControlOption.PACE_PREFERRED;
            case BAC_ONLY:
                return MRTDReadRequestBuilder.AccessControlOption.BAC_ONLY;
            case PACE_ONLY:
                return MRTDReadRequestBuilder.AccessControlOption.PACE_ONLY;
            default:
                return MRTDReadRequestBuilder.AccessControlOption.AUTO;
        }
    }

    // When images are not read, only the listed files are allowed; null allows all
    private List<Short> allowedFileIds(DocumentType documentType) {
        if (nfcConfiguration == null || nfcConfiguration.isReadImagesEnabled()) {
            return null;
        }

        // ICAO documents list 14 file IDs and EDLs list 12; any other document type gets an empty
        // list.
        List<Short> fileIds = new ArrayList<>();

        if (documentType == DocumentType.ICAO_MRTD) {
            fileIds.add((short) 0x0101);
            fileIds.add((short) 0x0103);
            fileIds.add((short) 0x0104);
            fileIds.add((short) 0x0105);
            fileIds.add((short) 0x0106);
            fileIds.add((short) 0x0108);
            fileIds.add((short) 0x0109);
            fileIds.add((short) 0x010A);
            fileIds.add((short) 0x010B);
            fileIds.add((short) 0x010C);
            fileIds.add((short) 0x010D);
            fileIds.add((short) 0x010E);
            fileIds.add((short) 0x010F);
            fileIds.add((short) 0x0110);
        } else if (documentType == DocumentType.EU_EDL) {
            fileIds.add((short) 0x0001);
            fileIds.add((short) 0x0002);
            fileIds.add((short) 0x0003);
            fileIds.add((short) 0x0004);
            fileIds.add((short) 0x0007);
            fileIds.add((short) 0x0008);
            fileIds.add((short) 0x0009);
            fileIds.add((short) 0x000A);
            fileIds.add((short) 0x000B);
            fileIds.add((short) 0x000C);
            fileIds.add((short) 0x000D);
            fileIds.add((short) 0x000E);
        }

        return fileIds;
    }

    /**
     * Only DISABLED is passed on; every other value, and a missing configuration, become AUTO.
     */
    private MRTDReadRequestBuilder.ExtendedLengthAPDUPreference getExtendedLengthPreference() {
        ExtendedLengthAPDUPreference extendedLengthAPDUPreference = nfcConfiguration != null ? nfcConfiguration.getExtendedLengthAPDUPreference() : ExtendedLengthAPDUPreference.AUTO;

        switch (extendedLengthAPDUPreference) {
            case DISABLED:
                return MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.DISABLED;
            default:
                return MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.AUTO;
        }
    }

    /**
     * Falls back to the general wireless settings when no activity handles the NFC settings
     * intent.
     */
    protected void openNfcSettings(Context context) {
        LogUtils.i(TAG, "Open NFC settings");

        if (context == null) {
            return;
        }

        try {
            context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Committable sessions are committed for remote verification, which continues in
     * onReadIDSessionCommitted or onRequestError. After a skip this happens only when the
     * commit-on-skip setting (default true) allows it, and the request spinner is shown meanwhile.
     * Otherwise the session is stored, errors are applied locally and both images are loaded.
     */
    private void finishReading(ReadIDSession readIDSession) {
        Context context = getContext();

        boolean commitEnabled = true;

        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            commitEnabled = preferences.getBoolean("boolean_setting_commit_session_for_user_skipped_enabled", true);
        }

        if (readIDSession instanceof Committable && (!skipped || commitEnabled)) {
            if (skipped) {
                setSessionRequesting(true);
            }

            if (!cancelled) {
                trackEvent(new NFCVerificationProcessStarted("remote"));
            }

            ((Committable) readIDSession).commit(this::onReadIDSessionCommitted, this::onRequestError);
        } else {
            if (!cancelled) {
                trackEvent(new NFCFinished("succeeded"));
            }

            ReadIDData.setReadIDSession(readIDSession);

            applyVerificationErrors(readIDSession);

            loadImage(readIDSession, ImageType.FACE);
            loadImage(readIDSession, ImageType.SIGNATURE);
        }
    }

    /**
     * The face and signature requests each finish by setting their loaded flag. Only the call that
     * sees both flags set stores the result and navigates. The flags are cleared with the cached
     * bitmaps on stop; until then a retry reuses the images already loaded.
     */
    protected void loadImage(final ReadIDSession session, final ImageType type) {
        LogUtils.i(TAG, "Load image: " + type);

        if (nfcConfiguration == null) {
            LogUtils.e(TAG, "downloadImage: nfcConfiguration == null");

            returnSessionExpiredError();

            return;
        }

        Bitmap bitmap = null;

        if (type == ImageType.FACE) {
            // A skip, a cached bitmap or disabled image reading settles this type without a
            // request. For example, on a retry after the signature failed, FACE settles here at
            // once from its cached bitmap.
            if (skipped || faceBitmap != null || !nfcConfiguration.isReadImagesEnabled()) {
                bitmap = faceBitmap;

                faceLoaded = true;
            }
        } else {
            if (skipped || signatureBitmap != null || !nfcConfiguration.isReadImagesEnabled()) {
                bitmap = signatureBitmap;

                signatureLoaded = true;
            }
        }

        // The same three conditions end the call; it navigates only when the other type has
        // settled too.
        if (skipped || bitmap != null || !nfcConfiguration.isReadImagesEnabled()) {
            if (faceLoaded && signatureLoaded) {
                NfcResultStore.store(session, faceBitmap, signatureBitmap);

                trackFragmentSucceededEvent();

                nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
            }

            return;
        }

        // Without a session, nothing is stored before navigating, unlike the empty-image cases
        // further down.
        if (session == null) {
            if (type == ImageType.FACE) {
                faceLoaded = true;
            } else {
                signatureLoaded = true;
            }

            LogUtils.d(TAG, "No image data. Echo is disabled or the data is filtered on the server.");

            if (faceLoaded && signatureLoaded) {
                trackFragmentSucceededEvent();
                nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
            }

            return;
        }

        DocumentContent documentContent = session.getDocumentContent();
        if (documentContent == null) {
            if (type == ImageType.FACE) {
                faceLoaded = true;
            } else {
                signatureLoaded = true;
            }

            LogUtils.d(TAG, "No image data. Echo is disabled or the data is filtered on the server.");

            if (faceLoaded && signatureLoaded) {
                trackFragmentSucceededEvent();
                nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
            }

            return;
        }

        List<? extends Image> images;

        if (type == ImageType.FACE) {
            images = documentContent.getFaceImages();
        } else {
            images = documentContent.getSignatureImages();
        }

        // A missing image of this type counts as settled with a null bitmap, so the stored result
        // can hold one image or none.
        if (images == null || images.isEmpty()) {
            if (type == ImageType.FACE) {
                faceLoaded = true;
            } else {
                signatureLoaded = true;
            }

            LogUtils.d(TAG, type + " image does not exist.");

            if (faceLoaded && signatureLoaded) {
                NfcResultStore.store(session, faceBitmap, signatureBitmap);

                trackFragmentSucceededEvent();
                nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
            }

            return;
        }

        // Only the first image in the list is used.
        Image image = images.get(0);
        if (image == null) {
            if (type == ImageType.FACE) {
                faceLoaded = true;
            } else {
                signatureLoaded = true;
            }

            LogUtils.d(TAG, type + " image does not exist.");

            if (faceLoaded && signatureLoaded) {
                NfcResultStore.store(session, faceBitmap, signatureBitmap);

                trackFragmentSucceededEvent();
                nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
            }

            return;
        }

        Completable completable = image.getImage(Bitmap.class);
        if (completable == null) {
            if (type == ImageType.FACE) {
                faceLoaded = true;
            } else {
                signatureLoaded = true;
            }

            LogUtils.d(TAG, type + " image does not exist.");

            if (faceLoaded && signatureLoaded) {
                NfcResultStore.store(session, faceBitmap, signatureBitmap);

                trackFragmentSucceededEvent();
                nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
            }

            return;
        }

        // Asynchronous load. Success caches the bitmap and settles the type; failure goes to
        // ImageErrorHandler and leaves the type unsettled, so navigation waits for a retry.
        // Example: with FACE pending and SIGNATURE empty, the signature call returns early, and
        // the later face success sees both flags set and navigates.
        completable.andThen(new SuccessHandler<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                if (type == ImageType.FACE) {
                    faceBitmap = result;
                    faceLoaded = true;
                } else {
                    signatureBitmap = result;
                    signatureLoaded = true;
                }

                if (faceLoaded && signatureLoaded) {
                    NfcResultStore.store(session, faceBitmap, signatureBitmap);

                    trackFragmentSucceededEvent();

                    nextTo(getNextFragmentClass(), getNextFragmentArguments(), false);
                }
            }
        }, new ImageErrorHandler(this, type, session));
    }

    /**
     * Returns false without a context, an NFC service or an adapter; each call that finds the
     * service also tracks an enabled or disabled event.
     */
    protected boolean isNfcEnabled(Context context) {
        if (context == null) {
            return false;
        }

        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            NfcAdapter adapter = manager.getDefaultAdapter();

            if (adapter != null && adapter.isEnabled()) {
                trackEvent(new NFCEnabled());
            } else {
                trackEvent(new NFCDisabled());
            }

            return adapter != null && adapter.isEnabled();
        }

        return false;
    }

    /**
     * Selects which document image loadImage requests, and which cached bitmap and flag it uses.
     */
    enum ImageType {
        FACE, SIGNATURE
    }
}
