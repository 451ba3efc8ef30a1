// Stand-in for the Youzan SDK's event.AbsAuthEvent: the page asks the app to log the user in.
package com.youzan.androidsdk.event;

public abstract class AbsAuthEvent extends Event {
    @Override
    public String subscribe() {
        return "getUserInfo";
    }
}
