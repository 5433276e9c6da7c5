/*
 * format divides whole values only: 125432 ms gives 125 s, then 2 minutes and 5 seconds, so
 * "2:05"; 59999 ms gives "0:59", and minutes do not roll into hours, so 3725000 ms gives "62:05".
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class TimeFormatter
{
    /**
     * Formats a time in milliseconds as minutes and two-digit seconds, "m:ss".
     */
    static String format(int ms)
    {
        int seconds = ms / 1000;
        int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
