/*
 * Holds the application Context statically; BleNetConfig's constructor sets it and Logger reads
 * it.
 */
package com.ralvitra.bleconfig;

import android.content.Context;

/**
 * <p>Desc:程序上下文持有类
 */
public class AppContextHolder {
    public static Context appContext;
}
