package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A result the cloud service hands to the app: code 0 is success; messageType is the app code the
 * result is reported under (0 = report nothing); data is an optional text payload.
 */
public class Result implements Parcelable {

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        public Result createFromParcel(Parcel p) {
            return new Result(p);
        }

        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    protected int code;
    protected int messageType;
    protected String data;

    public Result(int code, int messageType, String data) {
        this.code = code;
        this.messageType = messageType;
        this.data = data;
    }

    /**
     * Reads code, messageType and data in the order writeToParcel writes them. Subclasses read
     * their own fields after this.
     */
    protected Result(Parcel p) {
        code = p.readInt();
        messageType = p.readInt();
        data = p.readString();
    }

    public int getCode() {
        return code;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * The data is stored as a String but is returned typed as Object.
     */
    public Object getData() {
        return data;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(code);
        p.writeInt(messageType);
        p.writeString(data);
    }
}
