/*
 * Splits a stopwatch's elapsed milliseconds into hours, minutes and seconds; validateTime throws
 * when any field is outside its bounds.
 */
package com.torreto.playpauserec;

public class DisplayTime {
    public int hrs;
    public int mins;
    public int secs;

    void InitDisplayTime (StopWatch pStopWatch) throws Exception {
        // For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds.
        secs = (int)(pStopWatch.getCurrentLapsed() / 1000);
        mins = secs / 60;
        secs = secs % 60;
        // For sake of simplicity lets not handle more than 24 hours
        hrs  = mins / 60;
        mins = mins % 60;
    }

    boolean validateTime() throws Exception{
        boolean isValid = true;
        if (hrs < 0 || hrs > 24) { isValid = false; }
        if (mins < 0 || mins > 60){ isValid = false; }
        if (secs < 0 || secs > 60){ isValid = false; }
        if (!isValid) {
            throw  new Exception ("Invalid Time set");
        }
        return true;
    }
}
