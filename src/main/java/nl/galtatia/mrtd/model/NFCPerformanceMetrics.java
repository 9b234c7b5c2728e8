/*
 * Holds one NFCPerformanceMetric slot per reader phase: access control, LDS buffering,
 * verification and document. Each slot is filled only by its setter and stays null until then, so
 * readers must check for null before using a phase.
 */
package nl.galtatia.mrtd.model;

/**
 * The performance metric of each reader phase; a phase not yet logged is null.
 */
public class NFCPerformanceMetrics {
    private NFCPerformanceMetric accessControl;
    private NFCPerformanceMetric document;
    private NFCPerformanceMetric ldsBuffering;
    private NFCPerformanceMetric verification;

    public NFCPerformanceMetric getAccessControl() {
        return accessControl;
    }

    /**
     * Replaces any metric stored earlier for this phase, and passing null empties the slot again;
     * the same holds for the other three setters.
     */
    public void setAccessControl(NFCPerformanceMetric accessControl) {
        this.accessControl = accessControl;
    }

    public NFCPerformanceMetric getDocument() {
        return document;
    }

    public void setDocument(NFCPerformanceMetric document) {
        this.document = document;
    }

    public NFCPerformanceMetric getLdsBuffering() {
        return ldsBuffering;
    }

    public void setLdsBuffering(NFCPerformanceMetric ldsBuffering) {
        this.ldsBuffering = ldsBuffering;
    }

    public NFCPerformanceMetric getVerification() {
        return verification;
    }

    public void setVerification(NFCPerformanceMetric verification) {
        this.verification = verification;
    }
}
