/*
 * Static logger that writes to logcat and, while file logging is on, appends timestamped lines to
 * one file per day. Every info, debug and error call checks the console switch and the file switch
 * separately. The synchronized writeToFile creates the file lazily through ensureLogFile, switches
 * to a new file when the date in its name is no longer today's, and appends the line. File names
 * join a fixed prefix, yyyyMMdd and a process-name suffix taken from AppContextHolder.appContext.
 * init chooses the directory and file, and configure sets both switches and prunes files outside
 * the kept day window.
 */
package com.ralvitra.bleconfig;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class Logger {
	public static boolean consoleLogEnabled = true;

	/** 系统的文件操作log开关，默认开启 */
	private static boolean fileLogEnabled = true;

	/** 默认的log存放目录 */
	private static String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralvitraBleConfig";

	/**
	 * Cached after the first lookup; when no context was available it caches an empty suffix, and
	 * later writes do not retry, only init looks it up again.
	 */
	private static String processSuffix;

	private static File logFile;

	public static void configure(boolean enableConsole, boolean enableFile, int maxDays) {
		consoleLogEnabled = enableConsole;
		fileLogEnabled = enableFile;
		// Pruning uses the current logDirectory, so calling this before init cleans the default
		// directory instead.
		deleteOldLogs(maxDays);
	}

	public static void error(String tag, String data) {
		error(tag, data, true);
	}

	/**
	 * 把信息写入指定的log文件中
	 *
	 * @param tag  TAG
	 * @param data 写入信息
	 */
	private static synchronized void writeToFile(String tag, String data) {
		Calendar cal = Calendar.getInstance();

		String value = formatLogLine(tag, data, cal);
		try {
			if (logFile == null) {
				ensureLogFile();
			}

			if (logFile == null) {
				Log.i("RalvitraBleConfig", "createLogFile error");
				return;
			}

			// A file deleted behind the logger's back is recreated under its old name, and the
			// date switch below is skipped for this write.
			if (!logFile.exists()) {
				File file = new File(logDirectory);
				if (!file.exists()) {// 判断log的路径是否存在
					Log.d("RalvitraBleConfig", "Create log path:" + logDirectory);
					file.mkdirs();
				}

				logFile.createNewFile();
			} else {
				if (processSuffix == null) {
					processSuffix = getProcessName(AppContextHolder.appContext);
				}
				String fileName = "ralvitraBleConfig" + formatDate(cal) + processSuffix + ".txt";

				// Roll-over test: a file named for an earlier day lacks today's yyyyMMdd
				// substring, so a new file for today replaces it.
				if (!logFile.getName().contains(formatDate(cal))) {
					Log.d("RalvitraBleConfig", "Create log:" + fileName);
					logFile = new File(logDirectory + File.separator + fileName);
					logFile.createNewFile();
				}
			}

			RandomAccessFile rsf = new RandomAccessFile(logFile, "rw");
			try {
				// Seeking to the current length makes each write an append; closing in finally
				// releases the handle even when the write fails.
				rsf.seek(logFile.length());
				rsf.write(value.getBytes());
			} finally {
				rsf.close();
			}
		} catch (Exception e) {
			Log.i("RalvitraBleConfig", logFile.toString());
			Log.e("RalvitraBleConfig", "Error on writeLogToSD. Error msg:" + e.getMessage());
		}
	}

	public static void debug(String tag, String data) {
		debug(tag, data, true);
	}

	/**
	 * A null message shows as "null" in logcat, but the file line then carries only the tag.
	 */
	public static void error(String tag, String data, boolean needWriteToFile) {
		if (consoleLogEnabled) {
			if (data == null)
				Log.e(tag, "null");
			else
				Log.e(tag, data);
		}

		if (fileLogEnabled && needWriteToFile) {
			writeToFile(tag, data);
		}
	}

	public static void debug(String tag, String data, boolean needWriteToFile) {
		if (consoleLogEnabled) {
			if (data == null) {
				Log.d(tag, "null");
			} else {
				Log.d(tag, data);
			}

		}
		if (fileLogEnabled && needWriteToFile) {
			writeToFile(tag, data);
		}
	}

	public static void init(Context context, String path) {
		// Does nothing while file logging is off. A null path keeps the default directory but
		// still refreshes the process suffix, and a directory that cannot be created leaves
		// directory and file unchanged.
		if (fileLogEnabled) {
			// 设置日志目录，目录不存在时先创建
			processSuffix = getProcessName(context);
			if (null != path) {
				File file = new File(path);
				if (!file.exists()) {
					Log.i("RalvitraBleConfig", "Create log path:" + path);
					if (file.mkdirs()) {
						String fileName = "ralvitraBleConfig" + formatDate(Calendar.getInstance()) + processSuffix + ".txt";
						logDirectory = path;
						logFile = new File(logDirectory + File.separator + fileName);
						if (!logFile.exists()) {
							Log.e("RalvitraBleConfig", "Create log file:" + fileName);
							try {
								logFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					logDirectory = path;
					String fileName = "ralvitraBleConfig" + formatDate(Calendar.getInstance()) + processSuffix + ".txt";
					logFile = new File(logDirectory + File.separator + fileName);
					if (!logFile.exists()) {
						Log.e("RalvitraBleConfig", "Create log file:" + fileName);
						try {
							logFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	}

	public static void info(String tag, String data) {
		info(tag, data, true);
	}

	public static void info(String tag, String data, boolean needWriteToFile) {
		if (consoleLogEnabled) {
			if (data == null) {
				Log.i(tag, "null");
			} else {
				Log.i(tag, data);
			}

		}
		if (fileLogEnabled && needWriteToFile) {
			writeToFile(tag, data);
		}
	}

	/**
	 * 格式化日志文件内容
	 *
	 * @param tag  TAG
	 * @param data 写入信息
	 * @return 带时间戳的一行日志
	 */
	private static String formatLogLine(String tag, String data, Calendar cal) {
		StringBuilder date = new StringBuilder();
		StringBuilder sb = new StringBuilder();

		// Only minutes and seconds are zero-padded: 9 h, 5 min, 3 s, 7 ms gives 9:05:03.7 after
		// the date part.
		date.append(cal.get(Calendar.YEAR));
		date.append("-");
		date.append(cal.get(Calendar.MONTH) + 1);
		date.append("-");
		date.append(cal.get(Calendar.DAY_OF_MONTH));
		date.append(" ");
		date.append(cal.get(Calendar.HOUR_OF_DAY));
		date.append(":");
		date.append(cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE));
		date.append(":");
		date.append(cal.get(Calendar.SECOND) < 10 ? "0" + cal.get(Calendar.SECOND) : cal.get(Calendar.SECOND));
		date.append(".");
		date.append(cal.get(Calendar.MILLISECOND));

		if (data == null) {
			sb.append(date);
			sb.append(" ");
			sb.append(tag);
			sb.append("\r\n");
		} else {
			sb.append(date);
			sb.append(" ");
			sb.append(tag);
			sb.append(" ");
			sb.append(data);
			sb.append("\r\n");
		}

		return sb.toString();
	}

	private static String formatDate(Calendar cal) {
		StringBuilder date = new StringBuilder();
		int month = cal.get(Calendar.MONTH) + 1;
		int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
		date.append(cal.get(Calendar.YEAR));
		// Month and day are padded so the result is always eight digits, yyyyMMdd; file names and
		// deleteOldLogs match on this exact string.
		date.append(month < 10 ? "0" + month : month);
		date.append(day_of_month < 10 ? "0" + day_of_month : day_of_month);
		return date.toString();
	}

	/**
	 * 生成log文件
	 */
	private static void ensureLogFile() {
		// 判断sd卡是否存在等情况
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.e("RalvitraBleConfig", "SD card is not avaiable/writeable right now.");

			// Turns off later file writes, though this call still goes on to create the directory
			// and file.
			fileLogEnabled = false;
		}

		File file = new File(logDirectory);
		if (!file.exists()) {
			Log.i("RalvitraBleConfig", "Create log path:" + logDirectory);
			file.mkdirs();
		}

		if (processSuffix == null) {
			processSuffix = getProcessName(AppContextHolder.appContext);
		}
		String fileName = "ralvitraBleConfig" + formatDate(Calendar.getInstance()) + processSuffix + ".txt";

		logFile = new File(logDirectory + File.separator + fileName);
		if (!logFile.exists()) {
			Log.e("RalvitraBleConfig", "Create log file:" + fileName);
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getProcessName(Context context) {
		if (context == null) {
			Log.e("RalvitraBleConfig", "no context when init log");

			return "";
		}
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				// The suffix is the text after the last colon, so a process named pkg:push gives
				// push, and one with no colon gives its full name.
				String[] ps = appProcess.processName.split(":");
				return ps[ps.length - 1];
			}
		}
		return "";
	}

	/**
	 * 删除指定天数之前的log，小于等于0则不删除
	 *
	 * @param maxDays 最大保存天数
	 */
	public static void deleteOldLogs(int maxDays) {
		if (maxDays <= 0) {
			return;
		}

		File file = new File(logDirectory);
		File[] logs = null;
		if (file.exists()) {
			logs = file.listFiles();
		}

		if (logs == null) {
			return;
		}

		// Holds today's date and the maxDays - 1 days before it. With maxDays 3, any non-directory
		// file whose name contains none of those three date strings is deleted, whatever wrote it.
		String[] dates = new String[maxDays];
		long millis = System.currentTimeMillis();
		for (int i = 0; i < maxDays; i++) {
			// 24L keeps the product in long arithmetic; in int, 25 days of milliseconds,
			// 2,160,000,000, would overflow past 2,147,483,647.
			dates[i] = formatDate(millis - i * 24L * 60 * 60 * 1000);
		}

		int len = logs.length;
		for (int i = 0; i < len; i++) {
			if (logs[i].isDirectory()) {
				continue;
			}

			String name = logs[i].getName();
			boolean res = true;
			for (int j = 0; j < dates.length; j++) {
				if (name.contains(dates[j])) {
					res = false;
					break;
				}
			}
			if (res) {
				Log.i("RalvitraBleConfig", "删除的log文件名称为：" + logs[i].getName() + "----" + logs[i].delete());
			}
		}
	}

	/**
	 * 根据毫秒时间获取日期格式yyyyMMdd
	 *
	 * @param millis 毫秒数
	 * @return yyyyMMdd的时间格式
	 */
	public static String formatDate(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return formatDate(cal);
	}
}
