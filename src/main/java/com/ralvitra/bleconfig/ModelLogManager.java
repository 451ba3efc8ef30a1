/*
 * A process-wide singleton holding the module-log switch and its directory, both of which
 * ModelLogRecorder reads. The switch starts off, so init must run before anything is recorded.
 */
package com.ralvitra.bleconfig;

import android.os.Environment;

import java.io.File;

/**
 * 模组日志的保存目录与开关；文件名带日期（yyyyMMdd），超过保留天数的文件在 init 时删除。
 */
public class ModelLogManager {
    private static final ModelLogManager INSTANCE = new ModelLogManager();

    private boolean enabled;
    private String logPath;

    public static ModelLogManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(boolean enable, int days) {
        enabled = enable;
        File dir = new File(getLogPath());
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("ModelLogManager", "create model log path fail: " + dir);
            return;
        }
        File[] files = dir.listFiles();
        // Zero or negative days keep every file. A null listing also skips the cleanup.
        if (files == null || days <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            boolean keep = false;
            // A file survives when its name contains the date string of today or of any of the
            // previous days-1 days. For example, days = 3 keeps today, yesterday and the day
            // before.
            for (int i = 0; i < days && !keep; i++) {
                keep = file.getName().contains(Logger.formatDate(now - i * 24L * 60 * 60 * 1000));
            }
            if (!keep) {
                file.delete();
            }
        }
    }

    public synchronized String getLogPath() {
        if (logPath == null) {
            // Resolved once on first use and then cached; the directory is fixed under external
            // storage.
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralvitraBleConfig/modelLog";
        }
        return logPath;
    }

    synchronized boolean isEnabled() {
        return enabled;
    }
}
