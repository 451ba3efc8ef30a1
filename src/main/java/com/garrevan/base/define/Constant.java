package com.garrevan.base.define;

/**
 * App-wide storage paths, set by the application at start, and the cached product-tree id.
 */
public class Constant {
    /** Root of the app's files, e.g. <storage>/garrevan. */
    public static String baseDir;
    /** baseDir/cloudWindow: catalogue, downloads, crash logs and log zips. */
    public static String cloudWindowDir;
    /** cloudWindowDir/log: the daily log files. */
    public static String logDir;
    /** The product-tree id (tid) used when a catalogue is loaded without one. */
    public static String defaultTid;
}
