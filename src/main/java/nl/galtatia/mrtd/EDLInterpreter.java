package nl.galtatia.mrtd;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.mrtd.model.DocumentContent;

import org.jmrtd.lds.icao.DG2File;

/**
 * Collects the EU driving licence data groups (DG6 is an ICAO-style portrait file). Turning them
 * into content is not implemented yet: {@link #interpret()} gives no content.
 */
public class EDLInterpreter {
    private COMFile com;
    private DG1File dg1;
    private DG5File dg5;
    private DG2File dg6;
    private DG11File dg11;
    private DG12File dg12;

    public EDLInterpreter withCOM(COMFile com) {
        this.com = com;
        return this;
    }

    public EDLInterpreter withDG1(DG1File dg1) {
        this.dg1 = dg1;
        return this;
    }

    public EDLInterpreter withDG5(DG5File dg5) {
        this.dg5 = dg5;
        return this;
    }

    public EDLInterpreter withDG6(DG2File dg6) {
        this.dg6 = dg6;
        return this;
    }

    public EDLInterpreter withDG11(DG11File dg11) {
        this.dg11 = dg11;
        return this;
    }

    public EDLInterpreter withDG12(DG12File dg12) {
        this.dg12 = dg12;
        return this;
    }

    /** @return null until eDL interpretation is implemented */
    public DocumentContent interpret() {
        return null;
    }
}
