/*
 * Pins the ReaderStatus transitions that MRTDReader relies on: states keep their identity under
 * withReason, a non-fatal exception never leaves FAILED_FATAL, cancel ends in FAILED_FATAL, and of
 * the four states only FAILED_FATAL stops reading.
 */
package nl.galtatia.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import nl.galtatia.mrtd.ReaderStatus.ReasonCode;

import org.junit.Test;

/** The reader's state transitions that MRTDReader compares with {@code ==}. */
public class ReaderStatusTest {

    @Test
    public void failuresAndCancelMoveTheStateForwardOnly() {
        // assertSame rather than assertEquals, because the reader compares states with ==.
        assertSame(ReaderStatus.READING, ReaderStatus.READING.withReason(ReasonCode.FINE));

        assertSame(ReaderStatus.FAILED_CAN_CONTINUE, ReaderStatus.nextStateAfterNonFatalException(ReaderStatus.INIT));
        assertSame(ReaderStatus.FAILED_CAN_CONTINUE, ReaderStatus.nextStateAfterNonFatalException(ReaderStatus.READING));
        assertSame(ReaderStatus.FAILED_CAN_CONTINUE, ReaderStatus.nextStateAfterNonFatalException(ReaderStatus.FAILED_CAN_CONTINUE));
        // An already fatal state is not downgraded to FAILED_CAN_CONTINUE.
        assertSame(ReaderStatus.FAILED_FATAL, ReaderStatus.nextStateAfterNonFatalException(ReaderStatus.FAILED_FATAL));

        ReaderStatus cancelled = ReaderStatus.nextStateAfterCancel(ReaderStatus.READING);
        assertSame(ReaderStatus.FAILED_FATAL, cancelled);
        // A cancel from READING reports UNKNOWN, while a fatal state that already carries TAG_LOST
        // keeps that reason.
        assertEquals(ReasonCode.UNKNOWN, cancelled.getReason());
        ReaderStatus lost = ReaderStatus.FAILED_FATAL.withReason(ReasonCode.TAG_LOST);
        assertEquals(ReasonCode.TAG_LOST, ReaderStatus.nextStateAfterCancel(lost).getReason());

        assertTrue(ReaderStatus.FAILED_FATAL.shouldStopReading());
        for (ReaderStatus going : new ReaderStatus[]{ReaderStatus.INIT, ReaderStatus.READING, ReaderStatus.FAILED_CAN_CONTINUE}) {
            assertFalse(going.shouldStopReading());
        }
    }
}
