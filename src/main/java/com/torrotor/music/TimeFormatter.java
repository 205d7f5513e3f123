/*
 * Turns a millisecond count into a minutes-and-seconds string using US digits.
 */
package com.torrotor.music;

import java.util.Locale;

/**
 * Formats playback times for the controls.
 */
final class TimeFormatter {

    private TimeFormatter() {}

    /**
     * Milliseconds as "m:ss", for example 65000 gives "1:05".
     */
    static String format(int ms) {
        // Integer division drops the leftover milliseconds, and minutes never roll over into
        // hours: 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
