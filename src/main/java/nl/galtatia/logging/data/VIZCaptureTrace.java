package nl.galtatia.logging.data;

/**
 * The events of one VIZ capture, in order.
 */
public class VIZCaptureTrace {
}
