/*
 * Extends the base account screen. After the parent handles each message, codes 1050 and 1051 also
 * call handleResult with true and false respectively.
 */
package com.garrevan.zhinengnuanju.view;

import android.os.Message;

public class MyAccountActivity extends com.garrevan.garrevan.view.MyAccountActivity {


    @Override
    protected void handleMsg(Message msg) {
        super.handleMsg(msg);
        switch (msg.what) {
            case 1050:
                handleResult(msg, true);
                break;
            case 1051:
                handleResult(msg, false);
                break;
        }

    }

}
