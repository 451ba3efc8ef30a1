package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/** A device that answered on the LAN. */
public class BroadcastResult extends Result {

    public static final Parcelable.Creator<BroadcastResult> CREATOR = new Parcelable.Creator<BroadcastResult>() {
        public BroadcastResult createFromParcel(Parcel p) {
            return new BroadcastResult(p);
        }

        public BroadcastResult[] newArray(int size) {
            return new BroadcastResult[size];
        }
    };

    private String deviceId;
    private String address;
    private int port;
    private String version;

    private BroadcastResult(Parcel p) {
        super(p);
        deviceId = p.readString();
        address = p.readString();
        port = p.readInt();
        version = p.readString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        p.writeString(deviceId);
        p.writeString(address);
        p.writeInt(port);
        p.writeString(version);
    }
}
