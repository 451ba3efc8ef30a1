/*
 * Defines the account login kinds and their wire codes. USER_LOGIN_TYPE.valueOf(int) maps a code
 * back to its constant and returns NORMAL, not null, for any code it does not know.
 */
package com.ixritec.ralvitra.util.export;

public class Constant {

    /** Account kind: NORMAL is an account/password login, the others third-party logins. */
    public enum USER_LOGIN_TYPE {
        NORMAL(1), WEIXIN(2);

        private final int type;

        USER_LOGIN_TYPE(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public static USER_LOGIN_TYPE valueOf(int type) {
            for (USER_LOGIN_TYPE t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return NORMAL;
        }
    }
}
