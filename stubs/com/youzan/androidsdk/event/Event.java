// Stand-in for the Youzan SDK's event.Event: an app-side handler of a named page event.
package com.youzan.androidsdk.event;

import android.content.Context;

public abstract class Event {
    public abstract void call(Context context, String data);

    public abstract String subscribe();
}
