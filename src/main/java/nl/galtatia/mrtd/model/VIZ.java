package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * How the front, back and custom page captures went; each may be null.
 */
public class VIZ implements Serializable {
    private VIZCapture front;
    private VIZCapture back;
    private VIZCapture custom;

    public VIZCapture getFront() {
        return front;
    }

    /**
     * The setters store the capture as given; passing null clears that page's record.
     */
    public void setFront(VIZCapture front) {
        this.front = front;
    }

    public VIZCapture getBack() {
        return back;
    }

    public void setBack(VIZCapture back) {
        this.back = back;
    }

    public VIZCapture getCustom() {
        return custom;
    }

    public void setCustom(VIZCapture custom) {
        this.custom = custom;
    }
}
