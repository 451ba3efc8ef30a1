// Stand-in for the Youzan SDK's systemweb.JsResponse: the answer channel of one JS call; the app's
// subscriber never answers, so it carries nothing.
package com.youzan.systemweb;

public class JsResponse {
}
