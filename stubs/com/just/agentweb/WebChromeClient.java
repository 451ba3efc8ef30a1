// Stand-in for AgentWeb's WebChromeClient: an android.webkit.WebChromeClient; AgentWeb's own chrome
// client only drives the progress indicator, which the app does not use.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
