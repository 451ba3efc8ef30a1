/*
 * Shows one web page in a full screen with a title bar, filling in the layout, view, listener and
 * logic hooks of BaseActivity. The toolbar's back icon and the hardware back key both go through
 * back(), which steps back through the WebView's history and closes the screen only when there is
 * no earlier page.
 */
package com.garrevan.garrevan.view;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * A web page screen ("app_web"): shows the page at extra "url" under the title in extra "title".
 * Links open in the same screen; back steps through the pages, then closes it.
 */
public class WebViewActivity extends BaseActivity {
    protected WebView webView;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_web);
    }

    @Override
    protected void findViewById() {
        webView = findViewById(R.id.web_view);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
    }

    @Override
    protected void setListener() {
        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });
    }

    @Override
    protected void processLogic() {
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps loading inside this WebView instead of passing
        // them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            // With no "url" extra, nothing is loaded and the page stays blank.
            webView.loadUrl(url);
        }
    }

    @Override
    public void back(View v) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back() never reads its View argument, so null is fine here.
            back(null);
            // Returning true consumes the key, so the default handling cannot close the screen
            // before the history is used up.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy() so it is released while the activity
        // is still being torn down.
        webView.destroy();
        super.onDestroy();
    }
}
