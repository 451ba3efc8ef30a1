// Stand-in for AgentWeb's MiddlewareWebClientBase: a WebViewClient placed before the app's client;
// every callback it does not handle itself goes on to the next client.
package com.just.agentweb;

public class MiddlewareWebClientBase extends WebViewClient {
}
