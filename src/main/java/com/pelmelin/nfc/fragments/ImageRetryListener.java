/*
 * Handles the retry button of the image error prompt: it clears the fragment's retryPending flag
 * and requests both images again.
 */
package com.pelmelin.nfc.fragments;

import android.content.DialogInterface;

class ImageRetryListener implements DialogInterface.OnClickListener {

    final ImageErrorHandler errorHandler;

    ImageRetryListener(final ImageErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorHandler.fragment.retryPending = false;

        // An image that was already cached settles at once in loadImage, so only the failed one is
        // fetched again.
        errorHandler.fragment.loadImage(errorHandler.session, NfcReadFragment.ImageType.FACE);
        errorHandler.fragment.loadImage(errorHandler.session, NfcReadFragment.ImageType.SIGNATURE);
    }
}
