/*
 * Implements the debug interface. enableDebug sets the global debug flag and adds or clears
 * console and file printers on the app and fallback loggers. It then installs a Log.ILog adapter
 * that forwards SDK logs to AppLogger, or null when debugging is off, and syncs Logger with the
 * flag. Two dump methods report channel, PK channel, statistics, audio and video state, as text or
 * as a map. A DeveloperMock built in the constructor is exposed for token requests.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.utils.Log;

import app.log.AppLogger;
import app.sdk.log.ConsolePrinter;
import app.sdk.log.FilePrinter;
import app.log.LogDispatcher;
import app.log.LogUtil;
import app.audio.AudioEngine;
import app.audio.ChannelConfig;
import app.audio.PkChannel;
import app.audio.VideoApi;

import app.log.Logger;

public class Debugger implements IDebuggerEx {
    private static final String TAG = "Debugger";
    private final IAVContext mAvContext;
    private final DeveloperMock mDeveloperMock;

    public Debugger(IAVContext context, Context myContext) {
        mAvContext = context;
        mDeveloperMock = new DeveloperMock(context, myContext);
    }

    @Override
    public void enableDebug(boolean enable) {
        // 1. set logger switch to sdk
        Constants.DEBUG_ENABLED = enable;

        // 2. attach or detach the log printers
        {
            if (enable) {
                // Printers are added only when the list is empty, so calling enable again does not
                // attach duplicate console or file printers.
                if (AppLogger.logger.printers.isEmpty()) {
                    AppLogger.logger.printers.add(ConsolePrinter.create());
                    AppLogger.logger.printers.add(FilePrinter.create());
                }
                if (LogUtil.fallbackLogger.printers.isEmpty()) {
                    LogUtil.fallbackLogger.printers.add(ConsolePrinter.create());
                    LogUtil.fallbackLogger.printers.add(FilePrinter.create());
                }
            } else {
                if (!AppLogger.logger.printers.isEmpty()) {
                    AppLogger.logger.printers.clear();
                }
                if (!LogUtil.fallbackLogger.printers.isEmpty()) {
                    LogUtil.fallbackLogger.printers.clear();
                }
            }
        }

        // 3. route sdk logs to the app logger while debugging
        Log.ILog log = null;
        if (Constants.DEBUG_ENABLED) {
            log = new Log.ILog() {
                @Override
                public void v(String tag, String msg) {
                    // Tags of 23 or more characters are cut to their first 22. Example:
                    // "AV_SDK_ChannelUserManager" (25 characters) becomes
                    // "AV_SDK_ChannelUserMana". A 22-character tag is kept whole.
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    // The direct printer is used only when AppLogger.level is at most 2. The
                    // dispatch to the logger's printers below happens regardless of level.
                    if(AppLogger.level <= 2)
                        AppLogger.printer.verbose(tag, msg);
                    AppLogger.logger.dispatch(2, tag, msg, null);
                }

                @Override
                public void v(String tag, String msg, Throwable tr) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    if(AppLogger.level <= 2)
                        AppLogger.printer.verbose(tag, LogDispatcher.appendThrowable(msg, tr));
                    AppLogger.logger.dispatch(2, tag, msg, tr);
                }

                @Override
                public void i(String tag, String msg) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    AppLogger.info(tag, msg);
                }

                @Override
                public void i(String tag, String msg, Throwable tr) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    AppLogger.info(tag, msg);
                }

                @Override
                public void d(String tag, String msg) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    AppLogger.debug(tag, msg);
                }

                @Override
                public void d(String tag, String msg, Throwable tr) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    // Same pattern as verbose, with 3 as the level bound and the dispatch level.
                    if(AppLogger.level <= 3)
                        AppLogger.printer.debug(tag, LogDispatcher.appendThrowable(msg, tr));
                    AppLogger.logger.dispatch(3, tag, msg, tr);
                }

                @Override
                public void w(String tag, String msg) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    AppLogger.warn(tag, msg);
                }

                @Override
                public void w(String tag, String msg, Throwable tr) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    AppLogger.warnWithThrowable(tag, msg, tr);
                }

                @Override
                public void e(String tag, String msg) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    AppLogger.error(tag, msg);
                }

                @Override
                public void e(String tag, String msg, Throwable tr) {
                    tag = tag.length() >= 23 ? tag.substring(0, 22) : tag;
                    AppLogger.errorWithThrowable(tag, msg, tr);
                }
            };
        }
        mAvContext.getDebugger().setLogger(log);
        // Runs after the flag and logger are set, so Logger follows the new value of
        // DEBUG_ENABLED.
        reInitTobLogIfNeed();
    }

    /**
     *  按当前调试开关重新设置 TobLog 日志打印。
     */
    @Override
    public void reInitTobLogIfNeed() {
        Logger.setEnabled(Constants.DEBUG_ENABLED);
    }

    @Override
    public void setLogger(Log.ILog iLog) {
        Log.setLog(iLog);
    }

    @Override
    public Log.ILog getLoger() {
        return Log.getLoger();
    }

    @Override
    public String printDebugInfo() {
        ChannelConfig mediaSdkState = mAvContext.getMediaSdkState();
        AudioEngine audioService = mAvContext.getAudioService();
        VideoApi videoService = mAvContext.getVideoService();
        UserInfo userInfo = mediaSdkState.userInfo;

        StringBuilder builder = new StringBuilder();

        if (userInfo != null) {
            builder.append("UserAccount " + userInfo.userAccount + "\n");
        }
        builder.append("ownerUid " + mediaSdkState.ownerUid + "\n");
        builder.append("ChannelName " + mediaSdkState.channelName + "\n");
        builder.append("Sid " + mediaSdkState.sid + "\n");
        PkChannel pkChannel;
        // Reads pkChannel under the lock on mediaSdkState, then uses only the local copy.
        synchronized (mediaSdkState) { // protect pkchannel change
            pkChannel = mediaSdkState.pkChannel;
        }
        // The PK lines appear only when a PK channel exists and has a non-empty name.
        if (pkChannel != null && !TextUtils.isEmpty(pkChannel.channelName)) {
            builder.append("PKChannelName " + pkChannel.channelName + "\n");
            builder.append("PKSid " + pkChannel.sid + "\n");
        }

        mAvContext.getStatisticsManager().dump(builder);
        builder.append(audioService.dumpState());
        builder.append(videoService.dumpState());
        return builder.toString();
    }

    @Override
    public Map<String, Object> getDebugInfo() {
        Map<String, Object> results = new HashMap<>();
        ChannelConfig mediaSdkState = mAvContext.getMediaSdkState();
        UserInfo userInfo = mediaSdkState.userInfo;
        if (userInfo != null) {
            results.put("UserAccount", userInfo.userAccount);
        }
        results.put("ownerUid", mediaSdkState.ownerUid);
        results.put("ChannelName", mediaSdkState.channelName);
        results.put("Sid", mediaSdkState.sid);
        // The audio and video state maps are merged last, so any key they share with the entries
        // above overrides those values.
        results.putAll(mAvContext.getAudioService().getStateMap());
        results.putAll(mAvContext.getVideoService().getStateMap());
        return results;
    }

    @Override
    public IDeveloperMock getDeveloperMock() {
        return mDeveloperMock;
    }
}
