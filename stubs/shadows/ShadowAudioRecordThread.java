package shadows;

import com.ralbevan.mobile.audio.cap.AudioRecordThread;
import com.ralbevan.mobile.mediasdk.YYMediaInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow (registered in robolectric.properties): AudioRecordThread's native write
 * would hand each recorded frame to the maker's media engine; here it hands it to the media
 * engine stand-in, which takes the whole frame.
 */
@Implements(AudioRecordThread.class)
public class ShadowAudioRecordThread {
    @Implementation
    protected int writeNativeData(byte[] buffer, int size) {
        return YYMediaInterface.writeRecorded(buffer, size);
    }
}
