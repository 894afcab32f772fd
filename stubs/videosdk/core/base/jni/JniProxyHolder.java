package videosdk.core.base.jni;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

/**
 * Stand-in: the one holder of the video JNI binding. Every part of the video engine reaches the
 * native video SDK through {@link #proxy}.
 */
public final class JniProxyHolder {
    public static final YYVideoJniProxy proxy = new YYVideoJniProxy();

    private JniProxyHolder() {
    }
}
