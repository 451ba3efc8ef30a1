package com.ixritec.ralvitra.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Vector;

/**
 * Events of the cloud service: postEvent publishes a Message (what = event code, obj = optional
 * text) on the EventBus, where CloudService passes it to the bound clients; handlers added with
 * addMsgHandler also see each event.
 */
public class MessageHandler extends Handler {

    private static final List<MessageHandler> handlers = new Vector<MessageHandler>();

    public MessageHandler() {
        super(Looper.getMainLooper());
    }

    public static void postEvent(int what) {
        postEvent(what, null);
    }

    public static void postEvent(int what, String content) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = content;
        EventBus.getDefault().post(msg);
        synchronized (handlers) {
            for (MessageHandler handler : handlers) {
                handler.sendMessage(Message.obtain(msg));
            }
        }
    }

    /** Posts a result (Bundle key "message") to the clients as event 10001. */
    public static void postResult(android.os.Parcelable result) {
        Message msg = Message.obtain();
        msg.what = 10001;
        android.os.Bundle data = new android.os.Bundle();
        data.putParcelable("message", result);
        msg.setData(data);
        EventBus.getDefault().post(msg);
    }

    public void addMsgHandler(MessageHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeMsgHandler(MessageHandler handler) {
        handlers.remove(handler);
    }
}
