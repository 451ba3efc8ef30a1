/*
 * Holds the server addresses the app talks to as mutable static fields: an API base URL with URLs
 * derived from it for each area, a login server host and port, a data host and an expiry in
 * minutes. setEnvironment takes one of the numbered codes below and rewrites these fields. It then
 * reapplies the system-property overrides, so those properties win over any chosen environment.
 * The static initializer applies the overrides once at class load. Each derived URL is built by
 * string concatenation when it is assigned, so changing API_BASE_URL alone leaves the others
 * pointing at the old base.
 */
package com.garrevan.base.define;

import com.garrevan.base.util.ActivityHolder;

public class ServerConfig {

    /**
     * Codes compared by setEnvironment; a value that matches no branch changes nothing there, and
     * only the local overrides are reapplied.
     */
    public static int ENV_ONLINE = 0;

    public static int ENV_TEST = 1;

    public static int ENV_DEMO = 2;

    public static int ENV_TEST_IP = 3;

    public static int ENV_PAPI = 4;

    public static int ENV_DEMO_2013 = 5;

    public static int ENV_INTL = 6;

    public static int ENV_LAN = 7;

    /**
     * 8- cloud ip
     */
    public static int ENV_CLOUD_IP = 8;

    /**
     * 9- LAN
     */
    public static int ENV_LAN_2 = 9;

    public static String API_BASE_URL = "http://api.iot-cloud.example";

    /**
     * Concatenation copies the base at assignment; only setApiBase or setEnvironment rewrites this
     * and the following URLs after a base change.
     */
    public static String API_URL_V2 = API_BASE_URL + "/v2.0";

    public static String API_URL_V1 = API_BASE_URL + "/v1";

    public static String USER_URL = API_URL_V1 + "/user";

    public static String DEVICE_URL = API_URL_V1 + "/device";

    public static String APP_URL = API_URL_V1 + "/app";

    public static String INFO_URL = API_URL_V1 + "/info";

    public static String FAMILY_URL = API_URL_V1 + "/family";

    public static String DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
    
    public static String DATA_URL = API_URL_V1 + "/data";

    public static String NLS_HOST = "login.iot-cloud.example";

    /**
     * Port of the login server; replaced by the part after the last colon of the "ralvitra.cloud"
     * property.
     */
    public static int NLS_PORT = 6779;

    /**
     * Data host; follows NLS_HOST whenever the "ralvitra.cloud" override applies.
     */
    public static String DS_HOST = "data.iot-cloud.example";
    
    /**
     * 60 * 24 * 7 = 10080 minutes; only the first three environment branches change it.
     */
    public static int EXPIRE_MINUTES = 60 * 24 * 7;

    static {
        // Static initializers run in textual order, so this runs after every field default above
        // has been set; placed earlier, the later initializers would overwrite the overrides.
        applyLocalOverrides();
    }

    /**
     * A setting points the app at servers of this machine instead of the hosts above: system
     * property "ralvitra.cloud" = login server "host:port", "ralvitra.api" = API base URL.
     */
    public static void applyLocalOverrides() {
        String cloud = System.getProperty("ralvitra.cloud");
        if (cloud != null && cloud.contains(":")) {
            NLS_HOST = cloud.substring(0, cloud.lastIndexOf(':'));
            NLS_PORT = Integer.parseInt(cloud.substring(cloud.lastIndexOf(':') + 1));
            // The data host is moved along with the login host, so both point at the same machine.
            DS_HOST = NLS_HOST;
        }
        String api = System.getProperty("ralvitra.api");
        if (api != null) {
            setApiBase(api);
        }
    }

    /**
     * Recomputes every derived URL from the new base; here API_URL_V2 gets "/v2.0", unlike the
     * branches of setEnvironment that assign "/v1" to it.
     */
    private static void setApiBase(String base) {
        API_BASE_URL = base;
        API_URL_V2 = API_BASE_URL + "/v2.0";
        API_URL_V1 = API_BASE_URL + "/v1";
        USER_URL = API_URL_V1 + "/user";
        DEVICE_URL = API_URL_V1 + "/device";
        APP_URL = API_URL_V1 + "/app";
        INFO_URL = API_URL_V1 + "/info";
        FAMILY_URL = API_URL_V1 + "/family";
        DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
        DATA_URL = API_URL_V1 + "/data";
    }
    
    
    /**
     * Branches assign only the fields they name, so any field a branch skips keeps the value from
     * the previous call or the defaults.
     */
    public static void setEnvironment(int environment) {
        if (environment == ENV_ONLINE) {
            API_BASE_URL = "http://api.iot-cloud.example";
            setApiBase(API_BASE_URL);
            NLS_HOST = "login.iot-cloud.example";
            NLS_PORT = 6779;
            
            DS_HOST = "data.iot-cloud.example";
            
            // DS_HOST and EXPIRE_MINUTES are set only in the ONLINE, TEST and DEMO branches.
            EXPIRE_MINUTES = 60*24*7;
            
        } else if (environment == ENV_TEST) {
            API_BASE_URL = "http://staging.iot-cloud.example:11086";
            setApiBase(API_BASE_URL);
            NLS_HOST = "staging.iot-cloud.example";
            NLS_PORT = 36779;
            
            DS_HOST = "staging.iot-cloud.example";
            
            // 10080 + 8 = 10088 minutes.
            EXPIRE_MINUTES = 60*24*7+8;
         
        } else if (environment == ENV_DEMO) {
            API_BASE_URL = "http://preview.iot-cloud.example:20086";
            setApiBase(API_BASE_URL);
            NLS_HOST = "preview.iot-cloud.example";
            NLS_PORT = 7778;
            
            DS_HOST = "preview.iot-cloud.example";
            
            EXPIRE_MINUTES = 7777;
        } else if (environment == ENV_TEST_IP) {
            // Changes only the API URLs and the login host and port; DS_HOST and EXPIRE_MINUTES
            // stay as they were.
            API_BASE_URL = "http://203.0.113.10:11086";
            setApiBase(API_BASE_URL);
            NLS_HOST = "203.0.113.10";
            NLS_PORT = 6779;
        }else if (environment == ENV_DEMO_2013) {
            // Assigns the URLs directly instead of calling setApiBase, so that API_URL_V2 equals
            // API_URL_V1 ("/v1"); setApiBase would set it to "/v2.0".
            API_BASE_URL = "http://preview.iot-cloud.example:2013";
            API_URL_V2 = API_BASE_URL + "/v1";
            API_URL_V1 = API_BASE_URL + "/v1";
            USER_URL = API_URL_V1 + "/user";
            DEVICE_URL = API_URL_V1 + "/device";
            APP_URL = API_URL_V1 + "/app";
            INFO_URL = API_URL_V1 + "/info";
            FAMILY_URL = API_URL_V1 + "/family";
            DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
            DATA_URL = API_URL_V1 + "/data";
            // The login server is on the staging host, port 10006, while the API uses the preview
            // host.
            NLS_HOST = "staging.iot-cloud.example";
            NLS_PORT = 10006;
        } else if (environment == ENV_PAPI) {
            // HTTPS base on another host, with the same login server as ENV_ONLINE.
            API_BASE_URL = "https://partner.cloud-service.example";
            API_URL_V2 = API_BASE_URL+"/v1";
            API_URL_V1 = API_BASE_URL+"/v1";
            USER_URL = API_URL_V1 + "/user";
            DEVICE_URL = API_URL_V1 + "/device";
            APP_URL = API_URL_V1 + "/app";
            INFO_URL = API_URL_V1 + "/info";
            FAMILY_URL = API_URL_V1 + "/family";
            DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
            DATA_URL = API_URL_V1 + "/data";
            NLS_HOST = "login.iot-cloud.example";
            NLS_PORT = 6779;   
        } else if (environment == ENV_INTL) {
            API_BASE_URL = "http://global.cloud-service.example:11086";
            API_URL_V2 = API_BASE_URL+"/v1";
            API_URL_V1 = API_BASE_URL+"/v1";
            USER_URL = API_URL_V1 + "/user";
            DEVICE_URL = API_URL_V1 + "/device";
            APP_URL = API_URL_V1 + "/app";
            INFO_URL = API_URL_V1 + "/info";
            FAMILY_URL = API_URL_V1 + "/family";
            DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
            DATA_URL = API_URL_V1 + "/data";
            NLS_HOST = "global-login.cloud-service.example";
            NLS_PORT = 6779;  
            
            // No other branch sets regionMode, so it stays 2 after a later switch to another
            // environment.
            ActivityHolder.regionMode = 2;
        } else if (environment == ENV_LAN) {
            // ENV_LAN and ENV_LAN_2 set identical values.
            API_BASE_URL = "http://192.168.0.188:2013";
            API_URL_V2 = API_BASE_URL+"/v1";
            API_URL_V1 = API_BASE_URL+"/v1";
            USER_URL = API_URL_V1 + "/user";
            DEVICE_URL = API_URL_V1 + "/device";
            APP_URL = API_URL_V1 + "/app";
            INFO_URL = API_URL_V1 + "/info";
            FAMILY_URL = API_URL_V1 + "/family";
            DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
            DATA_URL = API_URL_V1 + "/data";
            NLS_HOST = "192.168.0.188";
            NLS_PORT = 7778;   
        }else if (environment == ENV_CLOUD_IP) {
            API_BASE_URL = "http://203.0.113.20:2013";
            API_URL_V2 = API_BASE_URL+"/v1";
            API_URL_V1 = API_BASE_URL+"/v1";
            USER_URL = API_URL_V1 + "/user";
            DEVICE_URL = API_URL_V1 + "/device";
            APP_URL = API_URL_V1 + "/app";
            INFO_URL = API_URL_V1 + "/info";
            FAMILY_URL = API_URL_V1 + "/family";
            DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
            DATA_URL = API_URL_V1 + "/data";
            NLS_HOST = "203.0.113.20";
            NLS_PORT = 7778;   
        }
        else if (environment == ENV_LAN_2) {
            API_BASE_URL = "http://192.168.0.188:2013";
            API_URL_V2 = API_BASE_URL+"/v1";
            API_URL_V1 = API_BASE_URL+"/v1";
            USER_URL = API_URL_V1 + "/user";
            DEVICE_URL = API_URL_V1 + "/device";
            APP_URL = API_URL_V1 + "/app";
            INFO_URL = API_URL_V1 + "/info";
            FAMILY_URL = API_URL_V1 + "/family";
            DEVICE_RULE_URL = API_URL_V1 + "/deviceRule";
            DATA_URL = API_URL_V1 + "/data";
            NLS_HOST = "192.168.0.188";
            NLS_PORT = 7778;   
        }
        // Runs last, so the system properties override every branch above.
        applyLocalOverrides();
    }

    /**
     * Not instantiable; all members are static.
     */
    private ServerConfig() {
    }
}
