// Stand-in for the process monitor library com.zlx.processmonitor (not on Maven Central), which
// keeps a service alive: startWatch() sets an alarm that starts the watched service again every
// few minutes, so it comes back after its process was killed. Own code.
package com.zlx.processmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class Watcher {

    static final long INTERVAL_MS = 5 * 60 * 1000L;

    private final Context context;

    public Watcher(Context context) {
        this.context = context;
    }

    public void startWatch() throws android.content.pm.PackageManager.NameNotFoundException {
        if (!(context instanceof Service)) {
            return;
        }
        Intent intent = new Intent(context, context.getClass());
        PendingIntent restart = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, restart);
        }
    }
}
