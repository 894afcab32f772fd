/*
 * Collects settings for a mixed live stream: output size, video bitrate, frame rate and GOP, a
 * background image, and per-user layout entries keyed by uid. Several audio and styling fields are
 * deprecated, but the constructor still fills them with defaults and toString still prints them.
 */
package sg.bigo.opensdk.api.struct;

import com.ralbevan.mobile.mediasdk.AudioCodecProfileType;
import com.ralbevan.mobile.mediasdk.AudioSampleRateType;
import com.ralbevan.mobile.mediasdk.VideoCodecProfileType;

import java.util.HashMap;

import org.json.JSONArray;

import app.log.LogUtil;

@DataClass
public class LiveTranscoding {
    private static final String TAG = "LiveTranscoding";

    public int width = 720;
    public int height = 1080;

    public int videoBitrate = 1000;

    // 帧率 默认 15
    public int videoFramerate = 15;

    @Deprecated
    public boolean lowLatency = false;

    public int videoGop = 24;

    @Deprecated
    public int audioBitrate;
    @Deprecated
    public int audioChannels;
    @Deprecated
    public AudioCodecProfileType audioCodecProfile;
    @Deprecated
    public AudioSampleRateType audioSampleRateType;
    @Deprecated
    public VideoCodecProfileType videoCodecProfile = VideoCodecProfileType.HIGH;
    // 合图背景色
    @Deprecated
    public String backgroundColor;

    public BigoImageConfig backgroundImage = new BigoImageConfig("", 0, 0, 0, 0);

    // 水印
    @Deprecated
    public BigoImageConfig watermark = new BigoImageConfig("", 0, 0, 0, 0);

    // 场景合图配置
    public HashMap<Long, BigoTranscodingUser>
            transcodingUsers = new HashMap<Long, BigoTranscodingUser>();

    /**
     * Fills the deprecated audio fields with a 44.1 kHz sample rate, bitrate 48, two channels and
     * the LC AAC profile.
     */
    public LiveTranscoding() {

        lowLatency = false;
        audioSampleRateType = AudioSampleRateType.TYPE_44100;
        audioBitrate = 48;
        audioChannels = 2;
        audioCodecProfile = AudioCodecProfileType.LC_AAC;
        backgroundColor = "";
    }

    public String getUsersJsonArrayStr() {
        // An absent or empty user map yields an empty string rather than an empty JSON array.
        if (transcodingUsers == null || transcodingUsers.isEmpty()) {
            return "";
        }
        try {
            JSONArray jsonArray = new JSONArray();
            // Iterates in HashMap order, which is unspecified, so the array order need not follow
            // insertion order or uid order.
            for (BigoTranscodingUser user : transcodingUsers.values()) {
                // Each element is the user's JSON text added as a string, so the result is an
                // array of strings, not of objects. For example, one user gives
                // ["{\"uid\":7,...}"]. A user whose toJsonStr failed contributes an empty string.
                jsonArray.put(user.toJsonStr());
            }
            return jsonArray.toString();
        } catch (Exception e) {
            // Any JSON failure is logged and reported as an empty string, the same value an empty
            // map returns.
            LogUtil.error(TAG,"getUsersJsonArrayStr",e);
            return "";
        }
    }

    @Override
    public String toString() {
        return "LiveTranscoding{" +
                "width=" + width +
                ", height=" + height +
                ", videoBitrate=" + videoBitrate +
                ", videoFramerate=" + videoFramerate +
                ", lowLatency=" + lowLatency +
                ", videoGop=" + videoGop +
                ", watermark=" + watermark +
                ", backgroundImage=" + backgroundImage +
                ", audioSampleRate=" + audioSampleRateType +
                ", audioBitrate=" + audioBitrate +
                ", audioChannels=" + audioChannels +
                ", audioCodecProfile=" + audioCodecProfile +
                ", videoCodecProfile=" + videoCodecProfile +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", transcodingUsers=" + transcodingUsers +
                '}';
    }
}
