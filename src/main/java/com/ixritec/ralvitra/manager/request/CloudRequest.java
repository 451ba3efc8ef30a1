package com.ixritec.ralvitra.manager.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to a device through the cloud: cmd, to (the device, or the parent of a sub-device),
 * sid (the sub-device). The reply comes back with the same msgId. sendCount is the number of
 * resends left when needResend is set; timeout() is told each time a reply did not come in time.
 */
public abstract class CloudRequest {

    public static final long TIMEOUT_MS = 5000;

    protected String cmd;
    protected String to;
    protected String sid;
    protected boolean needResend = false;
    protected int sendCount = 0;
    protected boolean isWan = false;
    protected int msgId;
    protected JSONObject body;
    private long sentAt;

    public JSONObject toJson() throws JSONException {
        JSONObject json = body != null ? new JSONObject(body.toString()) : new JSONObject();
        json.put("cmd", cmd);
        json.put("to", to);
        if (sid != null) {
            json.put("sid", sid);
        }
        json.put("msgId", msgId);
        return json;
    }

    public String getTo() {
        return to;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public void markSent() {
        sentAt = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - sentAt > TIMEOUT_MS;
    }

    /** True when the request should go out once more after a timeout (one resend used up). */
    public boolean useResend() {
        if (needResend && sendCount > 0) {
            sendCount--;
            return true;
        }
        return false;
    }

    /** A reply arrived: code 0 is success. */
    public void handleReply(JSONObject json) throws JSONException {
        if (json.optInt("code", 0) == 0) {
            onSuccess(json);
        } else {
            onFail();
        }
    }

    /** The request could not be sent or its session ended before the reply. */
    public void fail() {
        onFail();
    }

    protected abstract void onFail();

    protected abstract void onSuccess(JSONObject json) throws JSONException;

    public abstract void timeout();
}
