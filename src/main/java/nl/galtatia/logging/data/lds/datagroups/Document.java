/*
 * Collects what was logged for each chip file in one place: one set of fields for ICAO files and a
 * second, separate set for EU driving-licence files. Each field stays null until its setter is
 * called, so the fields present show which files were logged. Only dg1 has a getter, which lets
 * code read the ICAO DG1 summary back after it is attached.
 */
package nl.galtatia.logging.data.lds.datagroups;

import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;

/**
 * What was logged of each file read from the chip, ICAO or EU eDL.
 */
public class Document {
    /**
     * EF.COM uses a different type in each standard, so an ICAO document and an eDL fill different
     * fields.
     */
    private ICAOEFCOM EFCOM;
    /**
     * EF.SOD has a single type shared by both standards.
     */
    private EFSOD EFSOD;
    private ICAODG1 dg1;
    private ICAODG2 dg2;
    private ICAODG7 dg7;
    private ICAODG11 dg11;
    private ICAODG12 dg12;
    private ICAODG14 dg14;
    private ICAODG15 dg15;
    /**
     * The eDL set holds EF.COM and DG1, DG5, DG11 and DG12. The ICAO set holds EF.COM and DG1,
     * DG2, DG7, DG11, DG12, DG14 and DG15.
     */
    private EDLEFCOM edlEFCOM;
    private EDLDG1 edldg1;
    private EDLDG5 edldg5;
    private EDLDG11 edldg11;
    private EDLDG12 edldg12;

    public void setEFCOM(ICAOEFCOM efcom) { this.EFCOM = efcom; }
    public void setEFSOD(EFSOD efsod) { this.EFSOD = efsod; }
    public ICAODG1 getDg1() { return dg1; }
    public void setDg1(ICAODG1 dg1) { this.dg1 = dg1; }
    public void setDg2(ICAODG2 dg2) { this.dg2 = dg2; }
    public void setDg7(ICAODG7 dg7) { this.dg7 = dg7; }
    public void setDg11(ICAODG11 dg11) { this.dg11 = dg11; }
    public void setDg12(ICAODG12 dg12) { this.dg12 = dg12; }
    public void setDg14(ICAODG14 dg14) { this.dg14 = dg14; }
    public void setDg15(ICAODG15 dg15) { this.dg15 = dg15; }
    public void setEdlEFCOM(EDLEFCOM edlEFCOM) { this.edlEFCOM = edlEFCOM; }
    public void setEdldg1(EDLDG1 edldg1) { this.edldg1 = edldg1; }
    public void setEdldg5(EDLDG5 edldg5) { this.edldg5 = edldg5; }
    public void setEdldg11(EDLDG11 edldg11) { this.edldg11 = edldg11; }
    public void setEdldg12(EDLDG12 edldg12) { this.edldg12 = edldg12; }
}
