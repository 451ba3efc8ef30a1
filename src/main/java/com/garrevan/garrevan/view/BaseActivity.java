package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.RootActivity;

/**
 * Base of the app's screens. RootActivity passes every hub message it does not consume itself to
 * handleRootMsg; the screens handle them in handleMsg.
 */
public class BaseActivity extends RootActivity {
    /** Set by the splash screen once it may go on to the next screen. */
    protected boolean readyToLaunch = false;
    /** The title bar's text (id title), when the layout has one. */
    protected TextView titleView;

    @Override
    protected void findViewById() {
        titleView = (TextView) findViewById(com.garrevan.baseapp.R.id.title);
    }

    @Override
    protected void handleRootMsg(Message msg) {
        // Every message RootActivity passes on goes to handleMsg; screens override handleMsg, not
        // this method.
        handleMsg(msg);
    }

    protected void handleMsg(Message msg) {
    }

    /** Codes a screen leaves to the base: RootActivity has already handled the common ones, nothing is left. */
    protected void handleCommonMsg(Message msg) {
    }

    /** Click handler of the title bars' back button. */
    public void back(View v) {
        // Closes only this screen, so the one beneath it shows again.
        finish();
    }
}
