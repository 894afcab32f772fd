package shadows;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric shadow (registered in robolectric.properties), a stand-in for the device's speaker:
 * Robolectric's AudioTrack counts every frame written as played at once; here the playback head
 * advances at the track's sample rate in real time while it plays, and never past what was written.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private int head;
    /** System.nanoTime at which the head stood where it stands. */
    private long headAt;

    @Implementation
    @Override
    protected void play() {
        super.play();
        headAt = System.nanoTime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        // The head freezes once the track stops playing, while a real streaming AudioTrack that is
        // stopped (not paused) still plays out its written data.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return head;
        }
        long now = System.nanoTime();
        long frames = (now - headAt) * track.getSampleRate() / 1_000_000_000L;
        int written = super.getPlaybackHeadPosition();
        if (head + frames >= written) {
            // ran dry: the head waits at the end of what was written
            head = written;
            headAt = now;
        } else {
            head += (int) frames;
            headAt += frames * 1_000_000_000L / track.getSampleRate();
        }
        return head;
    }
}
