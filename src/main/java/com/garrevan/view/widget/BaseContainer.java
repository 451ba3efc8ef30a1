package com.garrevan.view.widget;

import android.os.Message;

import com.garrevan.base.core.RootActivity;

/**
 * Base of the device panel screens (DeviceActivity, ShowDevice), BaseActivity's sibling on
 * RootActivity. It hands the hub's messages on to handleMsg and says how a panel closes (exit).
 * It is also the panel's main container: the view engine puts the panel's root widget here and
 * fires the panel events ("init", "close") through it.
 */
public abstract class BaseContainer extends RootActivity {
    private BaseView rootWidget;

    @Override
    protected void handleRootMsg(Message msg) {
        // Every hub message the root screen receives goes to the subclass.
        handleMsg(msg);
    }

    protected abstract void handleMsg(Message msg);

    /**
     * Closes the panel.
     */
    @Override
    public abstract void exit();

    public BaseView getRootWidget() {
        return rootWidget;
    }

    public void setRootWidget(BaseView rootWidget) {
        // Set through DeviceView.setMainContainer.
        this.rootWidget = rootWidget;
    }

    /**
     * Fires a panel event to every widget, from the root down.
     */
    public void fireEvent(String event, String arg) {
        // Does nothing until a root widget is set.
        if (rootWidget != null) {
            rootWidget.fireEvent(event, arg);
        }
    }
}
