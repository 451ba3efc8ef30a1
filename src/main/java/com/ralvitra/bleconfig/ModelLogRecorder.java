/*
 * Appends each module log string to a per-day file in ModelLogManager's directory. Calls are
 * serialized on the singleton's lock. Nothing is written while the manager is off or when the text
 * is null.
 */
package com.ralvitra.bleconfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 把从模组收到的日志追加到当天的模组日志文件中（仅在 ModelLogManager 开启时）。
 */
public class ModelLogRecorder {
    private static final ModelLogRecorder INSTANCE = new ModelLogRecorder();

    public static ModelLogRecorder instance() {
        return INSTANCE;
    }

    public synchronized void record(String log) {
        ModelLogManager manager = ModelLogManager.getInstance();
        if (!manager.isEnabled() || log == null) {
            return;
        }
        File dir = new File(manager.getLogPath());
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        long now = System.currentTimeMillis();
        File file = new File(dir, "modelLog" + Logger.formatDate(now) + ".txt");
        // Opened in append mode and closed after each call. No separator is added, so callers must
        // supply their own line breaks.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(log.getBytes(Charset.forName("utf-8")));
        } catch (IOException e) {
            Logger.error("ModelLogRecorder", "record model log error : " + e.getMessage());
        }
    }
}
