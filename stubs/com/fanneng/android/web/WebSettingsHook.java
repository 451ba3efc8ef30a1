// Part of the SuperWebX5 stand-in (com.fanneng.android.web, not on Maven Central): the type of the
// web settings hook the builder takes (obfuscated d_2); the app passes null, which keeps the defaults.
package com.fanneng.android.web;

public interface d_2 {
}
