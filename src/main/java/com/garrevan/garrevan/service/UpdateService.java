/*
 * Downloads an app package from a URL passed in the start intent, shows progress in a foreground
 * notification, and then hands the file on for installation. onCreate builds the notification and
 * enters the foreground; onStartCommand derives the file name and save folder and starts
 * DownloadTask on a worker thread; downloadFile streams the response to disk and updates the
 * notification; the worker reports the outcome to a main-thread Handler, which installs or reports
 * failure. The downloading flag rejects a second download while one runs, and connected records
 * whether the server answered so failures can be told apart.
 */
package com.garrevan.garrevan.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    private String appUrl;
    private String fileName;
    private String saveDir;
    /**
     * Set by downloadFile once a non-404 response arrives; read by the worker and the handler to
     * choose what to show on failure.
     */
    private boolean connected;
    private boolean downloading;
    /**
     * Only one of the two builders is created, chosen by SDK level in onCreate, and every later
     * use branches on the same test.
     */
    private NotificationCompat.Builder compatBuilder;
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    private String appName;
    /**
     * Intent extra key under which callers pass the package URL.
     */
    public static final String UPDATE_URL_EXTRA = "update_url";
    private static final int MSG_DOWNLOAD_OK = 0;
    private static final int MSG_DOWNLOAD_FAILED = 1;

    public UpdateService() {
        connected = false;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_OK:
                    installApk();
                    break;
                case MSG_DOWNLOAD_FAILED:
                    // Without a server response the toast distinguishes no network from an
                    // unreachable server.
                    if (!connected) {
                        if (!NetworkUtil.isNetworkAvailable(UpdateService.this)) {
                            ToastUtil.showToast(R.string.tip_network_unavailable);
                        } else {
                            ToastUtil.showToast(R.string.tip_server_unconnect);
                        }
                    } else {
                        // After connecting, a toast appears only for a forced update (getForce()
                        // == 1); otherwise the failure notification set by the worker is what the
                        // user sees.
                        if (ActivityHolder.appVersion.getForce() == 1) {
                            ToastUtil.showToast(R.string.tip_app_download_fail);
                        }
                    }
                    MessageHub.sendMsg(1033);
                    // Both flags are reset so the next onStartCommand may start a new download.
                    connected = false;
                    downloading = false;
                    break;
                // Any other code stops the service; no such message is sent here.
                default:
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If the lookup fails, appName stays null and the titles below are formatted with
            // null.
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            appName = getPackageManager().getApplicationLabel(info.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final Notification notification;
        final String channelId = "appUpgradeNotify";
        // Android O and later need a channel before notifying; id 101 is shared by
        // startForeground, progress updates, the failure notice and cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.notify_channel_name_upgrade),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(ActivityHolder.appContext, channelId);
            builder.setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setProgress(0, 0, true)
                    .setContentTitle(getString(R.string.app_download_update, appName))
                    .setContentText(getString(R.string.app_download_update, appName));
            notification = builder.build();
        } else {
            compatBuilder = new NotificationCompat.Builder(this, channelId);
            compatBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setContentTitle(getString(R.string.app_download_update, appName))
                    .setContentText(getString(R.string.app_download_update, appName));
            notification = compatBuilder.build();
        }
        // Starts with indeterminate progress until the first percentage update.
        startForeground(101, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeat starts while downloading are ignored; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (downloading) {
            return START_NOT_STICKY;
        }

        appUrl = intent.getStringExtra(UPDATE_URL_EXTRA);
        LogUtil.logError(TAG, "url:" + appUrl);
        if (appUrl != null && appUrl.contains(".apk")) {
            // Takes the text after the last "/" up to and including ".apk"; a URL ending in
            // "/dl/app.apk?t=1" gives "app.apk".
            fileName = appUrl.substring(appUrl.lastIndexOf("/") + 1, appUrl.indexOf(".apk") + 4);
            LogUtil.logError(TAG, "fileName:" + fileName);
    
            // The app-specific external folder when storage is mounted, else the internal files
            // folder; downloadFile tests the same condition, so the file lands where installApk
            // looks.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                saveDir = getExternalFilesDir(null).getAbsolutePath();
            } else {
                saveDir = getFilesDir().getAbsolutePath();
            }
    
            // The flag is set before the thread starts, so a start command arriving meanwhile is
            // rejected.
            downloading = true;
            new Thread(new DownloadTask(), TAG).start();
        } else {
            ToastUtil.showToast(this, R.string.illegal_app_addr);
            LogUtil.logMessage(TAG, "illegal app url:" + appUrl);
        }

        return START_NOT_STICKY;
    }

    private class DownloadTask implements Runnable {

        @Override
        public void run() {

            try {
                // A body of zero bytes sends no message at all.
                long total = downloadFile(appUrl);
                LogUtil.logError(TAG, "" + (total / 1024));
                if (total > 0) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_OK;
                    handler.sendMessage(msg);
                    notificationManager.cancel(101);
                }
            } catch (Exception e) {
                LogUtil.logDebug(TAG, e.getMessage());
                // A retry notification is shown only if the server answered; tapping it restarts
                // this service with the same URL, and FLAG_ONE_SHOT lets it fire once.
                if (connected) {
                    final Intent intent = new Intent(UpdateService.this, UpdateService.class);
                    intent.putExtra(UpdateService.UPDATE_URL_EXTRA, appUrl);
                    PendingIntent pendingIntent = PendingIntent.getService(UpdateService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setContentText(getString(R.string.app_download_fail))
                                .setContentIntent(pendingIntent)
                                .setProgress(0, 0, true)
                                .setAutoCancel(true);
                        notificationManager.notify(101, builder.build());
                    } else {
                        compatBuilder.setContentText(getString(R.string.app_download_fail))
                                .setContentIntent(pendingIntent)
                                .setProgress(0, 0, true)
                                .setAutoCancel(true);
                        notificationManager.notify(101, compatBuilder.build());
                    }

                }
                // Every exception ends with the failure message, whether or not the retry
                // notification was shown.
                Message msg = handler.obtainMessage();
                msg.what = MSG_DOWNLOAD_FAILED;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams the response into fileName and returns the number of bytes written; any I/O or HTTP
     * error propagates to DownloadTask after the finally block closes everything.
     */
    private long downloadFile(String url) throws Exception {

        URL downloadUrl = null;
        HttpURLConnection conn = null;
        int read, percent;
        long total = 0, contentLength;
        downloadUrl = new URL(url);
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        byte[] buffer = new byte[2048];
        percent = 0;
        try {
            conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(20 * 1000);
            // HttpURLConnection returns -1 when the server sends no length.
            contentLength = conn.getContentLength();
            // Only 404 is rejected here; other error codes make getInputStream throw an
            // IOException below.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            connected = true;
            inputStream = conn.getInputStream();

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File out = new File(saveDir, fileName);
                if (!out.exists()) {
                    out.createNewFile();
                }

                // Append is false, so a previous download with the same name is overwritten.
                outputStream = new FileOutputStream(out, false);

            } else {
                // openFileOutput writes into the internal files folder, matching saveDir chosen
                // for unmounted storage.
                outputStream = openFileOutput(fileName, MODE_PRIVATE);
            }

            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
                total += read;
                // For a 500,000-byte body, 20,000 bytes read gives 4; reading on to 22,000 still
                // gives 4, so no update.
                int tmp = (int) ((100 * total) / (contentLength * 1.0));
                if (percent != tmp) {
                    percent = tmp;
                    // Updates only at multiples of 4, at most 26 of them from 0 to 100, to limit
                    // notify calls.
                    if (percent % 4 == 0) {
                        Notification notification;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notification = builder.setProgress(100, percent, false)
                                    .setContentText(getString(R.string.app_download_progress, percent))
                                    .build();
                        } else {
                            notification = compatBuilder.setProgress(100, percent, false)
                                    .setContentText(getString(R.string.app_download_progress, percent))
                                    .build();
                        }
                        // Marks the notification ongoing so it cannot be swiped away during the
                        // download.
                        notification.flags |= Notification.FLAG_ONGOING_EVENT;
                        notificationManager.notify(101, notification);
                    }
                }
            }
        } finally {
            if (conn != null) conn.disconnect();
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        }

        return total;
    }

    /**
     * On O and later the full path goes to MessageHub and the service keeps running; older
     * versions open the package installer directly.
     */
    private void installApk() {
        connected = false;
        downloading = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String fullName = saveDir + File.separator + fileName;
            MessageHub.sendMsg(1039, fullName);
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final Uri contentUri = FileProvider.getUriForFile(ActivityHolder.appContext, getPackageName() + ".fileProvider", new File(saveDir, fileName));
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(new File(saveDir, fileName)), "application/vnd.android.package-archive");
            }

            startActivity(intent);
            stopSelf();
            // Stops the service and then ends the whole process once the installer has been
            // started.
            System.exit(0);
        }
    }
}
