package com.tellelor.game.core.slot;

import java.util.Date;

public class Promotion {
    /* State */
    public static int STATE_COMMING = 0;
    public static int STATE_ACTIVE = 1;
    public static int STATE_EXPIRED = 2;
    /* Last computed state */
    public int lastState;
    /* Start time */
    public final Date startTime;
    /* Duration */
    public final long duration;
    /* Rate */
    public final int rate;
    /* For efficiency, convert server time to local time to check */
    public final long localStartTime;
    /* For efficiency */
    public final long localEndTime;
    
    /**
     * Boundaries belong to the later state: start 5000 and duration 1000 give coming at 4999,
     * active at 5000, expired at 6000.
     */
    public int computeState(long localTime) {
        if (localEndTime <= localTime) {
            return STATE_EXPIRED;
        } else if (localStartTime <= localTime) {
            return STATE_ACTIVE;
        } else {
            return STATE_COMMING;
        }
    }
    
    public Promotion(Date startTime, long localTime, long duration, int rate) {
        this.startTime = startTime;
        this.duration = duration;
        this.rate = rate;
        /* For efficiency, convert server time to local time */
        this.localStartTime = this.startTime.getTime() - localTime;
        // The start is stored as startTime minus the given localTime, e.g. 10000 - 4000 = 6000;
        // the end adds the duration.
        this.localEndTime = this.localStartTime + duration;
        
    }
}
