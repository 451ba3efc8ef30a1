package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/** A local (LAN) login to a device; isOld marks an old-protocol module. */
public class LocalLoginResult extends Result {

    public static final Parcelable.Creator<LocalLoginResult> CREATOR = new Parcelable.Creator<LocalLoginResult>() {
        public LocalLoginResult createFromParcel(Parcel p) {
            return new LocalLoginResult(p);
        }

        public LocalLoginResult[] newArray(int size) {
            return new LocalLoginResult[size];
        }
    };

    private String deviceId;
    private boolean isOld;

    private LocalLoginResult(Parcel p) {
        super(p);
        deviceId = p.readString();
        isOld = p.readInt() == 1;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean getIsOld() {
        return isOld;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        p.writeString(deviceId);
        p.writeInt(isOld ? 1 : 0);
    }
}
