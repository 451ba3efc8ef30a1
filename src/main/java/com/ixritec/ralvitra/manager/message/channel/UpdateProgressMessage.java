package com.ixritec.ralvitra.manager.message.channel;

import com.ixritec.ralvitra.bean.SenderMessage;

/** Firmware upgrade progress of a device (status 4/8 failed, 7 done). */
public class UpdateProgressMessage extends SenderMessage {
    private int status;

    public UpdateProgressMessage(String from, int status) {
        super(from);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
