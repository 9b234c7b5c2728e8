/*
 * Timestamps come from uptimeMillis in milliseconds, which does not advance during deep sleep.
 */
package nl.galtatia.nfcjmrtd.utils;

import android.os.SystemClock;

public class Stopwatch {
    public static TimeMark markNow() {
        return new TimeMark(SystemClock.uptimeMillis());
    }

    public static class TimeMark {

        private final long millis;

        public TimeMark(long millis) {
            this.millis = millis;
        }

        /**
         * Positive when other was marked earlier.
         */
        public long elapsedSince(TimeMark other) {
            return millis-other.millis;
        }
    }
}
