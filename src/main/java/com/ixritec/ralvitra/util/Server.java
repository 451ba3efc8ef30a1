package com.ixritec.ralvitra.util;

/**
 * Login server address taken from the service preference "loginAddr" ("host:port"); when unset,
 * ServerConfig.NLS_HOST/NLS_PORT are used.
 */
public class Server {
    /**
     * Null and 0 mean no preference was set, so the ServerConfig defaults apply.
     */
    public static String loginAddr = null;
    public static int loginPort = 0;
}
