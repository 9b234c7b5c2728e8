package nl.galtatia.logging.data;

/**
 * The VIZ captures of the front, the back and a custom page.
 */
public class VIZ {
    /**
     * Each side stays null until set. The getters then return null, not an empty capture.
     */
    private VIZCapture front;
    private VIZCapture back;
    private VIZCapture custom;

    public VIZCapture getFront() { return front; }
    public void setFront(VIZCapture front) { this.front = front; }
    public VIZCapture getBack() { return back; }
    public void setBack(VIZCapture back) { this.back = back; }
    public VIZCapture getCustom() { return custom; }
    public void setCustom(VIZCapture custom) { this.custom = custom; }
}
