/*
 * Groups the finger, glare and sharpness checks of one capture, each a QualityCriterion. The class
 * has no constructor arguments or setters, so each field stays null unless it is assigned from
 * outside this class.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class QualityCriteria implements Serializable {
    private QualityCriterion noFinger;
    private QualityCriterion noGlare;
    private QualityCriterion sharpImage;

    public QualityCriterion getNoFinger() {
        return noFinger;
    }

    public QualityCriterion getNoGlare() {
        return noGlare;
    }

    public QualityCriterion getSharpImage() {
        return sharpImage;
    }
}
