package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class QualityCriteria implements Serializable {
    private final QualityCriterion noFinger;
    private final QualityCriterion noGlare;
    private final QualityCriterion sharpImage;

    public QualityCriteria(QualityCriterion noFinger, QualityCriterion noGlare, QualityCriterion sharpImage) {
        this.noFinger = noFinger;
        this.noGlare = noGlare;
        this.sharpImage = sharpImage;
    }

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
