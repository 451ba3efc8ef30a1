// Stand-in for AgentWeb's WebChromeClient (obfuscated w0): an android.webkit.WebChromeClient; AgentWeb's
// own chrome client only drives the progress indicator, which the app does not use.
package com.just.agentweb;

import android.webkit.WebChromeClient;

public class w0 extends WebChromeClient {
}
