package com.ixritec.ralvitra.bean.export;

/** Server clock, ms since the epoch. */
public class ServerTime {
    private long ts;

    /**
     * Fixed at construction, in milliseconds like System.currentTimeMillis().
     */
    public ServerTime(long ts) {
        this.ts = ts;
    }

    public long getTs() {
        return ts;
    }
}
