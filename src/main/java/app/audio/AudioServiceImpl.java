/*
 * Adapts a native media engine object to the AudioEngine interface for a multi-party audio
 * channel. Most calls go straight to the engine, and its events are relayed to the AV context's
 * engine callback, channel manager, mic connector and statistics manager. The lifecycle runs
 * through bindService, prepare, startChannel, leaveChannel and unprepare; the started flag decides
 * between a first join and a rejoin, and only unprepare clears it. Engine status codes pass
 * through handleMediaConnectStatus and updateConnectState, which keep connectState and notify
 * registered listeners. The configs map is stored by setters and reaches the engine only when
 * prepare replays it, while profile and scenario also go out at once from setAudioProfile.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.ralbevan.mobile.mediasdk.AudioStats;
import com.ralbevan.mobile.mediasdk.KAudioSdkRtmpStreamStateInfo;
import com.ralbevan.mobile.mediasdk.LiveTranscodingCallback;
import com.ralbevan.mobile.mediasdk.LocalAudioStats;
import com.ralbevan.mobile.mediasdk.MediaChannelInfo;
import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;
import com.ralbevan.mobile.mediasdk.MsEnableMicRes;
import com.ralbevan.mobile.mediasdk.MsMicSeat;
import com.ralbevan.mobile.mediasdk.MsMicSeats;
import com.ralbevan.mobile.mediasdk.OnAudioStatsListener;
import com.ralbevan.mobile.mediasdk.OnLocalAudioStatsListener;
import com.ralbevan.mobile.mediasdk.OnMediaConfigsCallback;
import com.ralbevan.mobile.mediasdk.OnMsMicSeatChangeListener;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.AudioProfileType;
import com.ralbevan.mobile.util.AudioScenarioType;
import com.ralbevan.mobile.util.ExtraLongKey;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SessionType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sg.aestron.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.impl.ChannelManager;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.EntityTransverter;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.PrintUtils;

import app.log.LogUtil;
import app.data.CountryUtils;
import app.data.MainThreadHandler;
import app.lbs.link2.ChannelInfo2;
import app.lbs.link2.ChannelInfo3;
import app.rtm.proto.JoinChannelRes;
import app.event.Event;
import app.event.SdkEvent;
import app.event.UserEvent;
import app.audio2.AudioCommandDispatcher;
import app.audio2.AudioVolumeInfo;
import sdk.device.DeviceUtils;

/**
 * Implements the engine's data, connection status and audio route listener interfaces itself:
 * prepare registers this instance as the SDK data and media ready listener, and bindService
 * registers it for audio route changes.
 */
public class AudioServiceImpl
    implements AudioEngine, YYMedia.SdkDataListener, YYMedia.OnMediaConnectionStatusListener,
    YYMedia.onAudioRouteChangeListener {
  public static final String LOG_TAG = Constants.getLogTag(AudioServiceImpl.class);
  /**
   * Engine instance assigned only in the constructor here; nearly every method in this class
   * delegates to it.
   */
  public YYMedia media;
  public Context context;
  public IAVContext avContext;
  public AudioManager audioManager;
  /**
   * Shared channel settings: uid, sid, role, profile and mode flags are read from it, and reads of
   * pkChannel lock on this object.
   */
  public ChannelConfig channelConfig;
  /**
   * True after a successful first join. startChannel uses it to choose between a full first join
   * and a rejoin; unprepare clears it, while leaveChannel leaves it set.
   */
  public boolean started;
  /**
   * Last value given to enableLocalAudioPlayer; prepare, startPk and setClientRole reapply it, and
   * leaveChannel resets it to true.
   */
  public boolean localAudioPlayerEnabled = true;
  /**
   * Connect state listeners; null is never added, and as a set the same listener added twice is
   * notified once.
   */
  public final Set<AudioStateListener> listeners = new HashSet<>();
  /**
   * Together with speakerUids this forms the speaker list that notifySpeakerChange reports; the
   * local speak callback sets it from a non-zero flag.
   */
  public boolean localSpeaking = false;
  /**
   * Remote speaking uids, replaced as a whole on each remote speaker callback.
   */
  public Set<Long> speakerUids = new HashSet<>();
  /**
   * Derived from status codes 901 to 904 in updateConnectState; listeners treat 2 as connected,
   * and leaveChannel resets it to 0.
   */
  public int connectState = 0;
  /**
   * Integer settings for the engine, replayed on every prepare. setAudioConfigs replaces them,
   * while addConfigs and the engine's config update callback merge into them.
   */
  public Map<Integer, Integer> configs = new HashMap<>();
  /**
   * Profile and mapped scenario as last sent to the engine; setAudioProfile updates both, prepare
   * resends them, and leaveChannel resets only the scenario to 0.
   */
  public int audioProfile = AudioProfileType.AUDIO_PROFILE_DEFAULT.ordinal();
  public int audioScenario = AudioScenarioType.AUDIO_SCENARIO_DEFAULT.ordinal();
  /**
   * Scenario exactly as the caller passed it to setAudioProfile, before mapping;
   * computeCommunicationMode decides on this raw value.
   */
  public int userAudioScenario = 0;
  /**
   * Guards so the mixing and effect status relays are each registered once; prepare resets both
   * flags, and unprepare resets both and clears the mixing listener, so the next mixing or effect
   * call registers again.
   */
  public boolean karaokeListenerSet = false;
  public boolean effectListenerSet = false;

  /**
   * Keeps the application context for system service, network and country lookups, but gives the
   * engine constructor the context as passed.
   */
  public AudioServiceImpl(Context context, IAVContext avContext, @NonNull ChannelConfig connectInfo) {
    this.avContext = avContext;
    this.channelConfig = connectInfo;
    this.context = context.getApplicationContext();
    media = new YYMedia(context, getAppType());
    // The sub type here depends only on the video support constant; prepare sets it again and also
    // requires channelConfig.videoEnabled.
    media.setAppSubType(Constants.SUPPORT_VIDEO ? AppSubType.MultiConferenceParty : AppSubType.MultiConferencePartyAudio);
    audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
    Log.v(LOG_TAG, "AudioService create");
  }

  public final AppType getAppType() {
    return AppType.MultiConference;
  }

  /**
   * Registers both speaking callbacks. Each one updates its own half of the speaker state and then
   * rebuilds the full list, so a remote update still includes the local user while they are
   * speaking.
   */
  public final void setupSpeakerListeners() {
    media.setLocalSpeakChangeListener(speak -> {
      localSpeaking = (speak != 0);
      notifySpeakerChange();
    });
    // uidCount bounds the copy rather than uids.length, so any slots past the count are ignored;
    // the clear makes the set hold only the latest callback's uids.
    media.setOnSpeakerChangeListener((uids, uidCount) -> {
      speakerUids.clear();
      for (int i = 0; i < uidCount; i++) {
        speakerUids.add(uids[i]);
      }
      notifySpeakerChange();
    });
  }

  /**
   * Registers the mixing status relay the first time startAudioMixing runs; the flag keeps
   * repeated calls from registering again until prepare or unprepare resets it.
   */
  public final void enableKaraokeListener() {
    if (!karaokeListenerSet) {
      media.setKaraokePlayerStatusListener((state, i) -> avContext.getAVEngineCallback().onAudioMixingStateChanged(state, i));
      karaokeListenerSet = true;
    }
  }

  /**
   * Same one-time registration for the effect status relay, triggered by playEffect or
   * preloadEffect.
   */
  public final void enableEffectListener() {
    if (!effectListenerSet) {
      media.setAudioEffectFilePlayerStatusListener(
          (state, type, id) -> avContext.getAVEngineCallback().onAudioEffectStateChange(state, type, id));
      effectListenerSet = true;
    }
  }

  /**
   * Builds the uid array with the local uid first, followed by remote uids in set iteration order.
   * Example: local speaking with remote uids 7 and 9 gives a three-element array that starts with
   * channelConfig.uid. When nobody speaks, the callback gets null rather than an empty array.
   */
  public final void notifySpeakerChange() {
    int localSpeakerUidCount = this.localSpeaking ? 1 : 0;
    int totalCount = localSpeakerUidCount + this.speakerUids.size();
    long[] uids;
    if (totalCount <= 0) {// no speaking
      this.avContext.getAVEngineCallback().onSpeakerChange(null);
      return;
    } else {
      uids = new long[totalCount];
    }
    int index = 0;
    if (localSpeakerUidCount > 0) {
      uids[index++] = this.channelConfig.uid;// local uid!
    }
    for (long uid : this.speakerUids) {
      uids[index++] = uid;
    }
    this.avContext.getAVEngineCallback().onSpeakerChange(uids);
  }

  /**
   * Without auto mode the result is simply whether channelProfile is 0. With auto mode the raw
   * user scenario decides: 1, 5 and 6 turn it on, 3 turns it off, and 0, 2 and 4 turn it on except
   * for a non-broadcaster in a live broadcast. Any other scenario leaves it false. Example:
   * scenario 2 for an audience member in live broadcasting gives false, and for the broadcaster
   * gives true.
   */
  public final boolean computeCommunicationMode() {
    if (!channelConfig.autoCommunicationMode) {
      return channelConfig.channelProfile == 0;
    }
    boolean liveBroadcasting = channelConfig.isLiveBroadcasting();
    boolean commOn = false;// do not enable communication mode default!
    // decided by the user audio scenario
    switch (userAudioScenario) {
      case 0:
      case 2:
      case 4: {
        commOn = liveBroadcasting ? (channelConfig.isBroadcaster()) : true;
        break;
      }
      case 1:
      case 5:
      case 6: {
        commOn = true;// keep using communication mode
        break;
      }
      case 3: {
        commOn = false;
        break;
      }
    }
    return commOn;
  }

  /**
   * First join: prepare the session, hand over the proxy list, set the live policy, then connect.
   * Returns false on any exception, and startChannel then leaves started false so the next call
   * retries the full first join. The interval passed to prepare is half of info.ts; for
   * example, 30 becomes 15.
   */
  public final boolean joinChannelFirstTime(ChannelInfo3 info) {
    boolean succ = false;
    JoinChannelRes msInfo = info.channelRes;
    try {
      LogUtil.info(LOG_TAG, "AudioService prepare info " + info.toString());
      // The session takes the uid, cookie and timestamps from the join response, but the sid and
      // token from info itself; the device model and device id are passed as byte arrays.
      media.prepare(msInfo.uid, info.sid, 0, 0L,
          msInfo.cookie, msInfo.sidTimestamp, msInfo.timestamp, (int) (info.ts / 2), msInfo.extraByte, 220090707,
          info.token, "1.7.1.1".getBytes(),
          Build.MODEL.getBytes(), AudioCommandDispatcher.getDeviceId().getBytes());
      // The proxy list is converted to the engine's IP form and handed over with operation 305
      // before connect; onRegetChannelRes sends later lists with operation 301 instead.
      List ips = EntityTransverter.toIpInfoList(msInfo.mediaProxyInfos);
      media.networkOP(305, ips, info.sid, 0);
      // The live policy is on for non-broadcasters; setClientRole and setSeatUids recompute it
      // later.
      media.enableMultiConferenceLivePolicy(!channelConfig.isBroadcaster());
      media.connect();
      succ = true;
      LogUtil.info(LOG_TAG, "AudioService firstJoin msInfo=" + msInfo);
    } catch (Exception e) {
      LogUtil.info(LOG_TAG, "AudioService Exception" + e.toString());
    }
    return succ;
  }

  /**
   * Taken when started is already true: it skips prepare and connect and only joins the given sid
   * with the new proxy list, timestamp and token, reusing the engine session from the first join.
   * An exception returns false but leaves started as it was.
   */
  public final boolean rejoinChannel(ChannelInfo3 info) {
    boolean succ = false;
    long sid = info.sid;
    byte[] extraId = info.token;
    JoinChannelRes msInfo = info.channelRes;
    try {
      List ips = EntityTransverter.toIpInfoList(msInfo.mediaProxyInfos);
      // Unlike prepare, which sends the detected network type, this sends a fixed type before
      // joining.
      media.updatePeersNetworkType(1, 5);
      media.joinChannel(sid, 0, 0L, msInfo.timestamp, ips, extraId, 0);
      succ = true;
      LogUtil.info(LOG_TAG, "AudioService reJoin msInfo=" + msInfo);
    } catch (Exception e) {
      Log.w(LOG_TAG, "AudioService reJoin failed", e);
    }
    return succ;
  }

  /**
   * Codes that updateConnectState accepts move the connection state and reach the channel manager
   * and every listener; any other code is matched against the chain below, and codes that match no
   * branch only produce the log line above. Exceptions from the callbacks are logged and swallowed
   * so they never propagate back into the engine's caller.
   */
  public final void handleMediaConnectStatus(int status, long param) {
    LogUtil.info(LOG_TAG, "handleMediaConnectStatus state:" + status + " param: " + param);
    try {
      boolean updatedConnectState = updateConnectState(status);
      if (updatedConnectState) {
        avContext.getChannelManager().onConnectionStateChanged(connectState, 0);
        // Listeners get only a boolean: true when the new state is 2, false for any other state
        // change.
        boolean success = connectState == 2;
        for (AudioStateListener listener : listeners) {
          listener.onConnectStateChanged(success);
        }
      } else if (909 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_PEER_CONNECTED] -> " + param);
        // A peer connection re-reports the current state to the channel manager without changing
        // it.
        avContext.getChannelManager().onConnectionStateChanged(connectState, 0);
      } else if (920 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_REGET_MS_LIST] -> " + param);
        // Requests a fresh list for the sid and uid held in channelConfig from the channel
        // manager.
        avContext.getChannelManager().regetChannelReq(channelConfig.sid, channelConfig.uid);
      } else if (910 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_PEER_NOT_ALIVE] -> " + param);
      } else if (911 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_PEER_BECOME_ALIVE] -> " + param);
      } else if (912 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_RECORDER_DEVICE_ERROR] -> " + param);
        // The recorder device error and the record init failure reach the app as error codes -12
        // and -13.
        avContext.getAVEngineCallback().onError(-12);
      } else if (931 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_AUDIO_RECORD_INITFAILED] -> " + param);
        avContext.getAVEngineCallback().onError(-13);
      } else if (919 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_AUDIO_RECORD_STARTED] -> " + param);
        avContext.getAVEngineCallback().onAudioRecordStart();
      } else if (922 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_FIRST_FRAME_PLAYED] [uid]-> " + param);
        // Both the decoded and the first-frame callbacks fire for this one code, with param as the
        // remote uid and the same elapsed time since the join, as measured by the statistics
        // manager.
        avContext.getAVEngineCallback().onFirstRemoteAudioDecoded(param, avContext.getStatisticsManager().getElapsedTsFromJoinChannel());
        avContext.getAVEngineCallback().onFirstRemoteAudioFrame(param, avContext.getStatisticsManager().getElapsedTsFromJoinChannel());
      } else if (923 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_FIRST_FRAME_ARRIVED] [uid]-> " + param);
        avContext.getAVEngineCallback().onFirstRemoteAudioPkgReceived(param);
      } else if (924 == status) {
        Log.i(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_FIRST_PACKET_SENDED] [uid]-> " + param);
        avContext.getAVEngineCallback().onFirstLocalAudioPkgSend(avContext.getStatisticsManager().getElapsedTsFromJoinChannel());
      } else if (1001 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [OP_SUCCESS_MS_IP_REPORT] -> " + param);
        IStatisticsManager statisticsManager = avContext.getStatisticsManager();
        // param carries the IP value as a long and is put into event 18 with the isConnected flag.
        Event event = new SdkEvent(18);
        event.put("isConnected", Boolean.FALSE);
        event.put("ip", Long.valueOf(param));
        statisticsManager.notifyEvent(event);
      } else if (1002 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [OP_FAIL_MS_IP_REPORT] -> " + param);
        IStatisticsManager statisticsManager = avContext.getStatisticsManager();
        Event event = new SdkEvent(18);
        event.put("isConnected", Boolean.FALSE);
        event.put("ip", Long.valueOf(param));
        statisticsManager.notifyEvent(event);
      } else if (1003 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [OP_MEDIA_AUDIO_FLAG_REPORT] -> " + param);
      }
      else if (927 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [AUDIO_PROCESS_DONE] -> " + param);
      }
      else if (928 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [CONNECT_ERROR] -> " + param);
      }
      else if (926 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_USER_REACTIVE] -> " + param);
      }
      else if (925 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [MEDIA_USER_INACTIVE] -> " + param);
      }
      // not handled
      else if (913 == status) {

      } else if (1009 == status) {
        LogUtil.info(LOG_TAG, "OnMediaSDKStatusListener [OP_MEDIA_KICKED] -> " + param);
        avContext.getAVEngineCallback().onKicked();
      }
    } catch (Exception e) {
      Log.w(LOG_TAG, "handle media status failed", e);
    }
  }

  /**
   * Maps codes to states: 901 and 902 give 2, 904 gives 4, and 903 gives 3 if the previous state
   * was 2 or 4, otherwise 1. Example: 903 after 901 gives 3, while 903 straight after a reset to 0
   * gives 1. Only these four codes return true and emit a statistics event with the new state;
   * every other code leaves the state untouched.
   */
  public final boolean updateConnectState(int statusCode) {
    final int oldState = connectState;
    boolean ret = false;
    switch (statusCode) {
      case 901:
      case 902: {
        connectState = 2;
        ret = true;
        break;
      }
      case 903: {
        if (oldState == 2
            || oldState == 4) {
          connectState = 3;
        } else {
          connectState = 1;
        }
        ret = true;
        break;
      }
      case 904: {
        connectState = 4;
        ret = true;
        break;
      }
    }
    if (ret) {
      IStatisticsManager statisticsManager = avContext.getStatisticsManager();
      Event event = new SdkEvent(19);
      event.put("stat", Integer.valueOf(connectState));
      statisticsManager.notifyEvent(event);
    }
    return ret;
  }

  /**
   * Routing values -1 through 5 pass through unchanged; any value outside that range is reported
   * to the callback as -1.
   */
  @Override
  public void onAudioRouteChanged(int routing) {
    Log.i(LOG_TAG, "AudioService onAudioRouteChanged routing -> " + routing + ", " + avContext.getAudioService().isSpeakerphoneEnabled());
    int audioRoute = -1;
    switch (routing) {
      case -1: {
        audioRoute = -1;
        break;
      }
      case 0: {
        audioRoute = 0;
        break;
      }
      case 1: {
        audioRoute = 1;
        break;
      }
      case 2: {
        audioRoute = 2;
        break;
      }
      case 3: {
        audioRoute = 3;
        break;
      }
      case 4: {
        audioRoute = 4;
        break;
      }
      case 5: {
        audioRoute = 5;
        break;
      }
    }
    avContext.getAVEngineCallback().onAudioRouteChanged(audioRoute);
  }

  @Override
  public int registerAudioFrameObserver(final IAudioFrameObserver iAudioFrameObserver) {
    // Null clears the engine's frame listener, otherwise the observer is wrapped in an adapter;
    // this method always returns 0.
    media.setAudioFrameListener(iAudioFrameObserver != null ? new AudioFrameAdapter(iAudioFrameObserver) : null);
    return 0;
  }

  @Override
  public int registerNativeAudioFrameObserver(long nativePtr) {
    return media.setNativeAudioFrameListener(nativePtr);
  }

  /**
   * Creates and registers the volume listener only on the first call; every call then resends
   * interval and smoothing, so later calls only change those parameters.
   */
  @Override
  public void enableAudioVolumeIndication(int interval, int smooth) {
    if (volumeInfoListener == null) {
      volumeInfoListener = new VolumeInfoListener();
      media.setAudioVolumeInfoListener(volumeInfoListener);
    }
    media.pollyMedia_enableAudioVolumeIndication(interval, smooth, false);
  }

  @Override
  public void enableCustomAudioCapture(boolean enable, int sampleRate, int channels) {
    media.enableCustomAudioCapture(enable, sampleRate, channels);
  }

  @Override
  public void sendCustomAudioCapturePcmData(ByteBuffer pcm, int byteLen, double captureTimeMs) {
    media.sendCustomAudioCapturePcmData(pcm, byteLen, captureTimeMs);
  }

  @Override
  public byte[] getAudioData(int code, long uid) {
    return media.onReportTimer(code, uid);
  }

  /**
   * Configures the engine for a room session and then starts it: logging, stored configs, session
   * type and profile, role and host flags, stats listeners, call-mode switches, network and locale
   * details, then recording for broadcasters, and startMedia last. It also registers the speaker
   * listeners again and resets the mixing and effect flags so those relays register anew.
   */
  @Override
  public void prepare() {
    AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
    media.setDebugMode(Constants.DEBUG_ENABLED, Constants.DEBUG_ENABLED ? 3 : -1);
    if (Constants.DEBUG_ENABLED) {
      media.initLog();
    }
    media.setLogHandler(LogHandlers.getLogHandler());
    // Configs are copied into two parallel arrays under the map's lock, with index keeping keys[i]
    // paired with values[i]; an empty map sends nothing to the engine.
    synchronized (configs) {
      if (configs.size() > 0) {// reset configs
        int[] keys = new int[configs.size()];
        int[] values = new int[configs.size()];
        int index = 0;
        for (Integer key: configs.keySet()) {
          keys[index] = key;
          values[index] = configs.get(key);
          index++;
        }
        media.setConfigs(keys, values);
      }
    }
    media.setSessionType(SessionType.Room);
    // No-delay mode overrides the stored scenario with the chatroom entertainment value, as
    // setAudioProfile does too.
    if(avContext.getClientConfig().getAppConfig().mEnableNoDelayMode)
      audioScenario = AudioScenarioType.AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT.ordinal();
    media.pollyMedia_setAudioProfile(audioProfile, audioScenario, channelConfig.isLiveBroadcasting());
    // The party sub type requires both the video support constant and the channel's videoEnabled
    // flag; otherwise the audio-only sub type is used.
    media.setAppType(AppType.MultiConference,Constants.SUPPORT_VIDEO&&channelConfig.videoEnabled?AppSubType.MultiConferenceParty:AppSubType.MultiConferencePartyAudio);
    media.setLiveVideoHost(channelConfig.isBroadcaster());


    media.setProxy(false, 0, (short)0);
    media.setPlayerRole(channelConfig.isBroadcaster() ? PlayerRole.UserInteractive : PlayerRole.User);
    MediaCrossPlatformApi.instance().setLocalAudioStatsListener(localAudioStatsListener);
    MediaCrossPlatformApi.instance().setAudioStatsListener(audioStatsListener);

    // Starts unmuted regardless of channelConfig.localAudioMuted; setClientRole applies that flag
    // when the role becomes 1.
    media.muteMe(false);
    enableLocalAudioPlayer(localAudioPlayerEnabled);
    // Bluetooth management and the Bluetooth speaker are enabled only for broadcasters.
    media.setBluetoothManagementEnabled(channelConfig.isBroadcaster());
    media.prepareBluetoothSpeaker(channelConfig.isBroadcaster());
    boolean oldCallingModer = false;
    media.setIsCaller(oldCallingModer);
    media.setIsGroupCall(true);
    boolean isCall = false;
    media.enableVoipCall(isCall);
    boolean isAccepted = true;
    media.setCallAccepted(isAccepted);
    boolean isCode = true;
    media.enableCongAvoid(isCode);
    boolean value1 = true;
    media.enableAnyFrame(value1);
    boolean compactVoice = true;
    media.enableCompactVoiceHeader(compactVoice);
    boolean fix = true;
    media.fixCompactHeader(fix);
    boolean emu = true;
    media.switchToCallMode(emu);
    // Echo cancellation is enabled only if the system speakerphone is already on at the moment
    // prepare runs.
    boolean isOutDefaultSpk = audioManager.isSpeakerphoneOn();
    media.enableAEC(isOutDefaultSpk);
    media.changeSpeakerType();
    media.enableMultiFrameSwitch(true);
    int playerCount = 16;
    media.setPlayerMaxCount(playerCount);
    media.setVadConfig(400, 800);
    media.setLocalVadConfig(400, 800);
    // Reports the currently detected network type, together with the same second value that
    // rejoinChannel sends.
    media.updatePeersNetworkType(DeviceUtils.getNetworkType(this.context), 5);
    media.setCountry(CountryUtils.getCountryCode(this.context));
    media.setOperator(CountryUtils.getMccMnc(this.context), 1);
    // Earphone support follows computeCommunicationMode, which reads userAudioScenario and the
    // role as they are at this moment.
    media.setEarPhoneSupport(computeCommunicationMode());
    media.setSdkDataListener(this);
    media.setMediaReadyListener(this);
    // Only broadcasters start recording here; other users start it later through setClientRole,
    // enableLocalAudio or startRecord.
    if (channelConfig.isBroadcaster()) {
      media.startRecord();
    }
    media.startMedia();
    setupSpeakerListeners();
    karaokeListenerSet = false;
    effectListenerSet = false;
    Log.v(LOG_TAG, "AudioService prepare isBroadcaster -> " + channelConfig.isBroadcaster());
  }

  /**
   * Leaves any PK channel, then stops statistics and recording, drops the foreground service if
   * the service is up, tears the engine down and restores the normal audio mode. If a step throws,
   * the fallback repeats the teardown without the statistics, foreground or audio mode steps,
   * logging a second failure. Clearing started makes the next startChannel perform a full first
   * join.
   */
  @Override
  public void unprepare() {
    PkChannel pkChannel;
    // pkChannel is read under the channelConfig lock and used outside it, as leaveChannel and
    // stopPk also do.
    synchronized(channelConfig) {
      pkChannel = channelConfig.pkChannel;
    }
    if (pkChannel != null) {
      media.leavePkChannel(pkChannel.sid);
    }
    try {
      media.stopStatistics();
      media.stopRecord();
      if(media.IsServiceOK()) {
        media.stopServiceForeground();
      }
      media.disconnectForResident();
      media.stopMediaForResident();
      media.releaseForResident();
      audioManager.setMode(AudioManager.MODE_NORMAL);
    } catch (Exception e) {
      Log.w(LOG_TAG, "stopMediaForResident media failed", e);
      try {
        media.stopRecord();
        media.disconnectForResident();
        media.stopMediaForResident();
        media.releaseForResident();
      } catch (Exception ex) {
        Log.e(LOG_TAG, "release media failed", ex);
      }
    }
    // The mixing listener is cleared and both flags reset, so the relays register again on the
    // next mixing or effect call.
    effectListenerSet = false;
    karaokeListenerSet = false;
    media.setKaraokePlayerStatusListener(null);
    started = false;
    Log.v(LOG_TAG, "AudioService unPrepare.");
  }

  /**
   * Returns true at once if the engine service is already up, without touching the callbacks.
   * Otherwise it binds and installs the transcoding, mic seat, config update, log and route
   * callbacks; the callbacks are set whether or not the bind succeeded, and the bind result is
   * returned.
   */
  @Override
  public boolean bindService() {
    LogUtil.info(LOG_TAG, "AudioService bindService.");
    if (media.IsServiceOK()) {// already bound
      return true;
    }
    boolean ok = media.bind(() -> LogUtil.info(LOG_TAG, "AudioService bindService onMediaServiceBound."));
    MediaCrossPlatformApi.instance().setLiveTranscodingCallback(liveTranscodingCallback);
    MediaCrossPlatformApi.instance().setMicSeatChangeListener(micSeatChangeListener);
    MediaCrossPlatformApi.instance().setMediaConfigsCallback(new OnMediaConfigsCallback() {
      @Override
      public void onMediaConfigsUpdate(HashMap<Integer, Integer> mediaConfigs) {
        // Engine config updates merge into configs and reach the engine again only when prepare
        // replays the map.
        configs.putAll(mediaConfigs);
      }
    });
    media.setLogHandler(LogHandlers.getLogHandler());
    media.setAudioRouteChangeListener(this);
    return ok;
  }

  /**
   * The channel name is preset in the cross-platform API before either path. On the rejoin path
   * started stays true whatever the result, and only the boolean returned reports a failure.
   */
  @Override
  public boolean startChannel(ChannelInfo3 info) {
    MediaCrossPlatformApi.instance().preSetJoinChannelInfo(new MediaChannelInfo(info.channelName));
    boolean ok = true;
    if (!started) {
      ok = started = joinChannelFirstTime(info);
    } else {
      ok = rejoinChannel(info);
    }
    LogUtil.info(LOG_TAG, "AudioService start -> " + started);
    return ok;
  }

  /**
   * Sets the join timestamp from the response's extraLongB before joining, and reapplies the local
   * player setting. The PK sid is not stored here; leaveChannel, stopPk and unprepare read it from
   * channelConfig.pkChannel.
   */
  @Override
  public void startPk(ChannelInfo2 info) {
    LogUtil.info(LOG_TAG, "AudioService startPk sid-> " + info.sid + ", uid -> " + info.uid);
    media.setJoinChannelTs(info.msInfo.extraLongB);
    enableLocalAudioPlayer(localAudioPlayerEnabled);
    media.joinPkChannel(info.sid, info.uid, info.msInfo.timestamp, info.msInfo.cookie, 220090707,
        EntityTransverter.toIpInfoList(info.msInfo.mediaProxyInfos), null, 0);
  }

  /**
   * Does nothing before a successful first join. A PK channel is left only when its sid is
   * non-zero, then the main channel, and the player flag, scenario and connect state are reset.
   * started stays true, so the next startChannel rejoins instead of preparing a new session.
   */
  @Override
  public void leaveChannel() {
    LogUtil.info(LOG_TAG, "AudioService stop mStarted -> " + started);
    if (!started) {
      return;
    }
    PkChannel pkChannel;
    synchronized (channelConfig) {
      pkChannel = channelConfig.pkChannel;
    }
    if (pkChannel != null && pkChannel.sid != 0) {
      media.leavePkChannel(pkChannel.sid);
    }
    media.leaveChannel();
    localAudioPlayerEnabled = true;
    audioScenario = 0;
    connectState = 0;
  }

  /**
   * Leaves the PK channel only when one is recorded with a non-zero sid; the main channel is
   * unaffected.
   */
  @Override
  public void stopPk() {
    PkChannel pkChannel;
    synchronized(channelConfig) {
      pkChannel = channelConfig.pkChannel;
    }
    if (pkChannel != null && pkChannel.sid != 0) {
      LogUtil.info(LOG_TAG, "AudioService stopPk sid -> " + pkChannel.sid);
      media.leavePkChannel(pkChannel.sid);
    }
  }

  @Override
  public void sendMediaSideInfo(ByteBuffer sideInfo) {
    media.sendMediaSideInfo(sideInfo);
  }

  /**
   * This setter and setMetadataObserver install into the same engine slot, so whichever is called
   * last wins; null clears the slot.
   */
  @Override
  public void setBigoMediaSideCallback(BigoMediaSideCallback mediaSideCallback) {
    LogUtil.info(LOG_TAG, "setBigoMediaSideCallback");
    media.setMediaSideCallback(mediaSideCallback != null ? new MediaSideCallbackAdapter(mediaSideCallback) : null);
  }

  @Override
  public void setMetadataObserver(OnMetadataCallback mediaSideCallback) {
    LogUtil.info(LOG_TAG, "setMetadataObserver");
    media.setMediaSideCallback(mediaSideCallback != null ? new MetadataCallbackAdapter(mediaSideCallback) : null);
  }

  @Override
  public void addConnectStateListener(AudioStateListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  /**
   * Registered in prepare; room stats go to the engine callback directly, whereas the transcoding
   * and mic seat callbacks below are posted to the main thread first.
   */
  public OnAudioStatsListener audioStatsListener = new OnAudioStatsListener() {
    @Override
    public void onAudioRoomStats(AudioStats stats) {
      avContext.getAVEngineCallback().onAudioRoomStats(stats);
    }
  };
  
  public OnLocalAudioStatsListener localAudioStatsListener = new OnLocalAudioStatsListener() {
    @Override
    public void onLocalAudioStats(LocalAudioStats stats) {
      avContext.getAVEngineCallback().onLocalAudioStats(stats);
    }
  };
  
  /**
   * Both events are posted to the main thread handler before reaching the engine callback; the
   * state info is read inside the posted lambda.
   */
  public LiveTranscodingCallback liveTranscodingCallback = new LiveTranscodingCallback() {
    @Override
    public void onLiveTranscodingStateChanged(KAudioSdkRtmpStreamStateInfo info) {
      MainThreadHandler.getInstance().post(() -> avContext.getAVEngineCallback().onRtmpStreamingStateChanged(info.getRtmpUrl(), info.getState(), info.getErrCode()));
    }

    @Override
    public void onLiveTranscodingInfoUpdated() {
      MainThreadHandler.getInstance().post(() -> avContext.getAVEngineCallback().onTranscodingUpdated());
    }
  };

  /**
   * Seat updates and enable-mic results are posted to the main thread, turned into per-uid maps,
   * and handed to the mic connector with type 2.
   */
  public OnMsMicSeatChangeListener micSeatChangeListener = new OnMsMicSeatChangeListener() {
    @Override
    public void onMicSeatsUpdate(MsMicSeats micSeatsInfo) {
      MainThreadHandler.getInstance().post(() -> sendMicSeatsUpdate(micSeatsInfo));
    }

    @Override
    public void onEnableMicRes(MsEnableMicRes enableMicRes) {
      MainThreadHandler.getInstance().post(() -> sendEnableMicResult(enableMicRes));
    }

    private void sendEnableMicResult(MsEnableMicRes enableMicRes) {
      LogUtil.info(LOG_TAG, "onEnableMicRes  res = [" + enableMicRes + "] ");
      // The channel name is looked up by sid at delivery time on the main thread, not when the
      // engine raised the event.
      String channelName = avContext.getUserMicConnector().getNowChannelNameBySid(enableMicRes.getSid());
      int type = 2;
      avContext.getUserMicConnector().onSendClientRoleResult(type, enableMicRes.getSid(),
          enableMicRes.getSeqId(), enableMicRes.getResCode(), enableMicRes.getOrderVersion(), convertMicSeats2(enableMicRes.getMicSeats(), channelName, enableMicRes.getSid()));
    }

    private void sendMicSeatsUpdate(MsMicSeats micSeatsInfo) {
      LogUtil.info(LOG_TAG, "onMicSeatsUpdate  micSeats = [" + micSeatsInfo + "] ");
      String channelName = avContext.getUserMicConnector().getNowChannelNameBySid(micSeatsInfo.getSid());
      int type = 2;
      avContext.getUserMicConnector().onMicStatusUpdate(type,
          micSeatsInfo.getSid(),micSeatsInfo.getVersion(),convertMicSeats2(micSeatsInfo.getMicSeats(),channelName,micSeatsInfo.getSid()));
    }

    // Keys each seat by uid, so if two seats share a uid the later one in the list replaces the
    // earlier; an empty list yields an empty map.
    private HashMap<Long,ChannelMicUser> convertMicSeats2(List<MsMicSeat> micSeats, String channelName, long sid) {
      HashMap<Long,ChannelMicUser> userHashMap = new HashMap<>();
      for (MsMicSeat msMicSeat : micSeats) {
        ChannelMicUser chatMicUser = new ChannelMicUser(channelName,sid,msMicSeat.getUid(),msMicSeat.getMicNum(),msMicSeat.getVideoMuted(),msMicSeat.getAudioMuted(),msMicSeat.getTimestamp(),msMicSeat.getExtraInfo());
        userHashMap.put(chatMicUser.uid,chatMicUser);
      }
      return userHashMap;
    }
  };

  @Override
  public void insertGlobalRecvUdpPort(int pt, long flag) {
  }

  @Override
  public void eraseGlobalRecvUdpPort(int pt) {

  }

  @Override
  public void clearGlobalRecvUdpPortMap() {
  }

  @Override
  public Map<Integer, Long> getGlobalRecvUdpPortMap() {
    return new HashMap<>();
  }


  /**
   * The status-only variant runs through the same handler with param 0.
   */
  @Override
  public void onMediaConnectionStatusChange(int status) {
    handleMediaConnectStatus(status, 0);
  }

  /**
   * For code 924 the engine's param is replaced with the local uid from channelConfig before
   * handling; every other code keeps its param.
   */
  @Override
  public void onMediaConnectionStatusChange(int status, long param) {
    if (924 == status) {
      handleMediaConnectStatus(status, channelConfig.uid);
    } else {
      handleMediaConnectStatus(status, param);
    }
  }

  @Override
  public void onMediaConnectionStatusChange(int status, int errorCode, int[] extraList, short[][] usernameList, short[][] ipList, long msCookie, long avSyncEnableText, byte[] avsyncStatus, int msListSize, int compactMode) {
    // do nothing for unused
  }

  @Override
  public void onMediaConnectionStatusChange(int status, long channelId, long uid, short error) {
    // do nothing for unused
  }

  /**
   * Statuses that carry an array are handled on the main thread by handleStatusArray.
   */
  @Override
  public void onMediaConnectionStatusChange(int status, long[] array) {
    MainThreadHandler.getInstance().post(() -> handleStatusArray(status, array));
  }

  @Override
  public void onMediaConnectionStatusChange(int status, String channelName, HashMap<String, String> audioStreamIdMap, HashMap<String, Long> longExtraValMap) {
    MainThreadHandler.getInstance().post(() -> {
      if (status == 1010) {
        String key = "", value = "";
        if (!audioStreamIdMap.isEmpty()) {
          for (Map.Entry<String, String> entry : audioStreamIdMap.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            break;
          }
        }
        long uid = 0, role = PlayerRole.Unknown.ordinal();
        if (longExtraValMap.get(ExtraLongKey.KEY_UID.key) != null) {
          uid = longExtraValMap.get(ExtraLongKey.KEY_UID.key);
        }
        if (longExtraValMap.get(ExtraLongKey.KEY_ROLE.key) != null) {
          role = longExtraValMap.get(ExtraLongKey.KEY_ROLE.key);
        } else {
          role = Long.valueOf(PlayerRole.Unknown.ordinal());
        }
      }
    });
  }

  /**
   * 1005 delivers a user list result and 1008 a user list timeout to the channel manager, and 1007
   * reports a client role timeout to the mic connector with type 2; the array is passed on as
   * received, and any other code is dropped.
   */
  private void handleStatusArray(int statusCode, long[] cookies) {
    switch (statusCode) {
      case 1005: {
        LogUtil.info(LOG_TAG, "OnVideoStatusListener [OP_MEDIA_ROOM_USER_LIST] -> " + PrintUtils.toString(statusCode, cookies));
        avContext.getChannelManager().onQueryChannelUserListResult(cookies);
        break;
      }
      case 1007: {
        LogUtil.info(LOG_TAG, "OnVideoStatusListener [OP_MEDIA_ENABLE_MIC_FAILED] -> " + PrintUtils.toString(statusCode, cookies));
        avContext.getUserMicConnector().onSendClientRoleTimeout(cookies, 2);
        break;
      }
      case 1008: {
        LogUtil.info(LOG_TAG, "OnVideoStatusListener [OP_MEDIA_GET_ROOM_USER_LIST_FAILED] -> " + PrintUtils.toString(statusCode, cookies));
        avContext.getChannelManager().onQueryChannelUserListTimeout(cookies);
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Holds the app callback only weakly, so once the app drops its own reference the adapter stops
   * delivering without any error; the side info buffer and length pass through unchanged.
   */
  public class MediaSideCallbackAdapter implements YYMedia.IMediaSideCallback {
    public WeakReference<BigoMediaSideCallback> callbackRef = null;

    public MediaSideCallbackAdapter(BigoMediaSideCallback callback) {
      callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void onRecvMediaSideInfo(long uid, ByteBuffer sideInfo, int length) {
      if (callbackRef.get() != null) {
        callbackRef.get().onRecvMediaSideInfo(uid, sideInfo, length);
      }
    }
  }

  /**
   * Same weak-reference relay as above, but delivers each received buffer to onMetadataInfo.
   */
  public class MetadataCallbackAdapter implements YYMedia.IMediaSideCallback {
    public WeakReference<OnMetadataCallback> callbackRef = null;

    public MetadataCallbackAdapter(OnMetadataCallback callback) {
      callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void onRecvMediaSideInfo(long uid, ByteBuffer sideInfo, int length) {
      if (callbackRef.get() != null) {
        callbackRef.get().onMetadataInfo(uid, sideInfo, length);
      }
    }
  }

  /**
   * Role 1 makes the user a host: host flag on, mute taken from channelConfig, interactive player
   * role, recording per recordEnabled, and live policy off. Any other role mutes the mic, stops
   * recording and turns the live policy on unless no-delay mode is set. Both branches reapply the
   * local player state and end by recomputing communication mode from channelConfig.
   */
  @Override
  public void setClientRole(int role) {
    LogUtil.info(LOG_TAG, "AudioService markClientRole role -> " + role + ", ms connect state: " + connectState);
    if (role == 1) {
      media.setLiveVideoHost(true);
      muteLocalAudioStream(channelConfig.localAudioMuted);
      enableLocalAudioPlayer(localAudioPlayerEnabled);
      media.setPlayerRole(PlayerRole.UserInteractive);
      if (channelConfig.recordEnabled) {
        media.startRecord();
      } else {
        media.stopRecord();
      }
      media.enableMultiConferenceLivePolicy(false);
    } else {
      media.setLiveVideoHost(false);
      media.muteMe(true);
      enableLocalAudioPlayer(localAudioPlayerEnabled);
      media.setPlayerRole(PlayerRole.User);
      media.stopRecord();
      media.enableMultiConferenceLivePolicy(!avContext.getClientConfig().getAppConfig().mEnableNoDelayMode);
    }
    updateUseCommunicationMode();
  }

  @Override
  public void sendClientRole(long uid, boolean enable, int micNum, boolean source, int type) {
    // Extra info for the uid comes from the channel manager's static map, and an empty string is
    // used when that map has no entry.
    String extraInfo = ChannelManager.sChannelExtraInfos.get(uid);
    if (extraInfo == null) {
      extraInfo = "";
    }
    LogUtil.info(LOG_TAG, "enableMic: " + uid + ",enable: " + enable + ",micNum: " + micNum + ",extraInfo: " + extraInfo);
    media.enableMic(uid, enable, micNum, extraInfo, source, type);
  }

  @Override
  public void queryChannelUsers(long sid, int pageNo) {
    LogUtil.info(LOG_TAG, "queryChannelUserList: " + sid + ",pageIdx: " + pageNo);
    media.getRoomUserList(sid, pageNo);
  }

  @Override
  public int getConnectState() {
    return connectState;
  }



  /**
   * Recomputes the live policy from the broadcaster flag before handing over the seat list; null
   * uids are logged as count 0 and still passed to the engine.
   */
  @Override
  public void setSeatUids(long[] uids) {
    LogUtil.info(LOG_TAG, "AudioService setSeatUids uids -> " + (uids == null ? 0 : uids.length) + " " + PrintUtils.toString(uids));
    media.enableMultiConferenceLivePolicy(!channelConfig.isBroadcaster());
    media.setSeatUids(uids);
  }

  /**
   * Hands the refreshed proxy list to the engine with operation 301 for the given channel; a null
   * list is logged as size 0 and still goes to the converter.
   */
  @Override
  public void onRegetChannelRes(long channelId, List<IpInfo> ipInfos) {
    LogUtil.info(LOG_TAG, "AudioService onRegetChannelRes sid -> " + channelId + ", size -> " + (ipInfos != null ? ipInfos.size() : 0));
    media.networkOP(301, EntityTransverter.toIpInfoList(ipInfos), channelId, 0);
  }

  @Override
  public void setAppId(int appId) {
    media.setAppId(appId);
  }

  @Override
  public void setStatId(int statid) {
    media.setStatId(statid);
  }

  /**
   * Registers the mixing status relay before starting, so state changes from this start reach the
   * callback. A cycle of 0 skips setting the loop count and only logs a warning; any other value,
   * negative included, is passed on.
   */
  @Override
  public void startAudioMixing(String filePath, boolean loopback, boolean playing, int cycle) {
    enableKaraokeListener();
    media.startKaraoke(filePath, 0, loopback, playing);
    if(cycle != 0) {
      media.setKaraokeLoopcount(cycle);
    } else {
      Log.w(LOG_TAG, "AudioService startAudioMixing cycle num may error: " + cycle + " use default 1");
    }
  }

  @Override
  public void stopAudioMixing() {
    media.stopKaraoke();
  }

  @Override
  public void pauseAudioMixing() {
    media.pauseKaraoke();
  }

  @Override
  public void resumeAudioMixing() {
    media.resumeKaraoke();
  }

  @Override
  public void adjustAudioMixingVolume(int volume) {
    media.setKaraokeVolume(volume);
  }

  @Override
  public void adjustAudioMixingPlayoutVolume(int volume) {
    media.setKaraokePlayoutVolume(volume);
  }

  @Override
  public void adjustAudioMixingPublishVolume(int volume) {
    media.setKaraokeMixsendVolume(volume);
  }

  @Override
  public int getAudioMixingPlayoutVolume() {
    return media.getKaraokePlayoutVolume();
  }

  @Override
  public int getAudioMixingDuration() {
    return media.getKaraokeFileDuration();
  }

  @Override
  public int getAudioMixingCurrentPosition() {
    return media.getKaraokeCurrentPlayPosition();
  }

  @Override
  public int setAudioMixingPosition(int pos) {
    return media.setKaraokeCurrentPlayPosition(pos);
  }

  /**
   * Maps user scenarios 0 and 4 to 0, and 1, 2, 3, 5 and 6 to 1; any other value also maps to 0.
   * Example: scenario 3 stores userAudioScenario 3 and sends scenario 1, and with auto mode on
   * computeCommunicationMode then gives false. No-delay mode overrides the mapped value. Always
   * returns 0.
   */
  @Override
  public int setAudioProfile(int profile, int scenario) {
    userAudioScenario = scenario;
    audioProfile = profile;
    int mappedScenario = 0;
    // map the user scenario to the media scenario
    switch (scenario) {
      case 0:
      case 4: {
        mappedScenario = 0;
        break;
      }
      case 1:
      case 2:
      case 3:
      case 5:
      case 6: {
        mappedScenario = 1;
        break;
      }
      default: {
        break;
      }
    }
    audioScenario = mappedScenario;
    if(avContext.getClientConfig().getAppConfig().mEnableNoDelayMode)
      audioScenario = AudioScenarioType.AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT.ordinal();
    LogUtil.info(LOG_TAG, "setAudioProfile mAudioProfile: " + audioProfile + ", mAudioScenario: " + audioScenario + ", mUserAudioScenario:" + userAudioScenario);
    media.pollyMedia_setAudioProfile(audioProfile, audioScenario, channelConfig.isLiveBroadcasting());
    updateUseCommunicationMode();
    return 0;
  }

  /**
   * Skipped when auto mode is off or after setAudioCallMode has set audioCallModeSet. Otherwise it
   * binds the service, which returns at once if already bound, applies the computed mode to both
   * earphone support and communication mode, and records user event 35 with the value.
   */
  @Override
  public void updateUseCommunicationMode() {
    if (!channelConfig.autoCommunicationMode) {
      return;
    }
    if (channelConfig.audioCallModeSet) {// in audio call mode
      return;
    }
    boolean callMode = computeCommunicationMode();
    bindService();
    media.setEarPhoneSupport(callMode);
    media.setUseCommunicationMode(callMode);
    IStatisticsManager statisticsManager = avContext.getStatisticsManager();
    Log.i("UserEvent", "SetUserCallMode enable : " + callMode);
    Event event = new UserEvent(35);
    event.put("enable", Boolean.valueOf(callMode));
    statisticsManager.notifyEvent(event);
  }

  @Override
  public boolean isUseCommunicationMode() {
    return media.isUseCommunicationMode();
  }

  /**
   * Only acts when auto mode is off; with auto mode on the value is ignored.
   */
  @Override
  @Deprecated
  public void setUserCallMode(boolean set) {
    if (!channelConfig.autoCommunicationMode) {
      media.setIsUseCallMode(set);
    }
  }

  @Override
  public void setAudioCallMode(boolean isUseCallmode) {
    // Nothing in this class clears this flag, so from here on updateUseCommunicationMode leaves
    // the mode as set by this call.
    channelConfig.audioCallModeSet = true;// Mark app using communication mode!
    bindService();
    media.setEarPhoneSupport(isUseCallmode);
    media.setUseCommunicationMode(isUseCallmode);
  }

  @Override
  public void adjustRecordingSignalVolume(int volume) {
    // Clamps to the range 0 to 200: -5 becomes 0 and 250 becomes 200. adjustPlaybackSignalVolume
    // clamps the same way.
    volume = Math.min(200, Math.max(0, volume));
    media.setMicVolume(volume);
  }

  @Override
  public void adjustPlaybackSignalVolume(int volume) {
    volume = Math.min(200, Math.max(0, volume));
    media.setVolLevel(volume);
  }

  @Override
  public void enableLocalAudio(boolean enabled) {
    LogUtil.info(LOG_TAG, "AudioService enableLocalAudio enabled -> " + enabled);
    if (enabled) {
      media.startRecord();
    } else {
      media.stopRecord();
    }
  }

  @Override
  public void muteLocalAudioStream(boolean mute) {
    LogUtil.info(LOG_TAG, "AudioService muteLocalAudioStream muted -> " + mute);
    media.muteMe(mute);
  }

  @Override
  public void muteAllRemoteAudioStreams(boolean muted) {
    LogUtil.info(LOG_TAG, "AudioService muteAllRemoteAudioStreams muted -> " + muted);
    media.muteAllRemoteAudioStreams(muted);
  }

  @Override
  public void muteRemoteAudioStream(long uid, boolean mute) {
    LogUtil.info(LOG_TAG, "AudioService muteRemoteAudioStream uid -> " + uid + ", muted -> " + mute);
    media.muteRemoteAudioStream(uid, mute);
  }

  @Override
  public void setDefaultMuteAllRemoteAudioStreams(boolean mute) {
    LogUtil.info(LOG_TAG, "AudioService setDefaultMuteAllRemoteAudioStreams muted -> " + mute);
    media.setDefaultMuteAllRemoteAudioStreams(mute);
  }

  /**
   * Stores the flag so later prepare, startPk and setClientRole calls reapply it; disabling mutes
   * the engine's player.
   */
  @Override
  public void enableLocalAudioPlayer(boolean enabled) {
    LogUtil.info(LOG_TAG, "enableLocalAudioPlayer -> " + enabled);
    localAudioPlayerEnabled = enabled;
    media.mutePlayer(!enabled);
  }

  @Override
  public int setDefaultAudioRoutetoSpeakerphone(boolean enabled) {
    return media.setDefaultAudioRoutetoSpeakerphone(enabled);
  }

  /**
   * Replaces the whole map under its lock; the values reach the engine at the next prepare, not
   * now.
   */
  @Override
  public void setAudioConfigs(Map<Integer, Integer> configs) {
    synchronized (this.configs) {
      this.configs.clear();
      this.configs.putAll(configs);
    }
  }

  /**
   * Merges into the map, with new values overwriting equal keys; like setAudioConfigs, it takes
   * effect at the next prepare.
   */
  @Override
  public void addConfigs(Map<Integer, Integer> configs) {
    this.configs.putAll(configs);
  }

  @Override
  public void startRecord() {
    media.startRecord();
  }

  @Override
  public void stopRecord() {
    media.stopRecord();
  }

  /**
   * When no headset is in use, it updates both the default route through the AV context's audio
   * manager and the system speakerphone flag.
   */
  @Override
  public void setEnableSpeakerphone(boolean enabled) {
    if (!media.isUsingHeadSetOrBlueTooth()) {// Do not reset speaker when headset/bluetooth headset is in plugged!
      avContext.getAudioManager().setDefaultAudioRoutetoSpeakerphone(enabled);
      audioManager.setSpeakerphoneOn(enabled);
    }
  }

  @Override
  public boolean isSpeakerphoneEnabled() {
    if (media.isUsingHeadSetOrBlueTooth()) {// headset has max priority!
      return false;
    }
    return audioManager.isSpeakerphoneOn();
  }

  /**
   * The engine rates are bytes per second and are multiplied by 8 to print bits per second; for
   * example, 4000 bytes per second prints 32000 bps. The config section is built in a separate
   * builder and is empty when configs is empty.
   */
  @Override
  public String dumpState() {
    StringBuilder stringBuilder = new StringBuilder();
    StringBuilder sb = new StringBuilder();
    if (!configs.isEmpty()) {
      sb.append("MediaConfig: ");
      for (Map.Entry<Integer, Integer> kv : configs.entrySet()) {
        sb.append(kv.getKey()).append("-").append(kv.getValue()).append("  ");
      }
      sb.append("\n");
    }
    return stringBuilder.append("----------Audio statistics----------\n")
        .append("AudioDataFlow: ").append("read ").append(media.getBytesReadPerSecond() * 8).append(" bps, ").append("write : ").append(media.getBytesWritePerSecond() * 8).append(" bps\n")
        .append("rttP2P: ").append(media.getRTT()).append(", rttMs: ").append(media.getRTTMS()).append(", ").append("missingRate: ").append(media.getMissingRate()).append("\n")
        .append("readBytes: ").append(media.getTotalBytesRead()).append(", writeBytes: ").append(media.getTotalBytesWrite()).append("\n")
        .append("RTTRS: ").append(media.getRTTRS()).append("\n")
        .append(sb.toString()).append("\n")
        .toString();
  }

  /**
   * Same figures as dumpState, keyed for a map, with read and write rates likewise converted to
   * bits per second.
   */
  @Override
  public Map<String, Object> getStateMap() {
    Map<String, Object> stats = new HashMap<>();
    stats.put("audioReadBps", media.getBytesReadPerSecond() * 8);
    stats.put("audioWriteBps", media.getBytesWritePerSecond() * 8);
    stats.put("audioRTTP2P", media.getRTT());
    stats.put("audioRTTMS", media.getRTTMS());
    stats.put("audioRTTRS", media.getRTTRS());
    stats.put("audioMissingRate", media.getMissingRate());
    stats.put("audioReadBytes", media.getTotalBytesRead());
    stats.put("audioWriteBytes", media.getTotalBytesWrite());
    return stats;
  }

  @Override
  public void setAudioQuality(int quality) {
    media.setAudioQuality(quality);
  }

  /**
   * Created by the first enableAudioVolumeIndication call and reused after that; null until then.
   */
  public VolumeInfoListener volumeInfoListener = null;

  /**
   * Forwards volume indications and active speaker events to the engine callback; the allocation
   * size argument is not passed on.
   */
  public class VolumeInfoListener implements YYMedia.onAudioVolumeInfoListener {
    public final AudioServiceImpl audioService = AudioServiceImpl.this;

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] audioVolumeInfos, int totalVolume, int vinfoAllocSize) {
      audioService.avContext.getAVEngineCallback().onAudioVolumeIndication(audioVolumeInfos, totalVolume);
    }

    @Override
    public void onActiveSpeaker(long uid) {
      audioService.avContext.getAVEngineCallback().onActiveSpeaker(uid);
    }
  }

  @Override
  public void enableInEarMonitoring(boolean enableInEarMonitoring) {
    media.pollyMedia_enableInEarMonitoring(enableInEarMonitoring);
  }

  @Override
  public void setInEarMonitoringVolume(int volume) {
    media.pollyMedia_setInEarMonitoringVolume(volume);
  }

  @Override
  public void setInEarMonitoringVolumeRange(int lowBound, int highBound) {
    media.pollyMedia_setInEarMonitoringVolumeRange(lowBound, highBound);
  }

  /**
   * The voice changer, reverb, equalizer and pitch setters go to the cross-platform API singleton
   * rather than the media instance and return its result code unchanged.
   */
  @Override
  public int setLocalVoiceChanger(int voiceChanger) {
    return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceChanger(voiceChanger);
  }

  @Override
  public int setLocalVoiceReverbPreset(int reverbPreset) {
    return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverbPreset(reverbPreset);
  }

  @Override
  public int setLocalVoiceEqualizerPreset(int preset) {
    return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualizerPreset(preset);
  }

  @Override
  public int setLocalVoicePitch(double pitch) {
    return MediaCrossPlatformApi.instance().pollysdkSetLocalVoicePitch(pitch);
  }

  @Override
  public int setLocalVoiceEqualization(int bandFreq, int bandGain) {
    return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualization(bandFreq, bandGain);
  }

  @Override
  public int setLocalVoiceReverb(int key, int value) {
    return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverb(key, value);
  }

  @Override
  public int setAudioMixingPitch(int pitch) {
    return MediaCrossPlatformApi.instance().pollysdkSetAudioMixingPitch(pitch);
  }

  @Override
  public double getEffectsVolume() {
    return media.pollyMedia_getEffectsVolume();
  }

  @Override
  public int setEffectsVolume(double volume) {
    return media.pollyMedia_setEffectsVolume(volume);
  }

  @Override
  public int setVolumeOfEffect(int soundId, double volume) {
    return media.pollyMedia_setVolumeOfEffect(soundId, volume);
  }

  /**
   * Registers the effect status relay before playing; preloadEffect does the same, so either call
   * can be the first.
   */
  @Override
  public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double pgain, boolean publish, boolean playback) {
    enableEffectListener();
    return media.pollyMedia_playEffect(soundId, filePath, loopCount, pitch, pan, pgain, publish, playback);
  }

  @Override
  public int stopEffect(int soundId) {
    return media.pollyMedia_stopEffect(soundId);
  }

  @Override
  public int stopAllEffects() {
    return media.pollyMedia_stopAllEffects();
  }

  @Override
  public int preloadEffect(int soundId, String filePath) {
    enableEffectListener();
    return media.pollyMedia_preloadEffect(soundId, filePath);
  }

  @Override
  public int unloadEffect(int soundId) {
    return media.pollyMedia_unloadEffect(soundId);
  }

  @Override
  public int pauseEffect(int soundId) {
    return media.pollyMedia_pauseEffect(soundId);
  }

  @Override
  public int pauseAllEffects() {
    return media.pollyMedia_pauseAllEffects();
  }

  @Override
  public int resumeEffect(int soundId) {
    return media.pollyMedia_resumeEffect(soundId);
  }

  @Override
  public int resumeAllEffects() {
    return media.pollyMedia_resumeAllEffects();
  }

  @Override
  public int getEffectFileDuration(int soundId) {
    return media.pollyMedia_getEffectFileDuration(soundId);
  }

  @Override
  public int getCurrentEffectFilePlayPosition(int soundId) {
    return media.pollyMedia_getCurrentEffectFilePlayPosition(soundId);
  }

  @Override
  public int setCurrentEffectFilePlayPosition(int soundId, int position) {
    return media.pollyMedia_setCurrentEffectFilePlayPosition(soundId, position);
  }

  /**
   * Reads the cross-platform API rather than this class's started or connectState fields.
   */
  @Override
  public boolean isInChannel() {
    return MediaCrossPlatformApi.instance().inChannel();
  }

  /**
   * Holds the observer strongly, unlike the side-info adapters; each frame callback forwards only
   * when the observer is non-null.
   */
  public class AudioFrameAdapter implements YYMedia.onAudioFrameListener {
    public IAudioFrameObserver observer = null;

    public AudioFrameAdapter(IAudioFrameObserver observer) {
      this.observer = observer;
    }

    @Override
    public void onRecordFrame(byte[] buf, int frameType, int samples, int bytesPerSample, int channels) {
      if (observer != null) {
        observer.onRecordFrame(buf, frameType, samples, bytesPerSample, channels);
      }
    }

    @Override
    public void onPlaybackFrame(byte[] buf, int frameType, int samples, int bytesPerSample, int channels) {
      if (observer != null) {
        observer.onPlaybackFrame(buf, frameType, samples, bytesPerSample, channels);
      }
    }

    @Override
    public void onEffectFileFrame(byte[] buf, int frameType, int samples, int bytesPerSample, int channels) {
      if (observer != null) {
        observer.onEffectFileFrame(buf, frameType, samples, bytesPerSample, channels);
      }
    }
  }
}
