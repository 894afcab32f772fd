package com.ralbevan.mobile.mediasdk;

import app.log.Logger;

/**
 * Stand-in for the native engine's static JNI entry points. It keeps the proxy, build and debug
 * settings it is given and writes engine log lines to the SDK log.
 */
public final class YYMediaJniProxy {
    static boolean proxyEnabled;
    static int proxyIp;
    static short proxyPort;
    static String proxyUser;
    static String proxyPassword;
    static boolean jitterDebug;
    static String buildInfo;

    private YYMediaJniProxy() {
    }

    public static void yymedia_set_proxy_info(boolean enable, int ip, short port) {
        proxyEnabled = enable;
        proxyIp = ip;
        proxyPort = port;
    }

    public static void yymedia_set_proxy_auth_name(boolean enable, String user, String password) {
        proxyUser = enable ? user : null;
        proxyPassword = enable ? password : null;
    }

    public static void yymedia_set_jitter_debug_mode(boolean debug) {
        jitterDebug = debug;
    }

    public static void yymedia_log_write(String log) {
        Logger.info("yymedia", log);
    }

    public static void yymedia_set_build_info(int versionCode, String version, String tag, boolean debug,
                                              String os, int osVersion) {
        buildInfo = version + "(" + versionCode + ") " + tag + " " + os + " " + osVersion + (debug ? " debug" : "");
    }
}
