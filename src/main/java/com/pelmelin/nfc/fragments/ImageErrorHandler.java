/*
 * Handles a failed face or signature image request from NfcReadFragment.loadImage. It logs the
 * failure and passes the error, with an ImageRetryListener built from this handler's fragment,
 * type and session, to the fragment's handleError.
 */
package com.pelmelin.nfc.fragments;

import com.pelmelin.core.utils.LogUtils;

import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;

class ImageErrorHandler implements ErrorHandler {

    final NfcReadFragment fragment;

    final NfcReadFragment.ImageType type;
    final ReadIDSession session;

    ImageErrorHandler(final NfcReadFragment fragment, final NfcReadFragment.ImageType type, final ReadIDSession session) {
        this.fragment = fragment;

        this.type = type;
        this.session = session;
    }

    @Override
    public void onError(Throwable throwable) {
        LogUtils.w(NfcReadFragment.TAG, "Requesting " + type + " image failed.", throwable);

        // Both image requests can fail; the shared flag lets only the first failure open a retry
        // prompt.
        if (!fragment.retryPending) {
            fragment.retryPending = true;

            ImageRetryListener retryListener = new ImageRetryListener(this);

            fragment.handleError(throwable, retryListener, true);
        }
    }
}
