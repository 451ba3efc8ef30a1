/*
 * Carries a user account: login name and password, profile fields, an API key, a platform id and a
 * login type. It can be passed both by Java serialization and as an Android Parcelable. The parcel
 * form is a fixed sequence of 15 strings followed by two ints. writeToParcel writes that sequence,
 * and readFromParcel reads it back in the same order, called from the private constructor used by
 * CREATOR. A new field must take the same position in both methods.
 */
package com.garrevan.base.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixritec.ralvitra.util.export.Constant;

import java.io.Serializable;

public class User implements Serializable, Parcelable {

    /**
     * A fixed id keeps Java serialization from deriving one from the class shape, so instances
     * serialized before a compatible field change can still be read.
     */
    private static final long serialVersionUID = -7421552683661208961L;

    /**
     * Android finds this field by name to rebuild instances; newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel p) {
            return new User(p);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };


    private String loginName = null;
    private String uid = null;
    private String username = null;
    private String nickname = null;
    private String password = null;
    private String telephone = null;
    private String email = null;
    private String avatar = null;
    private String sex;
    private String birthday;
    private String APIkey = null;
    private String extend = null;
    /**
     * Starts at -1 until it is set or read from a parcel.
     */
    private int platformId = -1;
    private String headPhoto;
    private String photoName;
    private String subscribe;

    public User() {

    }

    /**
     * Only reached through CREATOR; readFromParcel runs after the field initializers, so it
     * overwrites the default userType.
     */
    private User(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Sets only the credentials; every other field keeps its default, and the type stays NORMAL.
     */
    public User(String name, String pwd) {
        this.loginName = name;
        this.password = pwd;
    }

    /**
     * Although declared below the constructors, this initializer still runs before each
     * constructor body.
     */
    private Constant.USER_LOGIN_TYPE userType = Constant.USER_LOGIN_TYPE.NORMAL;

    /**
     * TextUtils.isEmpty is true for null or "", so both values must be non-empty; a single space
     * still counts as present.
     */
    public boolean canLogin() {
        return !TextUtils.isEmpty(this.loginName) && !TextUtils.isEmpty(this.password);
    }

    /**
     * 0 means the parcel carries no special objects such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public String getAPIkey() {
        return this.APIkey;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public String getEmail() {
        return this.email;
    }

    public String getExtend() {
        return this.extend;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public String getLoginName() {
        return this.loginName;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getPassword() {
        return this.password;
    }

    public String getPhotoName() {
        return photoName;
    }

    public int getPlatformId() {
        return platformId;
    }

    public String getSex() {
        return this.sex;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public String getTelephone() {
        return this.telephone;
    }

    public Constant.USER_LOGIN_TYPE getType() {
        return this.userType;
    }

    public String getUid() {
        return this.uid;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Parcel values are read by position, so this order must match writeToParcel exactly; swapping
     * two lines would put, for example, the uid into the login name.
     */
    public void readFromParcel(Parcel parcel) {
        this.loginName = parcel.readString();
        this.uid = parcel.readString();
        this.username = parcel.readString();
        this.nickname = parcel.readString();
        this.password = parcel.readString();
        this.telephone = parcel.readString();
        this.email = parcel.readString();
        this.sex = parcel.readString();
        this.birthday = parcel.readString();
        this.avatar = parcel.readString();
        this.APIkey = parcel.readString();
        this.extend = parcel.readString();
        this.headPhoto = parcel.readString();
        this.photoName = parcel.readString();
        subscribe = parcel.readString();
        // The two ints come after all 15 strings: platformId first, then the login type code.
        platformId = parcel.readInt();
        // Turns the int written from getType() back into a login type through
        // Constant.USER_LOGIN_TYPE.valueOf.
        this.userType = Constant.USER_LOGIN_TYPE.valueOf(parcel.readInt());
    }

    public void setAPIkey(String apiKey) {
        this.APIkey = apiKey;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void setHeadPhoto(String headPhoto) {
        this.headPhoto = headPhoto;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /**
     * A null type makes writeToParcel throw NullPointerException when it calls getType().
     */
    public void setType(Constant.USER_LOGIN_TYPE loginType) {
        this.userType = loginType;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.loginName);
        parcel.writeString(this.uid);
        parcel.writeString(this.username);
        parcel.writeString(this.nickname);
        parcel.writeString(this.password);
        parcel.writeString(this.telephone);
        parcel.writeString(this.email);
        parcel.writeString(this.sex);
        parcel.writeString(this.birthday);
        parcel.writeString(this.avatar);
        parcel.writeString(this.APIkey);
        parcel.writeString(this.extend);
        parcel.writeString(this.headPhoto);
        parcel.writeString(this.photoName);
        parcel.writeString(subscribe);
        parcel.writeInt(platformId);
        // The type is stored as its int code, not by name or ordinal.
        parcel.writeInt(this.userType.getType());
    }
}
