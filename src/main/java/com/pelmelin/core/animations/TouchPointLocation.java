package com.pelmelin.core.animations;

/**
 * Position of a touch point (e.g. an NFC antenna or chip) relative to the centre of its image, as
 * a fraction of half the image width and height: -1 and 1 are the edges.
 */
public interface TouchPointLocation {

    /**
     * E.g. 0.5 lies a quarter of the image width from the centre.
     */
    float getOffsetXPercentage();

    float getOffsetYPercentage();
}
