// Stand-in for the IDES recognition engine: the result of processing one image.
package com.wellenix.ides;

import android.graphics.Bitmap;

import java.util.Map;

public class Document {

    /** DONE when the image is good enough to keep, NEED_MORE when another image is wanted. */
    public enum Action {
        DONE,
        NEED_MORE
    }

    private final Action action;
    private Bitmap documentImage;
    private final Map<String, ImageQualityCheck> imageQualityChecks;

    public Document(Action action, Bitmap documentImage, Map<String, ImageQualityCheck> imageQualityChecks) {
        this.action = action;
        this.documentImage = documentImage;
        this.imageQualityChecks = imageQualityChecks;
    }

    public Action getAction() {
        return action;
    }

    public Bitmap getDocumentImage() {
        return documentImage;
    }

    public void setDocumentImage(Bitmap documentImage) {
        this.documentImage = documentImage;
    }

    /** Checks by name: FullDocumentInViewCheck, BlurCheck, GlareCheck, LowResolutionCheck. */
    public Map<String, ImageQualityCheck> getImageQualityChecks() {
        return imageQualityChecks;
    }

    @Override
    public String toString() {
        return "Document{" + action + ", " + (documentImage == null ? "no image"
                : documentImage.getWidth() + "x" + documentImage.getHeight()) + ", " + imageQualityChecks + "}";
    }
}
