/*
 * Broadcasts integer-coded messages to every Handler in one static list that all instances share.
 * Each send posts a separate Message to each handler while holding the list's lock, so registering
 * or removing a handler waits until a broadcast finishes.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

public class MessageHub extends Handler {
    private static final String TAG = MessageHub.class.getSimpleName();
    /**
     * Static, so addSelf and removeSelf on any instance change the same list; the Vector's own
     * methods lock the same monitor as the blocks below.
     */
    private static final List<Handler> handlers = new Vector<Handler>();

    protected Context context;

    public MessageHub(Callback cb) {
        super(cb);
    }

    public MessageHub() {
        super();
    }

    public static void sendMsg(int what) {
        // The size check outside the lock is only a quick exit when nothing is registered.
        if (handlers.size() > 0) {
            synchronized (handlers) {
                for (Handler handler : handlers) {
                    handler.sendEmptyMessage(what);
                }
            }
        }
    }

    public static void sendMsg(int what, Object obj) {
        if (handlers.size() > 0) {
            synchronized (handlers) {
                for (Handler handler : handlers) {
                    Message msg = Message.obtain();
                    msg.what = what;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public static void sendMsg(Message msg) {
        if (handlers.size() > 0) {
            synchronized (handlers) {
                for (Handler handler : handlers) {
                    // each handler needs its own copy; a queued Message cannot be enqueued again
                    handler.sendMessage(Message.obtain(msg));
                }
            }
        }
    }

    public void addSelf(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public void clear() {
        synchronized (handlers) {
            handlers.clear();
        }
    }

    public boolean removeSelf(Handler handler) {
        synchronized (handlers) {
            // Drops the handler's queued messages even if it was never registered.
            handler.removeCallbacksAndMessages(null);
            if (handlers.size() > 0) {
                return handlers.remove(handler);
            }
            return false;
        }
    }
}
