/*
 * Builds the post-read result screen in code from the NFCResult held by NfcResultStore, using the
 * column, text and button helpers of NfcFormFragment. The title and the done button are always
 * added; each other section needs its data, and the image, warning and check sections also need
 * nfcConfiguration to enable them. Warnings come from the error map in ReadIDData, not from the
 * stored result.
 */
package com.pelmelin.nfc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.fragments.Finish;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.results.NFCResult;
import com.pelmelin.nfc.results.NfcResultStore;

import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Shows the stored NFC result: the face image, the document dates, the verification warnings and
 * the security checks, each as enabled in the NFCConfiguration. The button finishes the flow; back
 * reads the chip again.
 */
public class NfcResultFragment extends NfcFormFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout content = createContent(context);

        NFCResult result = NfcResultStore.get();
        // Null when no result is stored or the result has no session; the dates section is then
        // skipped.
        DocumentContent documentContent = result != null && result.getReadIDSession() != null ? result.getReadIDSession().getDocumentContent() : null;

        addText(content, getString(R.string.readid_nfc_result_title));
        // A null nfcConfiguration hides this section, as it does the warnings and the security
        // checks.
        if (nfcConfiguration != null && nfcConfiguration.isShowFaceImageEnabled() && result != null && result.getFaceImage() != null) {
            ImageView faceImage = new ImageView(context);
            faceImage.setAdjustViewBounds(true);
            faceImage.setImageBitmap(result.getFaceImage());
            content.addView(faceImage);
        }
        // configuration is needed because FormatUtils.formatDate takes it along with each date.
        if (documentContent != null && configuration != null) {
            addText(content, getString(R.string.readid_nfc_result_document,
                    documentContent.getIssuingCountry(),
                    FormatUtils.formatDate(configuration, documentContent.getDateOfBirth()),
                    FormatUtils.formatDate(configuration, documentContent.getDateOfExpiry())));
        }
        // When enabled, this always adds a line: the warnings, or the verified text when there are
        // none.
        if (nfcConfiguration != null && nfcConfiguration.isShowVerificationResultEnabled()) {
            addText(content, getVerificationText());
        }
        // Each link of the chain is checked for null; a missing status leaves out the whole
        // security section.
        if (nfcConfiguration != null && nfcConfiguration.isShowSecurityResultEnabled() && result != null && result.getReadIDSession() != null
                && result.getReadIDSession().getNFCSession() != null && result.getReadIDSession().getNFCSession().getVerificationStatus() != null) {
            VerificationStatus status = result.getReadIDSession().getNFCSession().getVerificationStatus();
            // The format string gets five verdicts in the order HT, DS, CS, AA, EACCA.
            addText(content, getString(R.string.readid_nfc_result_security,
                    verdict(status.getHT()), verdict(status.getDS()), verdict(status.getCS()), verdict(status.getAA()), verdict(status.getEACCA())));
        }
        return finishContent(content, R.string.readid_done);
    }

    /**
     * The warnings recorded for the read chip, or that there are none.
     */
    private String getVerificationText() {
        StringBuilder text = new StringBuilder();
        // Only the keys of the error map are read, in the map's own iteration order; its values
        // are not used here.
        for (ErrorCode errorCode : ReadIDData.getErrors().keySet()) {
            // Only these three codes have a warning; any other code maps to 0 and is skipped
            // below.
            int warning = errorCode == ErrorCode.PASSIVE_AUTHENTICATION_ERROR ? R.string.readid_passive_authentication_warning
                    : errorCode == ErrorCode.CLONE_DETECTION_ERROR ? R.string.readid_clone_detection_warning
                    : errorCode == ErrorCode.DOCUMENT_EXPIRED ? R.string.readid_document_expired_warning : 0;
            if (warning != 0) {
                text.append(getString(warning)).append('\n');
            }
        }
        // trim drops the newline after the last warning, so two warnings give "A\nB". If only
        // unlisted codes are recorded, the text is empty and the verified text is shown.
        return text.length() > 0 ? text.toString().trim() : getString(R.string.readid_nfc_result_verified);
    }

    private String verdict(VerificationStatus.Verdict verdict) {
        // A null verdict is shown the same way as the default branch.
        if (verdict == null) {
            return getString(R.string.readid_verdict_unknown);
        }
        switch (verdict) {
            case NOT_PRESENT:
                return getString(R.string.readid_verdict_not_present);
            case PRESENT_NOT_CHECKED:
                return getString(R.string.readid_verdict_not_checked);
            case PRESENT_FAILED:
                return getString(R.string.readid_verdict_failed);
            case PRESENT_SUCCEEDED:
                return getString(R.string.readid_verdict_succeeded);
            default:
                return getString(R.string.readid_verdict_unknown);
        }
    }

    @Override
    protected String getScreenName() {
        return "nfc_result";
    }

    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // The next screen ends the flow and gets the empty arguments from NfcFormFragment.
        return Finish.class;
    }
}
