/*
 * Builds a correction form from the current NFC access key and rebuilds a key from the edited
 * values. onCreateView decides the inputs by the key's type and stores them in fields, and
 * getNextFragmentClass later reads them back by position. Invalid entries are marked on their
 * field and make getNextFragmentClass return null, which keeps the user on this screen. On success
 * it replaces the key on the inherited nfcConfiguration and returns the read screen. Dates leave
 * in the configured display format and come back as YYMMDD.
 */
package com.pelmelin.nfc.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.results.CANNFCAccessKey;
import com.pelmelin.core.results.EDLNFCAccessKey;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.FormatUtils;
import com.pelmelin.nfc.R;

/**
 * Lets the user correct the access data after the chip refused it: document number and dates for
 * BAC, the CAN, or the MRZ of a driving licence, depending on the current key. Dates are entered in
 * the configured date format (the separator may be left out). "Next" stores the corrected key and
 * reads the chip again; back reads it with the unchanged key.
 */
public class ManualInputFragment extends NfcFormFragment {

    /**
     * Inputs in the order onCreateView adds them; for an ICAO key index 0 is the document number,
     * 1 the birth date and 2 the expiry date. Null until the view is created.
     */
    private EditText[] fields;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = createContent(requireContext());
        addText(content, getString(R.string.readid_manual_input_title));

        NFCAccessKey nfcAccessKey = ReadIDData.getNFCAccessKey();
        if (nfcAccessKey instanceof ICAONFCAccessKey) {
            ICAONFCAccessKey key = (ICAONFCAccessKey) nfcAccessKey;
            // Stored dates are YYMMDD and are shown converted to the configured date format.
            fields = new EditText[]{
                    addField(content, R.string.readid_document_number, key.getDocumentNumber(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
                    addField(content, R.string.readid_date_of_birth, formatDate(key.getDateOfBirth()), InputType.TYPE_CLASS_DATETIME),
                    addField(content, R.string.readid_date_of_expiry, formatDate(key.getDateOfExpiry()), InputType.TYPE_CLASS_DATETIME)};
        } else if (nfcAccessKey instanceof CANNFCAccessKey) {
            fields = new EditText[]{addField(content, R.string.readid_can, ((CANNFCAccessKey) nfcAccessKey).getCAN(), InputType.TYPE_CLASS_NUMBER)};
        } else if (nfcAccessKey instanceof EDLNFCAccessKey) {
            fields = new EditText[]{addField(content, R.string.readid_mrz, ((EDLNFCAccessKey) nfcAccessKey).getMRZ(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)};
        } else {
            // An unknown key type gets no inputs, so getNextFragmentClass returns null and Next
            // never leaves this screen.
            fields = new EditText[0];
        }
        return finishContent(content, R.string.readid_next);
    }

    private EditText addField(LinearLayout content, @StringRes int hint, String value, int inputType) {
        EditText field = new EditText(content.getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setText(value);
        content.addView(field);
        return field;
    }

    /**
     * Without a configuration the date is shown unchanged as YYMMDD.
     */
    private String formatDate(String yymmdd) {
        return configuration != null ? FormatUtils.formatDate(configuration, yymmdd) : yymmdd;
    }

    /**
     * The entered date as YYMMDD, or null when it does not have six characters.
     */
    private String parseDate(EditText field) {
        // Relies on configuration being non-null, which getNextFragmentClass checks first.
        // Removing the separator makes, with separator '.', both 'DD.MM.YY' and 'DDMMYY' six
        // characters long before FormatUtils reorders them to YYMMDD.
        String date = field.getText().toString().trim().replace(configuration.getDateSeparator(), "");
        // Only the length is checked here: five or seven characters give null.
        return date.length() == 6 ? FormatUtils.formatDateToYYMMDD(configuration.getDateFormat(), date) : null;
    }

    private String readField(EditText field) {
        // Trimming makes an entry of only spaces count as empty.
        String value = field.getText().toString().trim();
        if (value.isEmpty()) {
            field.setError(getString(R.string.readid_manual_input_invalid));
            return null;
        }
        return value;
    }

    /**
     * Stores the corrected key and goes back to reading; stays (returns null) while an entry is
     * invalid.
     */
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        NFCAccessKey nfcAccessKey = ReadIDData.getNFCAccessKey();
        // A missing configuration, a view not yet created or an unknown key type (no inputs) all
        // keep the user here.
        if (nfcConfiguration == null || configuration == null || fields == null || fields.length == 0) {
            return null;
        }
        NFCAccessKey newKey;
        if (nfcAccessKey instanceof ICAONFCAccessKey) {
            // All three entries are read before deciding, so every invalid one is marked in the
            // same pass, not just the first.
            String documentNumber = readField(fields[0]);
            String dateOfBirth = parseDate(fields[1]);
            String dateOfExpiry = parseDate(fields[2]);
            // readField marks its own field, but parseDate does not, so invalid dates are marked
            // here.
            if (dateOfBirth == null) {
                fields[1].setError(getString(R.string.readid_manual_input_invalid));
            }
            if (dateOfExpiry == null) {
                fields[2].setError(getString(R.string.readid_manual_input_invalid));
            }
            if (documentNumber == null || dateOfBirth == null || dateOfExpiry == null) {
                return null;
            }
            // The document type is carried over from the old key.
            newKey = new ICAONFCAccessKey(documentNumber, dateOfBirth, dateOfExpiry, nfcAccessKey.getDocumentType());
        } else {
            // With the key unchanged since onCreateView, only CAN and EDL keys reach here, each
            // with exactly one input.
            String value = readField(fields[0]);
            if (value == null) {
                return null;
            }
            // Anything that is not a CAN key is rebuilt as an EDL key, whose constructor takes no
            // document type.
            newKey = nfcAccessKey instanceof CANNFCAccessKey ? new CANNFCAccessKey(value, nfcAccessKey.getDocumentType()) : new EDLNFCAccessKey(value);
        }
        // The corrected key replaces the old one before the read screen is returned, so the next
        // read uses it.
        nfcConfiguration.setNfcAccessKey(newKey);
        return NfcReadFragment.class;
    }

    @Override
    protected String getScreenName() {
        return "nfc_manual_input";
    }
}
