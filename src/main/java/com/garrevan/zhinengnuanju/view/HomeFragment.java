/*
 * Adapts the shared home page for this app by adding a message button with an unread marker and
 * fixing a few base-class choices. The marker is recomputed from the login state and the
 * official-message unread count on every resume and after a device is deleted. While the list
 * scrolls, the button is tinted with whatever header color the base class computes. Clicks on the
 * message button are handled here, and every other click falls through to the base class.
 */
package com.garrevan.zhinengnuanju.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.view.HomeFragmentNew;
import com.garrevan.zhinengnuanju.R;

public class HomeFragment extends HomeFragmentNew {
    private static final String TAG = HomeFragment.class.getSimpleName();

    private ImageView msgButton;
    private ImageView newFlag;

    /**
     * Shows the marker only when signed in with at least one unread official message. For example,
     * a count of 0, or any count while signed out, hides it and keeps its space.
     */
    private void updateMsgFlag() {
        if (AccountHolder.isLoggedIn() && MsgParser.getUnreadCount("typeOfficial") > 0) {
            newFlag.setVisibility(View.VISIBLE);
        } else {
            newFlag.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initViews(View rootView) {
    	 LogUtil.logDebug(TAG,"findViewById");
        // super runs first so the base views exist before the extra lookups.
        super.initViews(rootView);
        msgButton = (ImageView) rootView.findViewById(R.id.btn_msg);
        newFlag = (ImageView) rootView.findViewById(R.id.img_new_flag);
        msgButton.setOnClickListener(this);
    }

    @Override
    protected void initImmersionBar() {
        // Builds its own ImmersionBar instead of calling super; the 51 keyboard argument matches
        // the one used where the style is reapplied below.
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false)
                .keyboardEnable(true, 51)
                .navigationBarWithKitkatEnable(false)
                .init();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_msg:
                // Signed-out users go to login instead of the message list.
                if(AccountHolder.isLoggedIn()){
                    Intent intent = ActionIntents.createActionIntent("app_msg_list");
                    intent.putExtra("msgType", "typeOfficial");
                    startActivity(intent);
                }else{
                    startActivity(ActionIntents.createActionIntent("app_login"));
                }
                break;
            default:
                super.onClick(v);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateMsgFlag();
        
        if(MainActivity.currentTab == MainActivity.HOME_INDEX) {
            if (null != immersionBar) {
                immersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).navigationBarWithKitkatEnable(false).init();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(null != immersionBar) {
            immersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).navigationBarWithKitkatEnable(false).init();
        }
    }

    @Override
    protected void onDeviceDeleted(Message msg) {
        super.onDeviceDeleted(msg);
        updateMsgFlag();
    }

    @Override
    protected Integer updateHeaderAlpha(RecyclerView recyclerView) {
        Integer topColor = super.updateHeaderAlpha(recyclerView);
        // Only a non-null color is applied; null leaves the button's current tint.
        if (null != topColor) {
            msgButton.setColorFilter(topColor);
        }

        return topColor;
    }

    @Override
    protected boolean isAddEnabled() {
        return false;
    }

    @Override
    protected boolean isSmartSceneVisible() {
        return false;
    }
    
    @Override
    protected int getSpanCount(){
    	return 3;
    }
}
