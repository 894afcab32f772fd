/*
 * Holds global SDK switches that other classes read and write, such as DEBUG_ENABLED, which
 * Debugger sets, and builds the prefixed log tags.
 */
package sg.bigo.opensdk.api.impl;

import app.VideoDefaults;

public class Constants {
    public static final String TAG = "AV_SDK";
    public static boolean DEBUG_ENABLED = false;
    public static boolean CONSTRAIN_THREAD = false;
    public static boolean SUPPORT_VIDEO;

    public static final boolean RELEASE_VER = true;

    static {
        // reading the field initializes VideoDefaults; video support stays off
        int value = VideoDefaults.value;
        SUPPORT_VIDEO = false;
    }

    public static String getLogTag(Class clz){
        // Example: ChannelUserManager.class gives "AV_SDK_ChannelUserManager".
        return TAG + "_" + clz.getSimpleName();
    }

    public static String getLogTag(String classSimpleName){
        return TAG + "_" + classSimpleName;
    }
}
