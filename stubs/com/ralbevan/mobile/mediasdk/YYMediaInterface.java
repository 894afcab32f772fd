/*
 * Records what YYMedia passes into the settings map or plain fields and answers getters from them,
 * so most setters have no other effect. Connect, mic and user-list calls go to the LbsServer found
 * by sid at connect(), whose pushes come back through roomClient to the seat listener. PCM from
 * custom capture and from the recorder thread, which reaches writeRecorded through the static
 * recording field, feeds one shared peak that the volume timer reads and zeroes. Mixing and
 * effects keep only a file path and a PlayClock per player, so no audio is decoded or mixed.
 */
package com.ralbevan.mobile.mediasdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import com.ralbevan.mobile.audio.cap.AudioRecordThread;
import com.ralbevan.mobile.audio.render.AudioPlayThread;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SessionType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.lbs.stub.LbsServer;
import app.log.Logger;
import app.rtm.proto.MicUserInfo;

/**
 * Stand-in for the native media engine's JNI binding. The engine itself (codecs, jitter buffer,
 * media-server transport) is the maker's and can't be had. This class keeps the state YYMedia
 * hands it, answers its getters from that state, starts and stops the first commit's
 * AudioRecordThread and AudioPlayThread where the engine did, and reports through the
 * MediaMessageHandler and the Java MediaCrossPlatformApi what the SDK waits for: the connect
 * result after connect(), mic-seat results, mixing and effect state, and at the interval set the
 * local volume, the peak of the PCM it was handed (custom capture and, through the shadow of
 * AudioRecordThread's native write, the recorder's frames). The media server is the LbsServer
 * that holds the channel: the room's users, seats, mic-list pushes and kicks come from there.
 */
public class YYMediaInterface {
    private static final String TAG = "YYMediaInterface";
    /** Users on one page of the room's user list. */
    private static final int ROOM_USER_PAGE = 20;

    final MediaMessageHandler handler;
    /** Every plain setting by name, e.g. "appId", "vadConfig", "country". */
    public final Map<String, Object> settings = new HashMap<>();

    Context context;
    YYMediaService service;
    public long uid;
    public long sid;
    public long pkSid;
    public boolean connected;
    public final List<IPInfo> servers = new ArrayList<>();
    public boolean micMuted;
    public boolean playerMuted;
    public boolean allRemoteMuted;
    public final Set<Long> mutedRemotes = new HashSet<>();
    public int micVolume = 100;
    public int volLevel;
    public long[] seatUids = new long[0];
    /** The server side holding the channel, from the last connect. */
    LbsServer room;
    /** How the room reaches this engine: its mic list and its kick. */
    final LbsServer.MediaClient roomClient = new LbsServer.MediaClient() {
        @Override
        public void onMicList(long sid, long version, List<MicUserInfo> micList) {
            OnMsMicSeatChangeListener listener = crossPlatform().micSeatChangeListener;
            if (listener != null) {
                listener.onMicSeatsUpdate(new MsMicSeats(sid, version, seats(micList)));
            }
        }

        @Override
        public void onKicked(long sid) {
            status(YYMedia.OP_MEDIA_KICKED);
        }
    };

    AudioRecordThread recordThread;
    AudioPlayThread playThread;

    // mixing (karaoke)
    public String karaokeFile;
    /**
     * Replaced by a fresh clock on each startKaraoke, so a new file starts at position 0.
     */
    PlayClock karaokePlay = new PlayClock();
    int karaokeVolume = 100, karaokePlayoutVolume = 100, karaokeMixsendVolume = 100;
    int karaokeLoopCount = 1, karaokeTone, karaokeEqualizer;

    // effects
    double effectsVolume = 1.0;
    public final Map<Integer, String> effects = new HashMap<>();
    final Map<Integer, Double> effectVolumes = new HashMap<>();
    final Map<Integer, PlayClock> effectPlays = new HashMap<>();

    /** A play position in ms that follows the play time, held while paused; a seek sets it. */
    static final class PlayClock {
        int position;
        boolean paused;
        /** When play last (re)started from position, on SystemClock.elapsedRealtime. */
        long startedAt = SystemClock.elapsedRealtime();

        /**
         * Example: seek(1000) and 500 ms later this gives 1500; pause() then stores 1500 and keeps
         * returning it until resume() restarts the count from there.
         */
        int position() {
            return paused ? position : position + (int) (SystemClock.elapsedRealtime() - startedAt);
        }

        void pause() {
            position = position();
            paused = true;
        }

        void resume() {
            paused = false;
            startedAt = SystemClock.elapsedRealtime();
        }

        void seek(int to) {
            position = to;
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    // in-ear monitoring and custom capture
    public boolean inEarMonitoring;
    int inEarVolume = 100;
    int nextCustomStream;
    long customBytesSent;
    long totalBytesWrite;

    // volume indication: the peak sample of the PCM heard since the last report
    /** The engine whose recorder runs; the recorder's native write hands it its frames. */
    static volatile YYMediaInterface recording;
    Timer volumeTimer;
    int peak;

    public YYMediaInterface(MediaMessageHandler handler) {
        this.handler = handler;
    }

    private void post(int what, Object... args) {
        handler.sendMessage(what, args);
    }

    private void status(int status) {
        post(MediaMessageHandler.MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER, status);
    }

    private void set(String key, Object value) {
        settings.put(key, value);
    }

    private static JavaMediaCrossPlatformApi crossPlatform() {
        return JavaMediaCrossPlatformApi.INSTANCE;
    }

    // ---- lifecycle ----

    public boolean onCreate(Context context, AppType appType, AppSubType subType) {
        this.context = context;
        set("appType", appType);
        set("appSubType", subType);
        return true;
    }

    public void onDestroy() {
        enableAudioVolumeIndication(0, 0, false);
        stopRecord();
        stopMedia();
        disconnect();
    }

    public void onServiceBound(YYMediaService service) {
        this.service = service;
    }

    public void enableResident() { set("resident", true); }
    public void initLog() { set("logInited", true); }
    public void setLogHandler(Logger.MediaLogHandler handler) { set("logHandler", handler); }
    public void setDebugMode(boolean debug, int subCmd) { set("debugMode", debug); }
    public void setAppId(int appId) { set("appId", appId); }
    public void setStatId(int statId) { set("statId", statId); }
    public void setSdkDataListener(YYMedia.SdkDataListener listener) { set("sdkDataListener", listener); }
    public void setStatEventListener(YYMedia.StatEventListener listener) { set("statEventListener", listener); }
    public void setMediaReadyListener() { set("mediaReadyListener", true); }
    public void setMediaSideCallback() { set("mediaSideCallback", true); }
    public void setUidHq(long uid) { this.uid = uid; }

    // ---- session and channel ----

    public void prepare(long uid, long sid, int room, long channelId, byte[] clientKey, long timestamp,
                        long enableText, int extraValue, byte textType, int connectorVersion, byte netType,
                        byte[] msgKey, byte[] msgKeyId, byte[] audioExtraKey, byte[] audioExtraKeyId) {
        this.uid = uid;
        this.sid = sid;
        set("netType", (int) netType);
    }

    /** 305 replaces the media-server list, 301 adds to it. */
    public void networkOP(int op, List<IPInfo> msList, long sid, int ssrc) {
        if (op == YYMedia.OP_RESET_SERVER_LIST) {
            servers.clear();
        }
        if (op == YYMedia.OP_RESET_SERVER_LIST || op == YYMedia.OP_ADD_SERVER_LIST) {
            servers.addAll(msList);
            this.sid = sid;
        }
    }

    /**
     * Reports connected (901) when there is a media server to use, else connect failed (904), and
     * joins the room of the server that holds the channel.
     */
    public void connect() {
        // Success depends only on a non-empty server list, so with no room holding sid this still
        // reports connected, but enableMic then answers nothing and the user list comes back
        // empty.
        connected = !servers.isEmpty();
        crossPlatform().inChannel = connected;
        room = LbsServer.holding(sid);
        if (connected && room != null) {
            room.connectMedia(sid, uid, roomClient);
        }
        status(connected ? YYMedia.MEDIA_SERVER_CONNECTED : YYMedia.MEDIA_SERVER_CONNECT_FAIL);
    }

    public void disconnect() {
        connected = false;
        crossPlatform().inChannel = false;
        if (room != null) {
            room.disconnectMedia(sid, uid);
        }
    }

    public void disconnectForResident() { disconnect(); }

    public void joinChannel(long channelId, int subSid, long uid, int role, List<IPInfo> msList, byte[] clientKey, int msSeq) {
        this.sid = channelId;
        // The list is replaced before connect(), which judges success by it; an empty msList
        // reports connect failed.
        servers.clear();
        servers.addAll(msList);
        connect();
    }

    public void leaveChannel() {
        disconnect();
    }

    public void joinPkChannel(long pkSid, long pkUid, int subSid, byte[] clientKey, int appId, List<IPInfo> msList,
                              byte[] traceId, int timestamp) {
        this.pkSid = pkSid;
    }

    public void leavePkChannel(long pkSid) {
        if (this.pkSid == pkSid) {
            this.pkSid = 0;
        }
    }

    public void setChannelExtraData(String key, String value) { set("extra:" + key, value); }
    public void setJoinChannelProtocolVersion(int version) { set("joinProtocolVersion", version); }
    public void setConnectionNumber(int number) { set("connectionNumber", number); }
    public void updateLocalIp(int ip) { set("localIp", ip); }
    public void updatePeersNetworkType(int netType, int peerNetType) { set("peerNetType", peerNetType); }
    public void setCountry(String country) { set("country", country); }
    public void setOperator(String operator, int type) { set("operator", operator); }
    public void setSessionType(SessionType type) { set("sessionType", type); }
    public void setAppType(AppType appType, AppSubType subType, int profile, int scenario) {
        set("appType", appType);
        set("appSubType", subType);
        setAudioProfile(profile, scenario);
    }
    public void setAudioProfile(int profile, int scenario) {
        set("audioProfile", profile);
        set("audioScenario", scenario);
    }
    public void setAudioQuality(int quality) { set("audioQuality", quality); }
    public void setConfigs(int[] keys, int[] values) { putAll("config:", keys, values); }
    public void setCallConfig(int[] keys, int[] values) { putAll("callConfig:", keys, values); }

    private void putAll(String prefix, int[] keys, int[] values) {
        for (int i = 0; i < keys.length && i < values.length; i++) {
            set(prefix + keys[i], values[i]);
        }
    }

    public void setIsCaller(boolean caller) { set("caller", caller); }
    public void setIsGroupCall(boolean group) { set("groupCall", group); }
    public void setIsLiveHost(boolean host) { set("liveHost", host); }
    public void sendCalleeAnswered() { set("calleeAnswered", true); }
    public void setCallAccepted(boolean accepted) { set("callAccepted", accepted); }
    public void setPlayerRole(PlayerRole role) { set("playerRole", role); }
    public void precautionMicconnect(PlayerRole role) { set("precautionRole", role); }
    public void setMicconnectMode(int mode) { set("micconnectMode", mode); }
    public void setHasMicconnectUser(boolean has) { set("hasMicconnectUser", has); }
    public void setOnMicStatus(boolean onMic) { set("onMic", onMic); }
    public void setPlayerMaxCount(int count) { set("playerMaxCount", count); }
    public void setVadConfig(int a, int b) { set("vadConfig", new int[] {a, b}); }
    public void pollyMedia_setUseCommunicationMode(boolean use) { set("communicationMode", use); }
    public void setBackground(boolean background) { set("background", background); }
    public void enableMultiConferenceLivePolicy(boolean enable) { set("multiConferenceLivePolicy", enable); }
    public void enableAEC(boolean enable) { set("aec", enable); }
    public void enableAnyFrame(boolean enable) { set("anyFrame", enable); }
    public void enableCongAvoid(boolean enable) { set("congAvoid", enable); }
    public void enableCompactVoiceHeader(boolean enable) { set("compactVoiceHeader", enable); }
    public void fixCompactHeader(boolean fix) { set("fixCompactHeader", fix); }
    public void enableMultiFrameSwitch(boolean enable) { set("multiFrameSwitch", enable); }
    public void enableVoipCall(boolean enable) { set("voipCall", enable); }
    public void enableNewRS(boolean enable) { set("newRS", enable); }
    public void enableYYCallAudioRS(boolean enable) { set("audioRS", enable); }
    public boolean isAudioRSEnable() { return Boolean.TRUE.equals(settings.get("audioRS")); }
    public void enableSupportFastMode(boolean enable) { set("fastMode", enable); }
    public boolean isFastModeEnable() { return Boolean.TRUE.equals(settings.get("fastMode")); }
    public void enableP2p(boolean p2p, boolean onlyP2p) { set("p2p", p2p); }
    public boolean isInP2pMode() { return false; }
    public void enablePeerAliveCheck(boolean enable) { set("peerAliveCheck", enable); }
    public void setPeerAliveThreshold(int threshold) { set("peerAliveThreshold", threshold); }
    public void enableSendDoubleVoice(boolean enable) { set("doubleVoice", enable); }
    public void setStereoPlayer(boolean stereo) { set("stereoPlayer", stereo); }
    public void setRemoteBackground(long uid, boolean background) { set("remoteBackground:" + uid, background); }
    public void setExchangeInfoWithPC(byte[] info, boolean caller, boolean hideId, boolean sync) { set("pcInfo", info); }
    public byte[] getExchangeInfoWithPC(boolean caller, boolean hideId, boolean sync, long ts) {
        return (byte[]) settings.get("pcInfo");
    }
    public void pauseMedia() { set("mediaPaused", true); }
    public void resumeMedia() { set("mediaPaused", false); }
    public void pauseMediaFromServer(long sid, int count, long[] uids, int[] flags) { set("serverPaused", true); }
    public void resumeMediaFromServer(long sid, int count, long[] uids, int[] flags) { set("serverPaused", false); }
    public void addDtmfEvent(byte event) { set("dtmf", event); }
    public void sendTransmissionData(byte[] data, long uid, int uri, boolean reliable) { totalBytesWrite += data.length; }
    public void putGameData(byte[] data, int type) { totalBytesWrite += data.length; }
    public void resetGameStatus() { set("gameStatus", null); }
    public void setGameTransModel(int model) { set("gameTransModel", model); }

    // ---- mic seats ----

    /**
     * Takes or leaves a seat for the local user on the room's mic list and answers through the seat
     * listener with the list; without a room nothing answers.
     */
    public void enableMic(long sid, boolean onMic, int micNum, String key, boolean needReduce, int muteFlag) {
        if (room == null) {
            return;
        }
        long version = room.enableMic(sid, uid, onMic, muteFlag, key);
        OnMsMicSeatChangeListener listener = crossPlatform().micSeatChangeListener;
        if (listener != null) {
            listener.onEnableMicRes(new MsEnableMicRes(sid, 0, 0, version, seats(room.micUsers(sid))));
        }
    }

    /** The mic list as seats: the seat is the place on the list, the flags are the mute bits. */
    private static ArrayList<MsMicSeat> seats(List<MicUserInfo> micList) {
        ArrayList<MsMicSeat> seats = new ArrayList<>();
        for (MicUserInfo user : micList) {
            // Flag value 2 is the video mute and 1 the audio mute; taking seats.size() before the
            // add numbers the seats 0, 1, 2 in list order.
            seats.add(new MsMicSeat(user.uid, seats.size(), (user.flags & 2) != 0, (user.flags & 1) != 0,
                    (int) (System.currentTimeMillis() / 1000), user.name));
        }
        return seats;
    }

    public void setSeatUids(long[] uids) { seatUids = uids.clone(); }

    /**
     * Answers with page {@code page} of the room's users by uid, ROOM_USER_PAGE a page (1005):
     * [sid, page, page total, resCode 200, uid...].
     */
    public void getRoomUserList(long sid, int page) {
        List<Long> users = new ArrayList<>(room == null ? Collections.<Long>emptySet() : room.members(sid));
        Collections.sort(users);
        // Pages count from 0. Example with 45 users and page 2: from is 40, the page holds the
        // last 5 uids in sorted order, and the total is (45 + 19) / 20 = 3; a page past the end
        // gives an empty page.
        int from = Math.min(users.size(), Math.max(0, page) * ROOM_USER_PAGE);
        List<Long> onPage = users.subList(from, Math.min(users.size(), from + ROOM_USER_PAGE));
        long[] list = new long[4 + onPage.size()];
        list[0] = sid;
        list[1] = page;
        list[2] = (users.size() + ROOM_USER_PAGE - 1) / ROOM_USER_PAGE;
        list[3] = 200;
        for (int i = 0; i < onPage.size(); i++) {
            list[4 + i] = onPage.get(i);
        }
        status(YYMedia.OP_MEDIA_ROOM_USER_LIST, list);
    }

    private void status(int status, long[] list) {
        post(MediaMessageHandler.MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER, status, list);
    }

    // ---- capture and playback ----

    /** Starts the first commit's recorder thread, which reports record started (919) itself. */
    public void startRecord() {
        if (recordThread == null) {
            // recording is set before the thread starts so its first frames already reach this
            // engine; a second engine's startRecord points the static at itself.
            recording = this;
            recordThread = new AudioRecordThread();
            recordThread.start();
        }
    }

    public void stopRecord() {
        if (recordThread != null) {
            recordThread.stopRecord();
            recordThread = null;
            recording = null;
        }
    }

    /** AudioRecordThread's native write (shadowed): the recorder's frame goes to the engine recording. */
    public static int writeRecorded(byte[] pcm, int size) {
        YYMediaInterface media = recording;
        if (media != null) {
            media.hear(ByteBuffer.wrap(pcm, 0, size));
        }
        return size;
    }

    /** Keeps the peak of 16-bit little-endian PCM, leaving the buffer as it was. */
    synchronized void hear(ByteBuffer pcm) {
        // duplicate() has its own position and byte order, so the caller's buffer is not advanced;
        // an odd trailing byte is ignored.
        ByteBuffer samples = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        while (samples.remaining() >= 2) {
            peak = Math.max(peak, Math.abs(samples.getShort()));
        }
    }

    /** Reports the local uid's level, 0-255 from the peak heard since the last report (0 when silent). */
    synchronized void reportVolume() {
        // Example: a peak of 16384 gives 16384 * 255 / 32768 = 127; a full-scale -32768 has abs
        // 32768 as an int and gives 255.
        int level = peak * 255 / 32768;
        peak = 0;
        post(MediaMessageHandler.MSG_OF_AUDIO_VOLUME_INDICATION,
                new long[] {uid}, new int[] {level}, null, null, level, 1);
    }

    public boolean isRecording() {
        return recordThread != null;
    }

    /** Starts the first commit's player thread. */
    public void startMedia() {
        if (playThread == null) {
            playThread = new AudioPlayThread(true);
            playThread.start();
        }
    }

    public void stopMedia() {
        if (playThread != null) {
            playThread.stopPlay();
            playThread = null;
        }
    }

    public boolean isPlaying() {
        return playThread != null;
    }

    public void muteMe(boolean mute, boolean send) { micMuted = mute; }
    public void mutePlayer(boolean mute) { playerMuted = mute; }
    public void muteRemoteAudioStream(long uid, boolean mute) {
        if (mute) {
            mutedRemotes.add(uid);
        } else {
            mutedRemotes.remove(uid);
        }
    }
    public void muteAllRemoteAudioStreams(boolean mute) { allRemoteMuted = mute; }
    public void setDefaultMuteAllRemoteAudioStreams(boolean mute) { set("defaultMuteAllRemote", mute); }
    public void setRecordMuteCapture(boolean mute) { set("muteCapture", mute); }
    public void enableMicTest(boolean enable) { set("micTest", enable); }
    public void setMicVolume(int volume) { micVolume = volume; }
    public int getMicVolume() { return micVolume; }
    public int getMicMinVolume() { return 0; }
    public int getMicMaxVolume() { return 200; }
    public void setVolLevel(int level) { volLevel = level; }
    public void changeSystemVol(int volume) { set("systemVol", volume); }
    public int adjustSystemVol(boolean increase, boolean extra) { return 0; }
    public int getSysVolPercentage() { return 100; }
    public int getExtraVolPercentage() { return 0; }
    public void changeSpeakerType() { set("speakerTypeChanged", true); }
    public void enableReverb(boolean enable) { set("reverb", enable); }
    public void enableAudioLoop(boolean enable) { set("audioLoop", enable); }
    public void setAudioFrameListenerState(boolean enable) { set("audioFrameListener", enable); }
    public void setNativeAudioFrameListener(long param) { set("nativeAudioFrameListener", param); }
    /** Reports the volume every interval ms; 0 or less stops the reports. */
    public synchronized void enableAudioVolumeIndication(int interval, int smooth, boolean vad) {
        set("volumeIndication", interval);
        // Cancelling first leaves at most one timer per engine; its daemon thread calls
        // reportVolume, which is synchronized with hear.
        if (volumeTimer != null) {
            volumeTimer.cancel();
            volumeTimer = null;
        }
        if (interval > 0) {
            volumeTimer = new Timer("volume indication", true);
            volumeTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    reportVolume();
                }
            }, interval, interval);
        }
    }

    public int createCustomAudioStream(int type, int sampleRate, int channels, boolean loop) {
        return nextCustomStream++;
    }

    public void destroyCustomAudioStream(int id) { set("customStream:" + id, null); }
    public void enableCustomAudioCapture(boolean enable, boolean micEnable) { set("customCapture", enable); }

    public void sendCustomAudioCapturePcmData(int id, ByteBuffer data, int sampleRate, double ts) {
        customBytesSent += data.remaining();
        hear(data);
    }

    public void enableInEarMonitoring(boolean enable) { inEarMonitoring = enable; }
    public void setInEarMonitoringVolume(int volume) { inEarVolume = volume; }
    public void setInEarMonitoringVolumeRange(int min, int max) { set("inEarRange", new int[] {min, max}); }

    // ---- side info ----

    public void sendMediaSideInfo(byte[] data) { totalBytesWrite += data.length; }

    // ---- mixing ----

    /**
     * Starts mixing a file: start (6) with its length, 0 as nothing decodes it here, or stop (7)
     * with -1 for a missing file. The position follows the play time, held while paused.
     */
    public void startKaraoke(String file, int musicId, boolean replace, boolean send) {
        if (file == null || !new File(file).isFile()) {
            post(MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP, YYMedia.KARAOKE_STOP_REASON_INVALID_FILE_FORMAT);
            return;
        }
        karaokeFile = file;
        karaokePlay = new PlayClock();
        post(MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART, 0);
    }

    public void stopKaraoke() {
        if (karaokeFile != null) {
            karaokeFile = null;
            post(MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP, YYMedia.KARAOKE_STOP_REASON_STOP_WAS_CALLED);
        }
    }

    public void pauseKaraoke() {
        if (karaokeFile != null && !karaokePlay.paused) {
            karaokePlay.pause();
            post(MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE, karaokePlay.position);
        }
    }

    public void resumeKaraoke() {
        if (karaokeFile != null && karaokePlay.paused) {
            karaokePlay.resume();
            post(MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART, 0);
        }
    }

    public void setKaraokeVolume(int volume) { karaokeVolume = volume; }
    public int getKaraokeVolume() { return karaokeVolume; }
    public int getKaraokeMinVolume() { return 0; }
    public int getKaraokeMaxVolume() { return 100; }
    public void setKaraokePlayoutVolume(int volume) { karaokePlayoutVolume = volume; }
    public int getKaraokePlayoutVolume() { return karaokePlayoutVolume; }
    public void setKaraokeMixsendVolume(int volume) { karaokeMixsendVolume = volume; }
    public int getKaraokeMixsendVolume() { return karaokeMixsendVolume; }
    public void setKaraokeLoopcount(int count) { karaokeLoopCount = count; }
    public int setKaraokeCurrentPlayPosition(int position) {
        if (karaokeFile == null || position < 0) {
            return -1;
        }
        karaokePlay.seek(position);
        return 0;
    }
    public int getKaraokeCurrentPlayPosition() {
        // Without a file this gives the clock's stored position (from the last seek or pause)
        // instead of a running one.
        return karaokeFile == null ? karaokePlay.position : karaokePlay.position();
    }
    public int getKaraokeFileDuration() { return 0; }
    public void setKaraokeTone(int tone) { karaokeTone = tone; }
    public int getKaraokeTone() { return karaokeTone; }
    public void setKaraokeEqualizerPreset(int preset) { karaokeEqualizer = preset; }
    public int getKaraokeEqualizerPreset() { return karaokeEqualizer; }
    public void addKaraokeSoundEffect(int id, String file) { effects.put(id, file); }
    public void stopKaraokeSoundEffect(int id) { effects.remove(id); }

    // ---- effects ----

    public int preloadEffect(int id, String file) {
        effects.put(id, file);
        return 0;
    }

    public int unloadEffect(int id) {
        return effects.remove(id) == null ? -1 : 0;
    }

    /** Plays a loaded or given effect file: start (16), or stop (19) with -1 for a missing file. */
    public int playEffect(int id, String file, int loopCount, double pitch, double pan, double gain,
                          boolean publish, boolean send) {
        if (file == null || !new File(file).isFile()) {
            post(MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP, id, -1);
            return -1;
        }
        effects.put(id, file);
        effectVolumes.put(id, gain);
        effectPlays.put(id, new PlayClock());
        post(MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART, id, 0);
        return 0;
    }

    public int stopEffect(int id) {
        if (effectPlays.remove(id) == null) {
            return -1;
        }
        post(MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP, id, 0);
        return 0;
    }

    public int stopAllEffects() {
        // Iterates a copy of the keys because stopEffect removes from effectPlays; each stopped
        // effect posts its own stop.
        for (Integer id : new ArrayList<>(effectPlays.keySet())) {
            stopEffect(id);
        }
        return 0;
    }

    public int pauseEffect(int id) {
        PlayClock play = effectPlays.get(id);
        if (play == null || play.paused) {
            return -1;
        }
        play.pause();
        post(MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPAUSE, id, play.position);
        return 0;
    }

    public int pauseAllEffects() {
        for (Integer id : new ArrayList<>(effectPlays.keySet())) {
            pauseEffect(id);
        }
        return 0;
    }

    public int resumeEffect(int id) {
        PlayClock play = effectPlays.get(id);
        if (play == null || !play.paused) {
            return -1;
        }
        play.resume();
        post(MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART, id, 0);
        return 0;
    }

    public int resumeAllEffects() {
        for (Integer id : new ArrayList<>(effectPlays.keySet())) {
            resumeEffect(id);
        }
        return 0;
    }

    public int setEffectsVolume(double volume) {
        effectsVolume = volume;
        return 0;
    }

    public double getEffectsVolume() { return effectsVolume; }

    public int setVolumeOfEffect(int id, double volume) {
        if (!effects.containsKey(id)) {
            return -1;
        }
        effectVolumes.put(id, volume);
        return 0;
    }

    public int getEffectFileDuration(int id) { return effects.containsKey(id) ? 0 : -1; }

    public int getCurrentEffectFilePlayPosition(int id) {
        PlayClock play = effectPlays.get(id);
        return play == null ? -1 : play.position();
    }

    public int setCurrentEffectFilePlayPosition(int id, int position) {
        PlayClock play = effectPlays.get(id);
        if (play == null || position < 0) {
            return -1;
        }
        play.seek(position);
        return 0;
    }

    public void playSoundEffectFile(String file) { set("soundEffectFile", file); }
    public void stopPlaySoundEffectFile() { set("soundEffectFile", null); }
    public void preloadRingtone(String file) { set("ringtone", file); }
    public void playPreloadedRingtone(boolean force) { set("ringtonePlaying", settings.get("ringtone") != null); }
    public void playRingtone(byte[] pcm, boolean force) { set("ringtonePlaying", true); }
    public void stopPlayRingtone() { set("ringtonePlaying", false); }
    public void enablePlayRecord(boolean enable, int mode) { set("playRecord", enable); }
    public Pair<Long, Integer> playRecorderStart(String file) {
        set("playRecorderFile", file);
        return new Pair<>(new File(file).length(), 0);
    }
    public void playRecorderStartProcess() { set("playRecorderProcess", true); }
    public void playRecorderCancelProcess() { set("playRecorderProcess", false); }

    // ---- statistics ----

    public void stopStatistics() { set("statistics", false); }
    public int getRTT() { return 0; }
    public int getRTTMS() { return 0; }
    public int getRTTRS() { return 0; }
    public int getMissingRate() { return 0; }
    public int getBytesRead() { return 0; }
    /**
     * Custom capture bytes are counted only in getTotalBytesWrite, not here.
     */
    public int getBytesWrite() { return (int) totalBytesWrite; }
    public int getBytesReadPerSecond() { return 0; }
    public int getBytesWritePerSecond() { return 0; }
    public long getTotalBytesRead() { return 0; }
    public long getTotalBytesWrite() { return totalBytesWrite + customBytesSent; }
    public int getVoiceBrokenTime() { return 0; }
    public int getVoiceBrokenCount() { return 0; }
    public int getAudioStatByType(int type) { return 0; }
    public void getAudioPlayStat(int[] out) { }
    public void getAudioSendStat(int[] out) { }
    public void getAvSyncStatus(int[] out) { }
    public void getFastStat(int[] out) { }
    public int getCaptureTimestampHq() { return 0; }
    public int getCurPlayTimestampHq() { return 0; }
    public int getEncryptionStatus() { return 0; }
    public int getFirstConnectionType() { return connected ? 1 : 0; }
    public int getSocketType() { return 0; }
    public int getKeyAudioPacketPaddingSize() { return 0; }
    public byte[] getConnectorTrace() { return new byte[0]; }

    /** The periodic report: reason, time, session and byte counts, little-endian. */
    public byte[] onReportTimer(int reason, long ts) {
        // 4 + 8 + 8 + 8 + 8 = 36 bytes, so the buffer is filled exactly and array() returns all of
        // it.
        return ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(reason).putLong(ts).putLong(uid).putLong(sid).putLong(getTotalBytesWrite()).array();
    }
}
