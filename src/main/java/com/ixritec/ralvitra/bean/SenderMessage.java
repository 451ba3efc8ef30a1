package com.ixritec.ralvitra.bean;

/** A message that came from a device; from is its did. */
public class SenderMessage {
    /**
     * The sending device's did; here it is set only by the constructor.
     */
    protected String from;

    public SenderMessage(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }
}
