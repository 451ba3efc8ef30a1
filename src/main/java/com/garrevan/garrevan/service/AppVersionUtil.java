package com.garrevan.garrevan.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.baseapp.R;

/**
 * The app's own version and the upgrade to the newer one the server reported
 * (ActivityHolder.appVersion): a dialog offers it, UpdateService downloads it, and the main
 * screen installs it (1039). A forced upgrade cannot be declined.
 */
public class AppVersionUtil {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package is not found.
            return 0;
        }
    }

    public static void showUpgrade(Context context) {
        final AppVersion version = ActivityHolder.appVersion;
        // Nothing is shown when the server reported no newer version.
        if (version == null) {
            return;
        }
        // a dialog needs an activity; the screen in front shows it
        final Context owner = ActivityHolder.currentActivity instanceof Activity ? ActivityHolder.currentActivity : context;
        DialogWrapper dialog = DialogFactory.createDialog(owner, DialogFactory.TYPE_CONFIRM);
        dialog.setTitle(R.string.app_update_title);
        dialog.setMessage(owner.getString(R.string.app_update_found, version.getVersionCode()));
        dialog.setPositiveButton(owner.getString(R.string.app_update_now), new DialogWrapper.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The download is started with owner, the context the dialog was shown in.
                startDownload(owner, version.getUrl());
            }
        });
        // With force 1 the dialog cannot be cancelled and has no negative button, so upgrading is
        // the only choice offered.
        if (version.getForce() == 1) {
            dialog.setCancelable(false);
            dialog.hideNegativeButton();
        } else {
            dialog.setNegativeButton(owner.getString(R.string.cancel), null);
        }
        dialog.show();
    }

    private static void startDownload(Context context, String url) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(UpdateService.UPDATE_URL_EXTRA, url);
        // From Android 8 a service started this way must run as a foreground service, and
        // UpdateService must then call startForeground in time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
