// Stand-in for AgentWeb's BaseIndicatorView (AgentWeb is not on Maven Central): a view shown above
// the page while it loads; AgentWeb shows it at progress < 100 and hides it at 100.
package com.just.agentweb;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseIndicatorView extends FrameLayout {

    public BaseIndicatorView(Context context) {
        super(context);
    }

    public abstract void setProgress(int newProgress);

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
