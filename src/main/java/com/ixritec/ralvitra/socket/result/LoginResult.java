/*
 * Carries the login server's reply on top of the base Result: credentials, API key, open id, the
 * login type kept as its int code, and the login mode. It travels as a Parcelable, so the Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, after the base
 * fields.
 */
package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixritec.ralvitra.util.export.Constant;

/** Reply of the login server: the account's credentials and keys, and the login mode used. */
public class LoginResult extends Result {

    /**
     * Android uses this to rebuild a LoginResult from a Parcel, through the private constructor,
     * so the base fields are read first.
     */
    public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {
        public LoginResult createFromParcel(Parcel p) {
            return new LoginResult(p);
        }

        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };

    private String loginName;
    private String password;
    private String apiKey;
    private String openId;
    private int type;
    private int loginMode;

    public LoginResult(int code, int messageType, String data, String loginName, String password,
                       String apiKey, String openId, Constant.USER_LOGIN_TYPE type, int loginMode) {
        super(code, messageType, data);
        this.loginName = loginName;
        this.password = password;
        this.apiKey = apiKey;
        this.openId = openId;
        // A null type is stored as NORMAL's code, so an object made here never holds a missing
        // type.
        this.type = type == null ? Constant.USER_LOGIN_TYPE.NORMAL.getType() : type.getType();
        this.loginMode = loginMode;
    }

    /**
     * The reads mirror writeToParcel one for one; a new field must go at the same position in
     * both, or every later field is read wrongly.
     */
    private LoginResult(Parcel p) {
        super(p);
        loginName = p.readString();
        password = p.readString();
        apiKey = p.readString();
        openId = p.readString();
        type = p.readInt();
        loginMode = p.readInt();
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getOpenId() {
        return openId;
    }

    /**
     * Maps the stored code back through USER_LOGIN_TYPE.valueOf(int), which returns NORMAL for any
     * code with no match, e.g. code 7 gives NORMAL.
     */
    public Constant.USER_LOGIN_TYPE getType() {
        return Constant.USER_LOGIN_TYPE.valueOf(type);
    }

    public int getLoginMode() {
        return loginMode;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        p.writeString(loginName);
        p.writeString(password);
        p.writeString(apiKey);
        p.writeString(openId);
        p.writeInt(type);
        p.writeInt(loginMode);
    }
}
