/*
 * Holds one metric per reader phase, each null until its setter is called. There are no getters,
 * so a metric is replaced whole rather than edited.
 */
package nl.galtatia.logging.data;

/**
 * The performance metric of each reader phase.
 */
public class NFCPerformanceMetrics {
    /**
     * The four phases carry the same names as the lists in NFCCommunicationStatusCodeCounts.
     */
    private NFCPerformanceMetric accessControl;
    private NFCPerformanceMetric document;
    private NFCPerformanceMetric ldsBuffering;
    private NFCPerformanceMetric verification;

    public void setAccessControl(NFCPerformanceMetric metric) { this.accessControl = metric; }
    public void setDocument(NFCPerformanceMetric metric) { this.document = metric; }
    public void setLdsBuffering(NFCPerformanceMetric metric) { this.ldsBuffering = metric; }
    public void setVerification(NFCPerformanceMetric metric) { this.verification = metric; }
}
