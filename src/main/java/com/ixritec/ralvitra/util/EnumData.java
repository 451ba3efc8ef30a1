package com.ixritec.ralvitra.util;

public class EnumData {

    /** The client type that logged in elsewhere and kicked this session out. */
    public enum ClientType {
        /**
         * Lookups go by these numbers, not by ordinal, so entries can be reordered freely.
         */
        ANDROID(1), IOS(2), WINDOW(3), WEB(4), WEIXIN(5);

        private final int type;

        ClientType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public static ClientType valueOf(int type) {
            for (ClientType t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            // An unknown number yields null here. USER_LOGIN_TYPE.valueOf falls back to NORMAL
            // instead, so callers must check for null.
            return null;
        }
    }

    /** How a user leaves a device: the host unbinds it (handing it over), or a shared user. */
    public enum UnbindType {
        HOST_UNBIND(1);

        private final int type;

        UnbindType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
