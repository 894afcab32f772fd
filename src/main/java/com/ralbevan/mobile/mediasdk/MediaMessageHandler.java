/*
 * Moves media-engine callbacks from the threads that raise them onto one dedicated HandlerThread
 * and delivers them there to the registered listeners. A producer calls sendMessage with a message
 * code and a varargs payload. The payload array travels as Message.obj through a Messenger to
 * EventHandler, which unpacks the positional arguments for that code and calls the matching
 * listener if one is set. Listener fields are volatile because setters may run on any thread while
 * the handler thread reads them. The constructor starts the thread; after shutdown, sendMessage
 * refuses new messages.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.HashMap;

import com.ralbevan.mobile.mediasdk.YYMedia.CallerFeeUseoutListener;
import com.ralbevan.mobile.mediasdk.YYMedia.IMediaSideCallback;
import com.ralbevan.mobile.mediasdk.YYMedia.LocalSpeakChangeListener;
import com.ralbevan.mobile.mediasdk.YYMedia.LocalSpeakVolListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnGameDataRecvListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnMediaConnectionStatusListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnRecvTransmissionDataListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnSpeakerChangeListener;
import com.ralbevan.mobile.mediasdk.YYMedia.StatEvent;
import com.ralbevan.mobile.mediasdk.YYMedia.StatEventListener;
import com.ralbevan.mobile.mediasdk.YYMedia.VoiceDetectListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onAudioEffectFilePlayerStatusListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onAudioFrameListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onAudioVolumeInfoListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onKaraokePlayerStatusListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onRingtoneCompletionListener;

import app.audio2.AudioVolumeInfo;
import app.log.Logger;

public class MediaMessageHandler {
	private final static String TAG = "MediaMessageHandler";
	
	/**
	 * Because this is a compile-time false constant, logd never reaches Logger.d, although callers
	 * still build their log strings before calling it.
	 */
	public final static boolean Debug = false;

	/**
	 * Message codes passed as the first argument of sendMessage and matched by handleMessage; each
	 * value must stay distinct from the others or two cases would collide in the switch.
	 */
	public static final int MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER = 1;
	public static final int MSG_OF_SPEAKER_CHANGE_LISTENER = 2;
	public static final int MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER = 3;
	public static final int MSG_OF_LOCAL_SPEAK_VOL_LISTENER = 4;
	public static final int MSG_OF_RINGTONE_COMPLETION_LISTENER = 5;
	public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART = 6;
	public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP = 7;
	public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE = 14;
	public static final int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPROGRESS = 15;
	
	public static final int MSG_OF_STAT_EVENT_LISTENER = 8;
	public static final int MSG_OF_VOICE_DETECT_LISTENER = 9;
	public static final int MSG_OF_CALLER_FEE_USEOUT_LISTENER = 10;
	public static final int MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER = 11;
	public static final int MSG_OF_GAME_DATA_RECV_LISTERNER = 13;
	
	public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART = 16;
	public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPAUSE = 17;
	public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPROGRESS = 18;
	public static final int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP = 19;
	
	public static final int MSG_OF_RECORD_AUDIO_FRAME = 20;
	public static final int MSG_OF_PLAYBACK_AUDIO_FRAME = 21;
	public static final int MSG_OF_EFFECT_FILE_AUDIO_FRAME = 22;
	
	public static final int MSG_OF_AUDIO_VOLUME_INDICATION = 23;
	public static final int MSG_OF_AUDIO_ACTIVE_SPEAKER = 24;
	public static final int MSG_OF_ON_RECV_MEDIA_SIDE_INFO = 25;

	/**
	 * Debug-only logging; with Debug false this does nothing.
	 */
	private void logd(String log) 
	{
		if (Debug) 
		{ 
			Logger.d(TAG, log);
		}
	}
	
	/**
	 * Reinterprets the int's 32 bits as an unsigned value by masking into a long, so -1 becomes
	 * 4294967295 rather than staying negative.
	 */
	private static long toUnsigned(int n)
	{  
		return n & 0x00000000FFFFFFFFl;
	}

	/**
	 * Builds a comma-terminated list of the first limit ids, printed as unsigned. The limit is
	 * clamped to the array length, so {5, -1} with limit 3 gives "5,4294967295,". The array must
	 * be non-null.
	 */
	private static String intArr2Str(int[] uids, int limit) 
	{
		long id;
		String strUids = "";
		
		limit = limit > uids.length ? uids.length : limit;
		for(int i = 0; i < limit; ++i)
		{
			id = toUnsigned(uids[i]);
			strUids += id + ",";
		}
		
		return strUids;
	}
	
	/**
	 * Same as intArr2Str but for long ids, which are printed as they are with no unsigned
	 * conversion; {7, 8} with limit 1 gives "7,".
	 */
	private static String longArr2Str(long[] uids, int limit) 
	{
		long id;
		String strUids = "";
		
		limit = limit > uids.length ? uids.length : limit;
		for(int i = 0; i < limit; ++i)
		{
			id = uids[i];
			strUids += id + ",";
		}
		
		return strUids;
	}

	/**
	 * Runs on the looper of mEventHandlerThread. As an inner class it reads the outer listener
	 * fields directly, so a listener set after a message was queued still receives that message.
	 */
	public class EventHandler extends Handler 
	{
		public EventHandler(Looper looper) 
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			final int cmd = msg.what;
			// sendMessage always stores its varargs array in obj, so this cast holds for messages
			// sent through it; args are read by position and must match the layout the sender used
			// for that code.
			final Object[] args = (Object[]) msg.obj;

			switch (cmd) {
			case MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER: {
				int status = (Integer)args[0];
				logd("MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER connStatus:"+status);
				// Each case copies the volatile field into a local once, so a concurrent set to
				// null between the check and the call cannot make the call fail.
				OnMediaConnectionStatusListener listener = mMediaConnectionStatusListener;
				if (null == listener)
				{
					break;
				}

				// each status carries its own argument layout; mismatched sizes are ignored
				switch(status)
				{
				// Status codes are passed through to the listener as given; only the argument
				// layout differs per branch.
				case 929:
					{
						// Status 929 expects exactly ten entries: the status itself followed by
						// nine fields in this fixed order.
						if(10 == args.length)
						{
							int length = (int)args[1];
							int[] uids = (int[])args[2];
							short[][] seats1 = (short[][])args[3];
							short[][] seats2 = (short[][])args[4];
							long sid = (Long)args[5];
							long ownerId = (Long)args[6];
							byte[] dragonId = (byte[])args[7];
							int dragonAapId = (int)args[8];
							int pkDataType = (int)args[9];
							listener.onMediaConnectionStatusChange(
								status, 
								length, 
								uids, 
								seats1,
								seats2, 
								sid, 
								ownerId, 
								dragonId,
								dragonAapId,
								pkDataType);
						}
					}
					break;
				case 930:
					{
						if(4 == args.length)
						{
							long newTopSid = (Long)args[1];
							long newSubSid = (Long)args[2];
							short newSpeakerModel = (Short)args[3];
							listener.onMediaConnectionStatusChange(status, newTopSid, newSubSid, newSpeakerModel);
						}
					}
					break;
				case 1010:
					{
						if(4 == args.length)
						{
							String lagInfo = (String)args[1];
							HashMap<String, String> totalMap = (HashMap<String, String>)args[2];
							HashMap<String, Long> chNoMap = (HashMap<String, Long>) args[3];
							listener.onMediaConnectionStatusChange(status, lagInfo, totalMap, chNoMap);
						}
					}
					break;
				// These five statuses share one layout, the status plus a long array of sids.
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1008:
					{
						if(2 == args.length)
						{
							long sids[] = (long[])args[1];
							listener.onMediaConnectionStatusChange(status, sids);
						}				
						
						// This branch calls super here and then returns instead of breaking, so
						// the super call at the end of handleMessage is not reached and runs only
						// once per message.
						super.handleMessage(msg);
					}
					return;
				default:
					{
						// A status with no second argument is reported with uid 0, so the listener
						// cannot tell "no uid" from a real uid of 0.
						long uid = 0;
						
						if(args.length >= 2)
						{
							uid = (Long)args[1];
						}
						
						listener.onMediaConnectionStatusChange(status, uid);
					}
					// Same pattern as above: call super and return, skipping the shared super call
					// at the end.
					super.handleMessage(msg);
					return;
				}
			}
				break;
			case MSG_OF_SPEAKER_CHANGE_LISTENER: {
				long[] uids = (long[]) args[0];
				int length = (Integer) args[1];
				
				// The listener receives both the array and the count, and the count may be smaller
				// than the array; longArr2Str clamps it for logging only.
				logd("MSG_OF_SPEAKER_CHANGE_LISTENER uids:" + longArr2Str(uids, length));
				OnSpeakerChangeListener listener = mOnSpeakerChangeListener;
				if (null != listener) {
					listener.onSpeakerChange(uids, length);
				}
			}
				break;


			case MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER: {
				int onSpeaking = (Integer) args[0];
				logd("MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER  speaking:" + onSpeaking);
				LocalSpeakChangeListener listener = mLocalSpeakChangeListener;
				if (null != listener) {
					listener.onLocalSpeakChange(onSpeaking);
				}
			}
				break;


			case MSG_OF_LOCAL_SPEAK_VOL_LISTENER: {
				int vol = (Integer) args[0];
				logd("MSG_OF_LOCAL_SPEAK_VOL_LISTENER  vol:" + vol);
				LocalSpeakVolListener listener = mLocalSpeakVolListener;
				if (null != listener) {
					listener.onLocalSpeakVol(vol);
				}
			}
				break;


			case MSG_OF_RINGTONE_COMPLETION_LISTENER: {
				logd("MSG_OF_RINGTONE_COMPLETION_LISTENER");
				onRingtoneCompletionListener listener = mRingtoneCompletingListener;
				if (null != listener) {
					listener.onCompletion();
				}
			}
				break;
				
			case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART: {
				int fileLengthInMs = (Integer) args[0];
				logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART fileLengthInMs:" + fileLengthInMs);
				onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
				if (null != listener) {
					// The fixed first argument marks which player state changed, and the second
					// carries that event's value. Start, pause and progress all use this
					// two-argument form.
					listener.onAudioMixingStateChanged(710, fileLengthInMs);
				}
			}
				break;

			case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE: {
				int currentPauseMs = (Integer) args[0];
				logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE currentPauseMs:" + currentPauseMs);
				onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
				if (null != listener) {
					listener.onAudioMixingStateChanged(711, currentPauseMs);
				}
			}
				break;

			case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPROGRESS: {
				int currentMs = (Integer) args[0];
				logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_PROGRESS currentMs:" + currentMs);
				onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
				if (null != listener) {
					listener.onAudioMixingStateChanged(715, currentMs);
				}
			}
				break;
				
			case MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP: {
				int error = (Integer) args[0];
				logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP reason:" + error);
				onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
				if (null != listener) {
					// Only the stop reasons -1, 0 and 1 are mapped to a state/reason pair. Any
					// other reason reaches no listener call, so the stop goes unreported.
					if (error == -1)
					{
						listener.onAudioMixingStateChanged(714, 701);
					}else if(error == 0)
					{
						listener.onAudioMixingStateChanged(713, 704);
					}else if(error == 1)
					{
						listener.onAudioMixingStateChanged(713, 705);
					}
				}
			}
				break;
				
			case MSG_OF_STAT_EVENT_LISTENER: {
					final StatEvent event = new StatEvent();

					// The timestamp is taken when the handler thread processes the event, not when
					// the producer queued it, so queue delay is included.
					event.time = System.currentTimeMillis();
					event.type = (Integer) args[0];
					event.value = (Float) args[1];

					logd("MSG_OF_STAT_EVENT_LISTENER time:" + event.time + " type:" +event.type + " value:" + event.value);

					StatEventListener listener = mStatEventListener;
					if (null != listener) {
						listener.onStatEvent(event);
					}
				}
				break;
			case MSG_OF_VOICE_DETECT_LISTENER: {
					final int[] ssrcs = (int[]) args[0];
					final int ssrcNum = (Integer) args[1];
					VoiceDetectListener listener = mVoiceDetectListener;
					
					// ssrcNum limits the logged entries; ssrcs ints are logged as unsigned.
					logd("MSG_OF_VOICE_DETECT_LISTENER:" + intArr2Str(ssrcs, ssrcNum));
					
					if (null != listener) {
						listener.onVoiceDetect(ssrcs, ssrcNum);
					}
				}
				break;
			case MSG_OF_CALLER_FEE_USEOUT_LISTENER:
				{
					long uid = (Long)args[0];
					long sid = (Long)args[1];
					
					// Logged at info level regardless of Debug.
					Logger.i(TAG, "MSG_OF_CALLER_FEE_USEOUT_LISTENER,uid:" + uid +",sid:" + sid);
					
					CallerFeeUseoutListener listener = mCallerFeeUseoutListener;
					if (null != listener) {
						listener.onCallerFeeUseout(uid,sid);
					}
				}
				break;
			case MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER:
				{
					byte[] data = (byte[]) args[0];
					int dataLen = (Integer) args[1];
                    // The uri is read and logged but is not passed on; the listener gets only the
                    // data and its length.
                    int uri = (Integer) args[2];
					logd("MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER size:" + dataLen + ",uri:" + uri);
					OnRecvTransmissionDataListener listener = mRecvTransmissionDataListener;
					if (null != listener) {
						listener.onRecvTransmissionData(data, dataLen);
					}
				}
				break;
			case MSG_OF_GAME_DATA_RECV_LISTERNER:
				{
					byte[] data = (byte[]) args[0];
					int dataLen = (Integer) args[1];
					logd("MSG_OF_GAME_DATA_RECV_LISTERNER size:" + dataLen);
					// This case and the media-side case read the volatile field twice instead of
					// copying it to a local first.
					if (null != mRecvGameDataLister) {
						mRecvGameDataLister.OnGameDataRecv(data, dataLen);
					}
				}
				break;
			case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART: {
				int effectId = (Integer) args[0];
				int fileLengthInMs = (Integer) args[1];
				onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
				if (null != listener) {
					listener.onAudioEffectStateChange(710, effectId, fileLengthInMs);
				}
			}
				break;

			case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPAUSE: {
				int effectId = (Integer) args[0];
				int currentPauseMs = (Integer) args[1];
				onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
				if (null != listener) {
					listener.onAudioEffectStateChange(711, effectId, currentPauseMs);
				}
			}
				break;

			case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPROGRESS: {
				int effectId = (Integer) args[0];
				int currentMs = (Integer) args[1];
				onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
				if (null != listener) {
					listener.onAudioEffectStateChange(715, effectId, currentMs);
				}
			}
				break;
			case MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP: {
				int effectId = (Integer) args[0];
				int error = (Integer) args[1];
				logd("MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP file:"+effectId);
				onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
				if (null != listener) {
					if (error == -1)
					{
						listener.onAudioEffectStateChange(714, effectId, 701);
					}else if(error == 0)
					{
						listener.onAudioEffectStateChange(713, effectId, 704);
					}else if(error == 1)
					{
						listener.onAudioEffectStateChange(713, effectId, 705);
					}
				}
			}
				break;
			case MSG_OF_RECORD_AUDIO_FRAME:{
				logd(" MSG_OF_RECORD_AUDIO_FRAME ");
	     		byte[] data = (byte[]) args[0];
				int sampleRate = (Integer) args[1];
	   			int numberOfChannels = (Integer) args[2];
				int numberOfSamples = (Integer) args[3];
				int readPos = (Integer) args[4];
				
				onAudioFrameListener listener = mOnAudioFrameListener;
				if (null != listener)
				{
					listener.onRecordFrame(data, sampleRate, numberOfChannels, numberOfSamples, readPos);
				}
			}
				break;
			case MSG_OF_PLAYBACK_AUDIO_FRAME:{
				logd(" MSG_OF_PLAYBACK_AUDIO_FRAME ");
	     		byte[] data = (byte[]) args[0];
				int sampleRate = (Integer) args[1];
	   			int numberOfChannels = (Integer) args[2];
				int numberOfSamples = (Integer) args[3];
				int readPos = (Integer) args[4];
				
				onAudioFrameListener listener = mOnAudioFrameListener;
				if (null != listener)
				{
					listener.onPlaybackFrame(data, sampleRate, numberOfChannels, numberOfSamples, readPos);
				}
			}
				break;
			case MSG_OF_EFFECT_FILE_AUDIO_FRAME:{
				logd("MSG_OF_EFFECT_FILE_AUDIO_FRAME file ");
	     		byte[] data = (byte[]) args[0];
				int sampleRate = (Integer) args[1];
	   			int numberOfChannels = (Integer) args[2];
				int numberOfSamples = (Integer) args[3];
				int readPos = (Integer) args[4];
				
				onAudioFrameListener listener = mOnAudioFrameListener;
				if (null != listener)
				{
					listener.onEffectFileFrame(data, sampleRate, numberOfChannels, numberOfSamples, readPos);
				}
			}
				break;
			case MSG_OF_AUDIO_VOLUME_INDICATION:{
	     		long[] uids = (long[]) args[0];
				int[] vols = (int[]) args[1];
	   			int[] vad = (int[]) args[2];
				String[] UlfMos = (String[]) args[3];
				int totalVolume = (Integer) args[4];
				int size = (Integer) args[5];
				
				onAudioVolumeInfoListener listener = mOnAudioVolumeInfoListener;
				
				// The output length follows uids alone; a null uids gives an empty array and the
				// loop does nothing.
				AudioVolumeInfo[] audioVolumeInfo =new AudioVolumeInfo[(uids == null ? 0 : uids.length)];
				try{
					// Null vols, vad or UlfMos arrays are replaced by 0 or "" per entry. Arrays
					// shorter than uids throw IndexOutOfBoundsException partway through. For
					// example, three uids and two vols fill entries 0 and 1 and leave entry 2
					// null.
					for(int i = 0;i < audioVolumeInfo.length; ++ i)
					{
						audioVolumeInfo[i] = new AudioVolumeInfo(
								uids == null ? 0 : uids[i],	
								vols == null ? 0 : vols[i], 
								vad == null  ? 0 : vad[i],
								UlfMos == null ? "" : UlfMos[i]
								);
					}					
				}
				catch(IndexOutOfBoundsException e)
				{
					// The exception is logged and swallowed, and the partly filled array is still
					// delivered below, so listeners may see null elements.
					Logger.e(TAG, "Change into AudioVolumeInfo err, err is " + e);
				}
				
				if (null != listener)
				{
					// totalVolume and size are forwarded unchanged, and size is independent of the
					// array length built above.
					listener.onAudioVolumeIndication(audioVolumeInfo, totalVolume, size);
				}
				break;
			}
			case MSG_OF_AUDIO_ACTIVE_SPEAKER:{
				long uid = (Long) args[0];
				
				onAudioVolumeInfoListener listener = mOnAudioVolumeInfoListener;
				if (null != listener)
				{
					listener.onActiveSpeaker(uid);
				}
				break;
			}
			case MSG_OF_ON_RECV_MEDIA_SIDE_INFO:{
				long uid = (Long) args[0];
				byte[] data = (byte[]) args[1];
				int dataLen = (Integer) args[2];
				logd("MSG_OF_ON_RECV_MEDIA_SIDE_INFO dataLen:" + dataLen);
				if (null != mMediaSideCallback) {
					// ByteBuffer.wrap shares the received array without copying it, and dataLen
					// travels separately because the buffer covers the whole array.
					mMediaSideCallback.onRecvMediaSideInfo(uid, ByteBuffer.wrap(data), dataLen);
				}
				break;
			}
			default:
				// Codes with no case are logged as errors and dropped; the shared super call below
				// still runs.
				Logger.e(TAG, "unrecognized cmd=" + cmd);
				break;
			}

			// Reached by every case except the connection-status branches that return early.
			super.handleMessage(msg);
		}
	}

	/**
	 * Wraps mEventHandler, so send() just queues on the local handler thread's looper.
	 */
	private Messenger mMessager						= null;
	private HandlerThread mEventHandlerThread		= null;
	private Handler mEventHandler					= null;
	/**
	 * Volatile so a shutdown on one thread is seen by sendMessage on another.
	 */
	private volatile boolean mShuteddown			= false;

	/**
	 * Each listener may be replaced or set to null at any time from any thread; a null listener
	 * makes the matching message a no-op after unpacking.
	 */
	private volatile OnMediaConnectionStatusListener mMediaConnectionStatusListener = null;
	private volatile OnSpeakerChangeListener mOnSpeakerChangeListener = null;
	private volatile OnRecvTransmissionDataListener mRecvTransmissionDataListener = null;
	private volatile OnGameDataRecvListener mRecvGameDataLister = null;
	private volatile LocalSpeakChangeListener mLocalSpeakChangeListener = null;
	private volatile LocalSpeakVolListener mLocalSpeakVolListener = null;
	private volatile onRingtoneCompletionListener mRingtoneCompletingListener = null;
	private volatile onKaraokePlayerStatusListener mKaraokePlayerStatusListener = null;
	private volatile IMediaSideCallback mMediaSideCallback = null;
	private volatile onAudioFrameListener mOnAudioFrameListener = null;
	private volatile onAudioEffectFilePlayerStatusListener mAudioEffectFilePlayerStatusListener = null;
	private volatile onAudioVolumeInfoListener mOnAudioVolumeInfoListener = null;
	private volatile StatEventListener mStatEventListener = null;
	private volatile VoiceDetectListener mVoiceDetectListener = null;
	private volatile CallerFeeUseoutListener mCallerFeeUseoutListener = null;

	public MediaMessageHandler()
	{
		mShuteddown = false;
		// Start event handling thread
		mEventHandlerThread = new HandlerThread("YYMedia Handler Thread");
		// The thread must be started before getLooper, which waits for the looper to exist and
		// returns null for an unstarted thread.
		mEventHandlerThread.start();
		mEventHandler = new EventHandler(mEventHandlerThread.getLooper());
		mMessager = new Messenger(mEventHandler);
	}


	/**
	 * Returns false only after shutdown. A RemoteException is logged and the method still returns
	 * true, so true does not promise delivery.
	 */
	public boolean sendMessage(int what, Object... obj) 
	{
		if (mShuteddown) 
		{
			Logger.e(TAG, "already shuted down");
			
			return false;
		}
		
		// The varargs array becomes msg.obj as one object, which handleMessage casts back to
		// Object[]. With no payload it is an empty array, and cases that index args would then
		// throw.
		Message message = Message.obtain(null, what, obj);

		try
		{
			mMessager.send(message);
		}
		catch (RemoteException e)
		{
			Logger.e(TAG, String.format("send event failed, cmd=%u, args=%s", what, obj));
			e.printStackTrace();
		}
		
		return true;
	}


	/**
	 * Returns at once on a second call. Otherwise it sets the flag first so new sends are refused,
	 * then stops the thread and clears listeners.
	 */
	public void shutdown() 
	{
		if (mShuteddown) 
		{
			return;
		}
		
		logd("shutdown +");
		mShuteddown = true;
		
		// Quitting the looper drops messages still queued, so their listeners are never called.
		mEventHandlerThread.quit();
		
		try 
		{
			// Waits for the handler thread to finish any message it is running before the
			// listeners are cleared. If interrupted, the stack trace is printed and shutdown
			// carries on.
			mEventHandlerThread.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		// Clears the listeners set through these ten setters; the game-data, audio-effect, volume,
		// audio-frame and media-side listeners keep their values.
		setMediaReadyListener(null);
		setOnSpeakerChangeListener(null);
		setRecvTransmissionDataListener(null);
		setLocalSpeakChangeListener(null);
		setLocalSpeakVolListener(null);
		setRingtoneCompletingListener(null);
		setKaraokePlayerStatusListener(null);
		setStatEventListener(null);
		setVoiceDetectListener(null);
		setCallerFeeUseoutListener(null);

		logd("shutdown -");
	}

	/**
	 * Stores the connection-status listener read by the MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER
	 * case; null stops delivery.
	 */
	public void setMediaReadyListener(final OnMediaConnectionStatusListener pListener) {
		mMediaConnectionStatusListener = pListener;
	}


	public void setOnSpeakerChangeListener(final OnSpeakerChangeListener pListener) {
		mOnSpeakerChangeListener = pListener;
	}
	
	public void setRecvTransmissionDataListener(final OnRecvTransmissionDataListener pListener) {
		mRecvTransmissionDataListener = pListener;
	}
	
	/**
	 * Stores the listener for MSG_OF_GAME_DATA_RECV_LISTERNER; shutdown does not reset it.
	 */
	public void setOnGameDataRecvListener(final OnGameDataRecvListener pListener) {
		mRecvGameDataLister = pListener;
	}

	public void setLocalSpeakChangeListener(final LocalSpeakChangeListener pListener) {
		mLocalSpeakChangeListener = pListener;
	}

	public void setLocalSpeakVolListener(final LocalSpeakVolListener pListener) {
		mLocalSpeakVolListener = pListener;
	}

	public void setRingtoneCompletingListener(final onRingtoneCompletionListener pListener) {
		mRingtoneCompletingListener = pListener;
	}
	
	/**
	 * Receives the start, pause, progress and stop events of effect files, with the effect id as
	 * the second argument.
	 */
	public void setAudioEffectFilePlayerStatusListener(final onAudioEffectFilePlayerStatusListener pListener) {
		mAudioEffectFilePlayerStatusListener = pListener;
	}
	
	/**
	 * One listener serves both volume indications and active-speaker changes.
	 */
	public void setAudioVolumeInfoListener(final onAudioVolumeInfoListener pListener) {
		mOnAudioVolumeInfoListener = pListener;
	}

	/**
	 * One listener gets record, playback and effect-file frames, each with its sample rate,
	 * channel count, sample count and read position.
	 */
	public void setAudioFrameListener(final onAudioFrameListener pListener) {
		mOnAudioFrameListener = pListener;
	}

	public void setKaraokePlayerStatusListener(final onKaraokePlayerStatusListener pListener) {
		mKaraokePlayerStatusListener =pListener;
	}

	/**
	 * Stores the listener for MSG_OF_ON_RECV_MEDIA_SIDE_INFO; shutdown does not reset it.
	 */
	public void setMediaSideCallback(final IMediaSideCallback pListener)
	{
		mMediaSideCallback = pListener;
	}


	public void setStatEventListener(final StatEventListener pListener)
	{
		mStatEventListener = pListener;
	}
	
	public void setVoiceDetectListener(final VoiceDetectListener pListener)
	{
		mVoiceDetectListener = pListener;
	}
	
	public void setCallerFeeUseoutListener(final CallerFeeUseoutListener pListener)
	{
		mCallerFeeUseoutListener = pListener;
	}
}
