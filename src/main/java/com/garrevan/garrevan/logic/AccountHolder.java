package com.garrevan.garrevan.logic;

import android.text.TextUtils;

import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.ActivityHolder;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

/**
 * The account the app is signed in with: the IoT client's current user (the application puts
 * RalvitraSDK.getCurrentUser() here at start, each login result replaces it). Its profile is kept
 * in the preferences and read back into ActivityHolder.userInfo on the next start, from where the
 * splash screen hands it to the client.
 */
public class AccountHolder {
    /**
     * The order of the keys matches the value order in saveUser and the fields restore reads back;
     * KEYS[0] holds the account id.
     */
    private static final String[] KEYS = {"user_uid", "user_username", "user_nickname", "user_telephone",
            "user_password", "user_avatar", "user_subscribe", "user_email", "user_login_name"};

    /**
     * Starts as an empty user, so isLoggedIn is false until a user is put here.
     */
    public static User user = new User();

    /** Signed in: the server gave the account an id and its password is kept. */
    public static boolean isLoggedIn() {
        return user != null && !TextUtils.isEmpty(user.getOpenId()) && !TextUtils.isEmpty(user.getPassword());
    }

    /** Takes the user of a login result as the current one and saves its profile. */
    public static void saveUser(User u) {
        // All three holders get the same object, so savePassword's change to user is seen through
        // the other two until one is replaced.
        user = u;
        ActivityHolder.user = u;
        ActivityHolder.userInfo = u;
        // openId when the server gave one, else uid; restore reads this back with setUid.
        String uid = TextUtils.isEmpty(u.getOpenId()) ? u.getUid() : u.getOpenId();
        PreferenceUtils.putValues(KEYS, new Object[]{uid, u.getUsername(), u.getNickname(), u.getTelephone(),
                u.getPassword(), u.getAvatar(), u.getSubscribe(), u.getEmail(), u.getLoginName()});
    }

    /** Keeps or clears (logout, forced offline) the password the account logs in with, here and in the IoT client. */
    public static void savePassword(String password) {
        user.setPassword(password);
        // Without a message manager, only the user and the preferences take the password.
        if (RalvitraSDK.getMessageManager() != null) {
            RalvitraSDK.getMessageManager().setToken(password);
        }
        PreferenceUtils.putValues(new String[]{"user_password"}, new Object[]{password});
    }

    /** Reads the saved profile into ActivityHolder.userInfo (the uid field carries the account id). */
    public static void restore() {
        User u = new User();
        u.setUid(PreferenceUtils.getString(KEYS[0], null));
        u.setUsername(PreferenceUtils.getString(KEYS[1], null));
        u.setNickname(PreferenceUtils.getString(KEYS[2], null));
        u.setTelephone(PreferenceUtils.getString(KEYS[3], null));
        u.setPassword(PreferenceUtils.getString(KEYS[4], null));
        u.setAvatar(PreferenceUtils.getString(KEYS[5], null));
        u.setSubscribe(PreferenceUtils.getString(KEYS[6], null));
        u.setEmail(PreferenceUtils.getString(KEYS[7], null));
        u.setLoginName(PreferenceUtils.getString(KEYS[8], null));
        ActivityHolder.userInfo = u;
    }
}
