// Part of the SuperWebX5 stand-in (com.fanneng.android.web, not on Maven Central): the type of the
// web settings hook the builder takes; the app passes null, which keeps the defaults.
package com.fanneng.android.web;

public interface WebSettingsHook {
}
