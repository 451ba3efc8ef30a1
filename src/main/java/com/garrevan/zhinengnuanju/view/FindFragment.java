/*
 * Shows the service tab: a title bar and three rows that open a help web page, the feedback screen
 * or the phone dialer. initViews finds the views, initData fills the title and hides the back
 * icon, and setListeners routes the three rows to onClick. The status-bar style is reapplied on
 * resume and on visibility changes, so it matches this page whenever it becomes the shown tab.
 */
package com.garrevan.zhinengnuanju.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.view.BaseFragment;
import com.garrevan.zhinengnuanju.R;

public class FindFragment extends BaseFragment implements View.OnClickListener {

    private View titleBar, helpLayout, feedbackLayout, hotlineLayout;
    private TextView titleText;
    private View backImage;

    @Override
    protected View inflateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_find, null);
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        immersionBar.statusBarDarkFont(false).keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
    }

    @Override
    protected void initData() {
        // Lets ImmersionBar fit the title bar below the status bar; titleBar must already be set
        // by initViews.
        ImmersionBar.setTitleBar(activity, titleBar);
        titleText.setText(R.string.tab_service);
        // INVISIBLE rather than GONE keeps the icon's space, so the title stays where the layout
        // puts it.
        backImage.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setListeners() {
        helpLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        hotlineLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.layout_help:
            Intent intent = ActionIntents.createActionIntent("app_web");
            intent.putExtra("url", getString(R.string.url_question));
            intent.putExtra("title", getString(R.string.common_problem));
            startActivity(intent);
            break;
        case R.id.layout_feedback:
            // Feedback needs an account; a signed-out user is sent to the login screen instead.
            if (AccountHolder.isLoggedIn()) {
                startActivity(ActionIntents.createActionIntent("app_feedback"));
            } else {
                startActivity(ActionIntents.createActionIntent("app_login"));
            }
            break;
        case R.id.layout_sail:
            // ACTION_DIAL only opens the dialer with the hotline number filled in; the user still
            // places the call.
            startActivity(new Intent("android.intent.action.DIAL",
                    Uri.parse("tel:" + getString(R.string.service_hotline_num))));
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pager pages can resume while off screen, so the style is applied only when this tab is
        // the current one.
        if(MainActivity.currentTab == MainActivity.FIND_INDEX) {
            if (null != immersionBar) {
                immersionBar.statusBarDarkFont(false).keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // immersionBar is null until initImmersionBar has run, so early visibility calls do
        // nothing.
        if(null != immersionBar) {
            immersionBar.statusBarDarkFont(false).keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
        }
    }

    @Override
    protected void initViews(View rootView) {
        titleBar = rootView.findViewById(R.id.top);
        titleText = (TextView) rootView.findViewById(R.id.title);
        backImage = rootView.findViewById(R.id.back_img);
        helpLayout = rootView.findViewById(R.id.layout_help);
        feedbackLayout = rootView.findViewById(R.id.layout_feedback);
        hotlineLayout = rootView.findViewById(R.id.layout_sail);
    }

    @Override
    protected void handleMessage(Message msg) {

    }
}
