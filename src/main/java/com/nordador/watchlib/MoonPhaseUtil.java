/*
 * Turns a calendar's instant into the moon's age fraction by counting days since a known new moon
 * and wrapping by the mean synodic month. Only epoch milliseconds are read, so the calendar's time
 * zone makes no difference.
 */
package com.nordador.watchlib;

import java.util.Calendar;

/** The moon's phase from the mean length of the synodic month. */
public class MoonPhaseUtil {

    private static final double SYNODIC_MONTH_DAYS = 29.530588853;
    /** The new moon of 6 January 2000, 18:14 UTC. */
    private static final long KNOWN_NEW_MOON_MS = 947182440000L;
    private static final double DAY_MS = 86400000.0;
    private static final MoonPhaseUtil instance = new MoonPhaseUtil();

    public static MoonPhaseUtil getInstance() {
        return instance;
    }

    /** The moon's age as a fraction of the synodic month: 0 at new moon, 0.5 at full, always below 1. */
    public double computeMoonPhase(Calendar calendar) {
        double days = (calendar.getTimeInMillis() - KNOWN_NEW_MOON_MS) / DAY_MS;
        // Java's % keeps the sign of the dividend, so dates before the reference give a negative
        // remainder; adding a month and wrapping again maps -7 days, for example, to 22.53.
        double age = (days % SYNODIC_MONTH_DAYS + SYNODIC_MONTH_DAYS) % SYNODIC_MONTH_DAYS;
        return age / SYNODIC_MONTH_DAYS;
    }
}
