// Stand-in for AgentWeb's BaseIndicatorView (AgentWeb is not on Maven Central): the type of the
// progress view shown above the page while it loads; the app gives none (null).
package com.just.agentweb;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseIndicatorView extends FrameLayout {

    public BaseIndicatorView(Context context) {
        super(context);
    }
}
