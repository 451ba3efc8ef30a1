package com.ixritec.ralvitra.bean.export;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cloud SDK's user: the app's {@link com.garrevan.base.domain.User} (same fields and parcel
 * layout) plus what the cloud adds, the open id and, in device user lists, the host flag.
 */
public class User extends com.garrevan.base.domain.User {

    /**
     * Kept fixed, so that serialized users still read back after fields are added.
     */
    private static final long serialVersionUID = 3520183719554410521L;

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel p) {
            // Built empty and then filled, so every field has to come from readFromParcel.
            User user = new User();
            user.readFromParcel(p);
            return user;
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    private String openId;
    /** 1 when this user is the host (owner) of the device the list belongs to, else 0 */
    private int host;

    public User() {
    }

    public User(String name, String pwd) {
        super(name, pwd);
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public int getHost() {
        return host;
    }

    public void setHost(int host) {
        this.host = host;
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        // Must mirror writeToParcel: base fields first, then openId, then host. Any other order
        // shifts every later field.
        super.readFromParcel(parcel);
        this.openId = parcel.readString();
        this.host = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(openId);
        parcel.writeInt(host);
    }
}
