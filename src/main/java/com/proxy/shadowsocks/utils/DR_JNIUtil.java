package com.proxy.shadowsocks.utils;

public class DR_JNIUtil {

    static {
        System.loadLibrary("NETRender");
    }

    public static native String a(Object context);

    // Returns the Base64-encoded server list URL
    public static native String b();

    public static native String c(Object context);
}
