package com.garrevan.view.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.LogUtil;
import com.garrevan.view.control.ViewController;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.view.widget.BaseView;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device's panel as built by ViewRenderer: its widgets, their Android views and the screen
 * (main container) showing them. While open it follows the device's status (code 2061) and shows
 * it; its controls send commands to the device through the IoT client.
 */
public class DeviceView {
    private static final String TAG = DeviceView.class.getSimpleName();

    private final Device device;
    private final BaseView rootWidget;
    private BaseContainer mainContainer;
    private View mainView;
    private MessageHub hub;

    public DeviceView(Device device, BaseView rootWidget) {
        this.device = device;
        this.rootWidget = rootWidget;
    }

    /**
     * Builds the views (hidden until showMain) and starts following the device's status.
     */
    public void build(Context context) {
        mainView = rootWidget.createView(context, this);
        // Stays hidden until showMain has filled the widgets with the device's values.
        mainView.setVisibility(View.INVISIBLE);
        // Only status pushes (code 2061) with a String payload reach onStatus. Every other message
        // is taken (returns true) and ignored.
        hub = new MessageHub(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 2061 && msg.obj instanceof String) {
                    onStatus((String) msg.obj);
                }
                return true;
            }
        });
        // From here the view receives every hub message until release(). A built view therefore
        // has to be released, which DeviceViewCache does when it replaces or removes it.
        hub.addSelf(hub);
    }

    public Device getDevice() {
        return device;
    }

    public BaseContainer getMainContainer() {
        return mainContainer;
    }

    public void setMainContainer(BaseContainer mainContainer) {
        this.mainContainer = mainContainer;
        if (mainContainer != null) {
            mainContainer.setRootWidget(rootWidget);
        }
    }

    public View getMainView() {
        return mainView;
    }

    public void showMain() {
        // The widgets are filled before the view turns visible.
        rootWidget.update(device);
        mainView.setVisibility(View.VISIBLE);
    }

    /**
     * Fires a panel event; "close" also stops following the device.
     */
    public void trigger(String event, String arg) {
        rootWidget.fireEvent(event, arg);
        // The widgets get "close" first; only then is the hub removed.
        if ("close".equals(event)) {
            release();
        }
    }

    /**
     * True when the panel shows an attribute the device has not reported yet.
     */
    public boolean needRequery() {
        return rootWidget.missesValue(device.getAttrs());
    }

    /**
     * Sends one attribute value to the device ({"as":{attr:value}}, a whole number as a number);
     * the mask covers the panel until its status comes back.
     */
    public void send(String attr, String value) {
        try {
            JSONObject as = new JSONObject();
            // Only a whole number becomes a JSON number: "26" gives 26 and "-3" gives -3, while
            // "2.5" or "on" stay strings. For example, ("101", "1") sends {"as":{"101":1}}.
            as.put(attr, value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
            JSONObject command = new JSONObject();
            command.put("as", as);
            // The mask goes up before sending. onStatus takes it down when this device's status
            // comes back.
            ViewController.getInstance().showViews(true);
            RalvitraSDK.getMessageManager().sendData(device.getDid(), command.toString());
        } catch (JSONException e) {
            LogUtil.logError(TAG, "command not sent: " + e.getMessage());
        }
    }

    public void release() {
        // The hub is cleared, so a second release does nothing.
        if (hub != null) {
            hub.removeSelf(hub);
            hub = null;
        }
    }

    private void onStatus(String status) {
        try {
            JSONObject json = new JSONObject(status);
            // The sender id is read from "sid" when present, else from "from". A status from
            // another device leaves the panel and the mask as they are.
            String from = json.has("sid") ? json.optString("sid") : json.optString("from");
            // the client has already kept the status on the device (DeviceMessageManager.onStatus)
            if (device.getDid().equals(from)) {
                rootWidget.update(device);
                ViewController.getInstance().showViews(false);
            }
        } catch (JSONException e) {
            LogUtil.logError(TAG, "bad status: " + e.getMessage());
        }
    }
}
