package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;

import com.garrevan.base.core.RootActivity;

/**
 * Base of the app's screens. RootActivity passes every hub message it does not consume itself to
 * handleRootMsg; the screens handle them in handleMsg.
 */
public class BaseActivity extends RootActivity {
    /** Set by the splash screen once it may go on to the next screen. */
    protected boolean readyToLaunch = false;

    @Override
    protected void handleRootMsg(Message msg) {
        handleMsg(msg);
    }

    protected void handleMsg(Message msg) {
    }

    /** Click handler of the title bars' back button. */
    public void back(View v) {
        finish();
    }
}
