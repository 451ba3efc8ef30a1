/*
 * Ties a tab page's lifecycle to two flags and a hub registration. onCreateView marks the view
 * ready, and onVisible, reached from there or from setUserVisibleHint, uses the flags to choose
 * between the first load and a refresh. The hub receiver is registered in onCreate and removed in
 * onDestroy, so it outlives each view.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.util.ActivityHolder;

/**
 * Base of the main screen's tab pages. The view is built in the order inflateView, initViews,
 * initImmersionBar, initData, setListeners; onLoadData runs the first time the page is shown and
 * refreshData each later time. Hub messages reach handleMessage while the fragment exists.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    protected ImmersionBar immersionBar;
    protected View rootView;
    /**
     * True only from the end of onCreateView until onDestroyView. A visibility hint that arrives
     * before the view is built is ignored, and onCreateView replays it from getUserVisibleHint.
     */
    private boolean viewReady = false;
    /**
     * Never reset, so a view rebuilt after onDestroyView gets refreshData, not onLoadData.
     */
    private boolean dataLoaded = false;

    private MessageHub messageHub = new MessageHub(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            BaseFragment.this.handleMessage(msg);
            return true;
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity; any other context fails here with a ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Messages can arrive while no view exists (before onCreateView and after onDestroyView),
        // so handleMessage must not rely on views being present.
        messageHub.addSelf(messageHub);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateView(inflater);
        initViews(rootView);
        if (ActivityHolder.immersionEnabled) {
            initImmersionBar();
        }
        initData();
        setListeners();
        viewReady = true;
        if (getUserVisibleHint()) {
            onVisible();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onVisible();
        } else {
            // Called even while no view exists, because there is no viewReady check on this path.
            onInvisible();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        messageHub.removeSelf(messageHub);
        if (immersionBar != null) {
            immersionBar.destroy();
        }
    }

    protected abstract View inflateView(LayoutInflater inflater);

    protected void initViews(View rootView) {
    }

    protected void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
    }

    protected void initData() {
    }

    protected void setListeners() {
    }

    /** The page has become the shown tab. */
    protected void onVisible() {
        if (!viewReady) {
            return;
        }
        // The first time the page is shown, dataLoaded flips to true and onLoadData runs, which by
        // default calls refreshData; every later showing calls refreshData directly.
        if (!dataLoaded) {
            dataLoaded = true;
            onLoadData();
        } else {
            refreshData();
        }
    }

    protected void onInvisible() {
    }

    protected void onLoadData() {
        refreshData();
    }

    protected void refreshData() {
    }

    protected void handleMessage(Message msg) {
    }

    /** @return true if the page used the back key itself. */
    public boolean handleBackPressed() {
        return false;
    }
}
