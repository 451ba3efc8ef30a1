package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/** Reply of the data server to the session start; offlineFlag 1 = offline messages are waiting. */
public class ConnectResult extends Result {

    public static final Parcelable.Creator<ConnectResult> CREATOR = new Parcelable.Creator<ConnectResult>() {
        public ConnectResult createFromParcel(Parcel p) {
            return new ConnectResult(p);
        }

        public ConnectResult[] newArray(int size) {
            return new ConnectResult[size];
        }
    };

    private int loginMode;
    private int offlineFlag;

    public ConnectResult(int code, int messageType, String data, int loginMode, int offlineFlag) {
        super(code, messageType, data);
        this.loginMode = loginMode;
        this.offlineFlag = offlineFlag;
    }

    private ConnectResult(Parcel p) {
        super(p);
        loginMode = p.readInt();
        offlineFlag = p.readInt();
    }

    public int getLoginMode() {
        return loginMode;
    }

    public int getOfflineFlag() {
        return offlineFlag;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        p.writeInt(loginMode);
        p.writeInt(offlineFlag);
    }
}
