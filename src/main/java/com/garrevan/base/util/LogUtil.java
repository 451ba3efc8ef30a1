/*
 * Appends timestamped lines to a per-day text file in the log directory, switching to a new file
 * when the date in the current file's name no longer matches today. The static block sets the name
 * suffix, checks storage, and creates the directory and today's file on first use of the class, so
 * the app context must be ready by then. Files whose names lack any of the last seven dates can be
 * deleted. A background thread can start logcat writing to its own file. The log directory, plus
 * any crash directory, can be zipped and mailed using one lazily built message.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garrevan.base.R;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.MailMessage;
import com.garrevan.base.remote.RemoteLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A Log class
 */
public class LogUtil {
    private static final String TAG = "o";

    public static final boolean DEBUG_ENABLED = false;
    private static boolean remoteEnabled;
    /**
     * The suffix is filled from app info in the static block. writeLogFile fills it again if it is
     * still null.
     */
    private static String logSuffix = null;
	private static String serverHost = "192.168.10.202";
	/**
	 * This is set to false once, during class load, if external storage is not mounted. Nothing
	 * here sets it back, so file logging then stays off for the life of the process.
	 */
	private static boolean sdCardAvailable = true;
	/**
	 * This is the file that lines are appended to. writeLogFile replaces it when the day changes.
	 */
	private static File logFile;
	/**
	 * The message is built once by initMailMessage and reused; each send only changes its
	 * attachments.
	 */
	private static MailMessage mailMessage;

    static {
        logSuffix = AppStringUtil.getAppInfo(false, ActivityHolder.appContext);
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e(TAG, "SD card is not avaiable/writeable right now.");
            sdCardAvailable = false;
        }

        File dir = new File(Constant.logDir);
        if (!dir.exists()) {
            Log.i(TAG, "Create log path:" + Constant.logDir);
            dir.mkdirs();
        }

        // The file name is "log" + yyyyMMdd + suffix + ".txt". writeLogFile builds the same
        // pattern when it checks for a new day.
        String logFileName = "log" + ToastUtil.formatTime(System.currentTimeMillis(), "yyyyMMdd")
                + logSuffix + ".txt";
        logFile = new File(Constant.logDir + File.separator + logFileName);
        if (!logFile.exists()) {
            Log.i(TAG, "Create log file:" + logFileName);
            try {
                // A failure here is only printed; writeLogFile tries to create the file again on
                // its next write.
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (remoteEnabled) {
            RemoteLogger.getInstance().start(serverHost);
        }
        mailMessage = null;
    }

    public static void logDebug(String prefix, String message) {
        logDebugIf(prefix, message, true);
    }

    public static void logWarn(String prefix, String message) {
        logWarnIf(prefix, message, true);
    }

    /**
     * The Debug, Message, Error, Info and Warn variants have identical bodies. A line carries only
     * its prefix and message and no level, so every level lands in the same file in the same form.
     */
    public static void logDebugIf(String prefix, String message, boolean condition) {
        if (sdCardAvailable && condition) {
            writeLogFile(prefix, message);
        }
        if (remoteEnabled) {
            writeToRemote(prefix, message);
        }
    }

    public static void logMessage(String prefix, String message) {
        logMessageIf(prefix, message, true);
    }

    public static void logMessageIf(String prefix, String message, boolean condition) {
        if (sdCardAvailable && condition) {
            writeLogFile(prefix, message);
        }
        if (remoteEnabled) {
            writeToRemote(prefix, message);
        }
    }

    public static void logError(String prefix, String message) {
        logErrorIf(prefix, message, true);
    }

    public static void logErrorIf(String prefix, String message, boolean condition) {
        if (sdCardAvailable && condition) {
            writeLogFile(prefix, message);
        }
        if (remoteEnabled) {
            writeToRemote(prefix, message);
        }
    }

    public static void logInfo(String prefix, String message) {
        logInfoIf(prefix, message, true);
    }

    public static void logInfoIf(String prefix, String message, boolean condition) {
        if (sdCardAvailable && condition) {
            writeLogFile(prefix, message);
        }
        if (remoteEnabled) {
            writeToRemote(prefix, message);
        }
    }

    /**
     * 删除最近7天以外的日志文件
     */
    public static void deleteOldLogs() {
        // listFiles returns null if the directory is missing: then there is nothing to delete.
        File[] files = new File(Constant.logDir).listFiles();
        if (files == null) {
            return;
        }
        // The seven dates are today and the six days before it. A file is kept if its name
        // contains any one of them.
        String[] recentDates = new String[7];
        long now = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) {
            // The largest offset, 6 * 86,400,000 = 518,400,000 ms, still fits in an int, so the
            // product does not overflow.
            recentDates[i] = ToastUtil.formatTime(now - i * 24 * 60 * 60 * 1000, "yyyyMMdd");
        }
        for (File file : files) {
            // Subdirectories are skipped, such as the HTTP cache under this directory. Any other
            // file with none of the seven dates in its name is deleted, whoever wrote it.
            if (!file.isDirectory()) {
                String name = file.getName();
                boolean recent = false;
                for (String date : recentDates) {
                    if (name.contains(date)) {
                        recent = true;
                        break;
                    }
                }
                if (!recent) {
                    Log.i(TAG, "删除的log文件名称为：" + file.getName() + "----" + file.delete());
                }
            }
        }
    }

	/**
	 * It is synchronized on the class, so lines from different threads do not interleave and only
	 * one thread at a time swaps logFile.
	 */
	private synchronized static void writeLogFile(String author, String message) {
		// Without write permission the line is not kept at all; only a logcat warning is written.
		if(PermissionUtil.hasPermission(ActivityHolder.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			StringBuilder nameSb = new StringBuilder();
			Calendar c = Calendar.getInstance();
			String msg = formatLogLine(author, message);
			try {
				// If the file has vanished, it is recreated under its old name. The date check
				// runs only in the else branch.
				if (!logFile.exists()) {
					//文件不存在,判断文件夹是否存在
					File dir = new File(Constant.logDir);
					if (!dir.exists()) {
						Log.d(TAG, "Create log path:" + Constant.logDir);
						dir.mkdirs();
					}
					logFile.createNewFile();
				} else {
					//最新日志文件名称 "log"+日期+后缀
					int month = c.get(Calendar.MONTH) + 1;
					int date = c.get(Calendar.DAY_OF_MONTH);
					nameSb.append(c.get(Calendar.YEAR));
					// Month and day are zero-padded to match the yyyyMMdd part of the file name;
					// for example, month 3 and day 9 give "0309".
					nameSb.append(month < 10 ? "0" + month : month);
					nameSb.append(date < 10 ? "0" + date : date);
					if (null == logSuffix) {
						logSuffix = AppStringUtil.getAppInfo(true, ActivityHolder.appContext);
					}
					String newFile = "log" + nameSb.toString() + logSuffix + ".txt";
					// A current file whose name lacks today's date means the day has changed, so a
					// new file with today's name becomes the target.
					if (!logFile.getName().contains(nameSb.toString())) {
						Log.d(TAG, "Create log:" + newFile);
						logFile = new File(Constant.logDir + File.separator + newFile);
						logFile.createNewFile();
					}
				}
				// 写文件内容
				try (RandomAccessFile raf = new RandomAccessFile(logFile, "rw")) {
					// Seeking to the current length makes each write an append.
					raf.seek(logFile.length());
					// getBytes() uses the platform default charset.
					raf.write(msg.getBytes());
				}
			} catch (Exception ex) {
				// An error loses the line; only the file path and the message go to logcat.
				Log.i(TAG, logFile.toString());
				Log.e(TAG, "Error on writeLogToSD. Error msg:" + ex.getMessage());
			}
		}else{
			Log.w(TAG,"没有SD卡写权限，日志无法记录到文件！");
		}
	}

    public static void logException(String prefix, String msg, Throwable ex) {
    }

    /**
     * Only minutes and seconds are zero-padded. For example, 9 March at 9:05:07 and 42 ms gives a
     * head ending in "-3-9 9:05:07.42". Each line ends with CRLF.
     */
    private static String formatLogLine(String author, String message) {
        StringBuilder sb = new StringBuilder();
        Calendar t = Calendar.getInstance();
        StringBuilder head = new StringBuilder();
        head.append(t.get(Calendar.YEAR));
        head.append("-");
        head.append(t.get(Calendar.MONTH) + 1);
        head.append("-");
        head.append(t.get(Calendar.DAY_OF_MONTH));
        head.append(" ");
        head.append(t.get(Calendar.HOUR_OF_DAY));
        head.append(":");
        head.append((t.get(Calendar.MINUTE) < 10) ? "0" + t.get(Calendar.MINUTE) :
                t.get(Calendar.MINUTE));
        head.append(":");
        head.append((t.get(Calendar.SECOND) < 10) ? "0" + t.get(Calendar.SECOND) :
                t.get(Calendar.SECOND));
        head.append(".");
        head.append(t.get(Calendar.MILLISECOND));
        // A null message gives just the head and the author.
        if (null == message) {
            sb.append(head);
            sb.append(" ");
            sb.append(author);
            sb.append("\r\n");
        } else {
            sb.append(head);
            sb.append(" ");
            sb.append(author);
            sb.append(" ");
            sb.append(message);
            sb.append("\r\n");
        }

        return sb.toString();
    }

    private static void writeToRemote(String prefix, String message) {
        String line = formatLogLine(prefix, message);
        RemoteLogger.getInstance().send(line);
    }

    /**
     * Each call starts another thread that launches a separate logcat process writing to LogcatLog
     * + yyyyMMdd + current millis + ".txt". The thread ends after about one second.
     */
    public static void startLogcatCollector() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    StringBuilder nameSb = new StringBuilder();
                    Calendar c = Calendar.getInstance();
                    int month = c.get(Calendar.MONTH) + 1;
                    int date = c.get(Calendar.DATE);
                    nameSb.append(c.get(Calendar.YEAR)).append(month < 10 ? "0" + month : month)
                            .append(date < 10 ? "0" + date : date);
                    String path = Constant.logDir + "/" + "LogcatLog" + nameSb +
                            System.currentTimeMillis() + ".txt";
                    logDebug(TAG, "createLogcatCollector 2");
                    try {
                        List commandLine = new ArrayList();
                        commandLine.add("logcat");
                        commandLine.add("-v");
                        commandLine.add("time");
                        commandLine.add("-f");
                        commandLine.add(path);
                        try {
                            // The returned Process is not kept, so this class never stops the
                            // logcat process it starts.
                            Runtime.getRuntime().exec((String[]) commandLine.toArray((new
                                    String[commandLine.size()])));
                            // The one-second pause comes before the final "started" line is
                            // logged.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            logException(TAG, "CollectorThread == >" + e.getMessage(), e);
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    logDebug(TAG, e.getMessage());
                }
                logDebug(TAG, "收集日志循环已完全启动!!!");
            }
        };
        thread.start();
    }

    /**
     * Needs ActivityHolder.user and appContext to be non-null, otherwise this throws
     * inside sendLogEmail before mailMessage is set, so the next call tries again. The SMTP host,
     * port, account and password can be set by the system properties garrevan.smtp.host,
     * garrevan.smtp.port, garrevan.smtp.user and garrevan.smtp.password (e.g. a local test server).
     */
    private static void initMailMessage() {
        String loginName = ActivityHolder.user.getLoginName();
        String appName = ActivityHolder.appContext.getString(R.string.app_name);
        mailMessage = new MailMessage();
        // Each property falls back to its built-in default when it is not set.
        mailMessage.setMailServerHost(System.getProperty("garrevan.smtp.host", "smtp.163.com"));
        mailMessage.setMailServerPort(System.getProperty("garrevan.smtp.port", "25"));
        mailMessage.setValidate(true);
        mailMessage.setUserName(System.getProperty("garrevan.smtp.user", "logsender@mail.example"));
        mailMessage.setPassword(System.getProperty("garrevan.smtp.password", "MAIL_PASSWORD_PLACEHOLDER"));
        // The sender and recipient are fixed; only the account used to log in comes from
        // properties.
        mailMessage.setFromAddress("logsender@mail.example");
        mailMessage.setToAddress("logsender@mail.example");
        // Both the body and the subject carry the current user's login name.
        mailMessage.setContent("username="+loginName);
        mailMessage.setSubject(loginName+"---"+appName + "日志");
    }

    private static String getContextInfo(Context ctx){
        return AppStringUtil.getAppInfo(true, ctx);
    }

    public static void logWarnIf(String prefix, String message, boolean condition) {
        if (sdCardAvailable && condition) {
            writeLogFile(prefix, message);
        }
        if (remoteEnabled) {
            writeToRemote(prefix, message);
        }
    }

    /**
     * 发送日志邮件打包包括：日志文件+闪退日志
     */
    public static boolean sendLogEmail(){
            // Returns true only if MailSender.send reports success. A missing zip or any exception
            // gives false, and the exception message is logged.
            boolean isSuccess = false;
        try {
            // 压缩log日志目录
            String logzip = Constant.cloudWindowDir + File.separator + "logZip"+ System.currentTimeMillis() + ".zip";
            ZipUtil.zip(Constant.logDir, logzip);
            if(new File(logzip).exists()){
                // If initMailMessage throws, the catch below logs it and mailMessage stays null,
                // so the next call tries again.
                if (mailMessage == null) {
                    initMailMessage();
                }
                if (mailMessage != null) {
                    // The attachment list is set anew on each call. The crash zip is added only if
                    // the crash directory exists and its zip was written.
                    if (new File(Constant.cloudWindowDir + File.separator + "crash").exists()) {
                        // 操作方法同上
                        String crashzip = Constant.cloudWindowDir + File.separator + "crashZip"+ System.currentTimeMillis() + ".zip";
                        ZipUtil.zip(Constant.cloudWindowDir + File.separator + "crash", crashzip);
                        if (new File(crashzip).exists()) {//闪退日志打包
                            mailMessage.setAttachFileNames(new String[]{logzip, crashzip});
                        }else{
                            mailMessage.setAttachFileNames(new String[]{logzip});
                        }
                    }else {
                        mailMessage.setAttachFileNames(new String[]{logzip});
                    }

                    isSuccess = MailSender.send(mailMessage);
                }
            }else{
                logDebug(TAG, "sendLogEmail logzip 不存在");
            }
        }catch (Exception e){
            logMessage(TAG, "" + e.getMessage());
        }
        return isSuccess;
    }
}
