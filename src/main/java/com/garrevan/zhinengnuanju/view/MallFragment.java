/*
 * Hosts the mall web site inside a WebView with its own title bar, back button and refresh button.
 * initViews finds the views and the tint color, initData configures the WebView and loads the mall
 * home, and setListeners wires the hardware back key and both buttons. MallWebViewClient records
 * each finished page in currentUrl, which the back key and back button compare against homeUrl and
 * which refresh reloads. Destroying the fragment clears the WebView's cache, history and cookies
 * before releasing it.
 */
package com.garrevan.zhinengnuanju.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.garrevan.view.BaseFragment;
import com.garrevan.zhinengnuanju.R;

public class MallFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = MallFragment.class.getSimpleName();

    private WebView webView;
    private WebSettings webSettings;
    private TextView titleText;
    private ImageView backButton, refreshButton;
    /**
     * Set once from R.string.url_mall; this is the page where backward navigation stops.
     */
    private String homeUrl;
    /**
     * URL of the last page that finished loading, not of one still in progress; starts equal to
     * homeUrl.
     */
    private String currentUrl;
    private View topBar;
    private CookieManager cookieManager;
    private RotateAnimation refreshAnimation;
    private int tintColor;

    /**
     * Consumes the back key only on key-down, only when the WebView has history and the current
     * page is not the mall home; otherwise it returns false so the key reaches the activity.
     * Before going back it switches the cache mode to LOAD_NO_CACHE, and nothing in this class
     * switches it back.
     */
    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (!homeUrl.equals(currentUrl)) {
                        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        webView.goBack();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    class MallWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            LogUtil.logError(TAG, "OnPageFinished url: " + url);
            if (null != webSettings) {
                webSettings.setBlockNetworkImage(false);
            }

            // Recorded here so back, refresh and the home check below all see the page that
            // actually finished.
            currentUrl = url;

            // The in-page back button shows on every page but the mall home.
            if (homeUrl.equals(currentUrl)) {
                backButton.setVisibility(View.GONE);
            } else {
            	backButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Only http and https links, matched without regard to case, are loaded in this
            // WebView. Any other scheme or a null URL is dropped, because true is returned for
            // every URL.
            if (url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
                webView.loadUrl(url);
            }

            return true;
        }
    }

    /**
     * Drops the cache including disk files, the back history and all cookies. API 22 and later
     * remove and flush cookies directly; older versions go through CookieSyncManager so the
     * removal is written out.
     */
    private void clearWebData() {
        webView.clearCache(true);
        webView.clearHistory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    private void setupRefreshAnimation(){
        // One full turn about the icon's centre over 1000 ms, played once and returning to the
        // start angle when done.
        refreshAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        refreshAnimation.setDuration(1000);
        refreshAnimation.setFillAfter(false);
        refreshAnimation.setRepeatCount(0);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void initData() {
        ImmersionBar.setTitleBar(activity, topBar);
        titleText.setText(R.string.tab_mall);
        refreshButton.setImageResource(R.drawable.refresh_img);
        refreshButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        topBar.setBackgroundResource(R.color.white);

    	// tintColor was read in initViews, which must run first.
    	refreshButton.setColorFilter(tintColor);
    	backButton.setColorFilter(tintColor);
    	titleText.setTextColor(tintColor);

        // Both start at the mall home, which is why the back button starts hidden.
        currentUrl = homeUrl = getResources().getString(R.string.url_mall);

        webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBuiltInZoomControls(true); // 设置显示缩放按钮
        webSettings.setSupportZoom(true); // 支持缩放(适配到当前屏幕)

        // 设置字体大小
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                float fontScale = Settings.System.getFloat(
                        getActivity().getContentResolver(), Settings.System.FONT_SCALE);
                LogUtil.logError(TAG,"fontScale=" + fontScale);
                
                // For example, a system font scale of 1.1 gives text zoom 95, 1.3 gives 90, and
                // 1.0 or less keeps the default. This runs only on versions after KitKat, and a
                // missing setting is just logged.
                if(fontScale>1.00f && fontScale<1.15) {
                	webSettings.setTextZoom(95);
                } else if(fontScale>=1.15) {
                   	webSettings.setTextZoom(90);
                }
            } catch (Settings.SettingNotFoundException e) {
                LogUtil.logMessage(TAG, e.getMessage());
            }
        }

        webSettings.setJavaScriptEnabled(true);

        // Installed before the first loadUrl so the home page's finish already updates currentUrl
        // and the back button.
        webView.setWebViewClient(new MallWebViewClient());

        // 设置cookie
        CookieSyncManager.createInstance(getActivity());
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        LogUtil.logError(TAG, "load currentUrl: "+ currentUrl);
        webView.loadUrl(currentUrl);

        // 初始化刷新动画
        setupRefreshAnimation();
    }

    @Override
    protected void setListeners() {
        // The key listener only sees keys while the WebView has focus.
        webView.setOnKeyListener(new BackKeyListener());
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fun1:
                // Refresh spins the icon once and reloads the last finished page.
                refreshButton.startAnimation(refreshAnimation);
                webView.loadUrl(currentUrl);
                break;
            case R.id.back_img:
                // At the mall home the button does nothing, even if the WebView still has history.
                if(currentUrl.equals(homeUrl)) {
                    return;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is null if initViews never ran. destroy comes last, and the WebView cannot be
        // used after it.
        if (null != webView) {
            clearWebData();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.clearFocus();
        WebViewUtil.pause(webView);
    }

	@Override
	public void onResume() {
		super.onResume();
		WebViewUtil.resume(webView);

		// Only the shown tab restyles, giving dark status-bar icons on a white bar to match the
		// white top bar.
		if(MainActivity.currentTab == MainActivity.MALL_INDEX) {
			if (null != immersionBar) {
				immersionBar.statusBarDarkFont(true).statusBarColor(R.color.white).init();
			}
		}
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(null != immersionBar) {
        	immersionBar.statusBarDarkFont(true).statusBarColor(R.color.white).init();
        }
    }
    
    @Override
    protected View inflateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_mall, null);
    }

    @Override
    protected void initViews(View rootView) {
        webView = (WebView) rootView.findViewById(R.id.mall_web);
        titleText = (TextView) rootView.findViewById(R.id.title);
        backButton = (ImageView) rootView.findViewById(R.id.back_img);
        refreshButton = (ImageView) rootView.findViewById(R.id.btn_fun1);
        topBar = rootView.findViewById(R.id.top);
        // Read here so initData can tint the title and both buttons with it.
        tintColor = getResources().getColor(R.color.c5);
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        immersionBar.statusBarDarkFont(true, 0.2f).statusBarColor(R.color.white).init();
    }
}
