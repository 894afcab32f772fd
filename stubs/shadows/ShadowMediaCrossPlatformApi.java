package shadows;

import com.ralbevan.mobile.mediasdk.JavaMediaCrossPlatformApi;
import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow (registered in robolectric.properties): MediaCrossPlatformApi.instance()
 * would ask the maker's native library for its object; here it hands out the Java stand-in.
 */
@Implements(MediaCrossPlatformApi.class)
public class ShadowMediaCrossPlatformApi {
    @Implementation
    protected static MediaCrossPlatformApi instance() {
        return JavaMediaCrossPlatformApi.INSTANCE;
    }
}
