package com.ixritec.ralvitra.manager;

import com.garrevan.base.core.MessageHub;
import com.garrevan.garrevan.logic.AccountHolder;
import com.ixritec.ralvitra.R;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.Logger;

/**
 * Hands the cloud client's results and events to the app's screens, as MessageHub codes:
 * results go out under their own code (1007 login, 1009 forced offline, 1010 login refused ...),
 * KICKOUT as 1009 with the text to show, WANALLOFFLINE (cloud link down) as 9001 and 10002, a
 * device reached or lost on the LAN as 2005 / 2006 with its did, OTHER under the code it carries.
 */
public class MsgListenerManager {

    private static final String TAG = "MsgListenerManager";

    public enum MsgType {
        OTHER, KICKOUT, LANONLINE, LANOFFLINE, WANALLOFFLINE
    }

    private static final MsgListenerManager instance = new MsgListenerManager();

    public static MsgListenerManager getInstance() {
        return instance;
    }

    /**
     * A login/connect result. auto is true when it came from an automatic re-login (mode 10002).
     */
    public void notifyResult(int code, boolean auto, Object data) {
        Logger.info(TAG, "result " + code + " auto=" + auto + " data=" + data);
        if (code == 1007) {
            // logged in: the account is the app's current one before any screen acts on 1007
            AccountHolder.saveUser(AppState.currentUser);
        }
        MessageHub.sendMsg(code, data);
    }

    public void dispatch(MsgType type, Object data) {
        switch (type) {
            case KICKOUT:
                MessageHub.sendMsg(1009, kickoutText((EnumData.ClientType) data));
                break;
            case WANALLOFFLINE:
                DeviceManager.getInstance().setAllOffline();
                MessageHub.sendMsg(9001);
                // the home screen shows the network error on 10002
                MessageHub.sendMsg(10002);
                break;
            case LANONLINE:
                MessageHub.sendMsg(2005, data);
                break;
            case LANOFFLINE:
                MessageHub.sendMsg(2006, data);
                break;
            default:
                break;
        }
    }

    public void dispatchWithCode(MsgType type, int code, Object data) {
        MessageHub.sendMsg(code, data);
    }

    private String kickoutText(EnumData.ClientType from) {
        String name = from == null ? "" : from.name();
        if (AppState.context == null) {
            return name;
        }
        return AppState.context.getString(R.string.cloud_kickout, name);
    }
}
