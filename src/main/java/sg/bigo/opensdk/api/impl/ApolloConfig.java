/*
 * Keeps server-sent configuration strings keyed by a short flag, loads them from a native cache at
 * startup and refreshes them by pulling over the LBS link, with an HTTPS fallback. The constructor
 * posts setup to the main thread, where the cache is read into confMap and a timer starts; each
 * tick pulls the flags whose interval divides the tick count. An LBS reply is handled on the main
 * thread: success stores the data in the native cache, replaces confMap and notifies listeners,
 * while any other outcome starts an HttpConfigFetcher on a new thread, which tries a primary URL
 * and then a backup URL. Flag 4 data is also parsed into integer settings for the audio and video
 * services, and getLbsNetworkConfg reads the flag 1 data. Each request stage is reported as a stat
 * record through AudioCommandDispatcher.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;
import com.ralbevan.mobile.mediasdk.RTCLbsNetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.aestron.common.annotation.Nullable;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IApolloConfig;
import sg.bigo.opensdk.api.IApolloConfigUpdateListener;
import sg.bigo.opensdk.lbs.proto.room.SdkType;
import sg.bigo.opensdk.libreport.biz.Timer;
import sg.bigo.opensdk.test.DebugConfig;
import sg.bigo.opensdk.utils.Log;

import app.stat.core.ApplloStatData;
import app.data.NetworkUtils;
import app.data.MainThreadHandler;
import app.sdk.base.lbs.proto.PullConfigRequest;
import app.sdk.base.lbs.proto.PullConfigResponse;
import app.lbs.link2.BaseLbsOperation;
import app.lbs.link2.LbsApi;
import app.lbs.link2.LbsLinkManager;
import app.log.LogUtil;
import app.audio2.AudioCommandDispatcher;

/**
 * 服务端配置管理
 *
 */
public class ApolloConfig implements IApolloConfig {
    private static final String TAG = "ApolloConfig";
    IAVContext mAVContext;
    private Context mContext;
    /**
     * Flag-to-config-string map. The native cache replaces the whole map at startup and after each
     * successful pull, and listeners receive it as it is. It is assigned both on the main thread
     * and on fetcher threads.
     */
    HashMap<Short, String> confMap = new HashMap<>();
    /**
     * Timer ticks since the timer started. It begins at 0, so the first tick pulls every flag in
     * refreshIntervalConfig.
     */
    private int mTick = 0;
    /**
     * Set by setTestEnv. It enables the debug failure switches and selects the test URL and
     * service name in HttpConfigFetcher.
     */
    boolean isTest;
    /** The one-minute pull timer, started after the cache is read; release() stops it. */
    private Timer mTimer;
    /**
     * Set by release(). The posted setup checks it, so a release that runs first means the cache
     * is never read and the timer is never started.
     */
    private boolean mReleased;
    /**
     * Not synchronized and allows duplicates; dispatchSettingsUpdate iterates over a copy.
     */
    private List<IApolloConfigUpdateListener> mApolloConfigUpdateListener = new ArrayList<>();
    /**
     * Static, so every instance shares it. It starts as four empty lists and is replaced by each
     * successful parse in getLbsNetworkConfg, so a later missing or invalid flag 1 config returns
     * the last good result.
     */
    public static RTCLbsNetworkConfig mDefaultLbsNetworkConfig = new RTCLbsNetworkConfig(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>());

    /**
     * Pull interval per flag, counted in timer ticks. A flag is pulled when mTick is a multiple of
     * its value: with 30 that is ticks 0, 30, 60 and so on. Flag 1 is pulled at tick 0 and not
     * again until mTick reaches Integer.MAX_VALUE.
     */
    private Map<Short, Integer> refreshIntervalConfig = new HashMap<Short, Integer>() {
        {
            // SDK 相关
            put((short) 1, Integer.MAX_VALUE);
            put((short) 3, 30); // 30 分钟
            put((short) 4, 30); // 30 分钟
        }
    };

    /**
     * 构造函数
     *
     * @param context  上下文环境
     * @param sdkState SDK状态的通道
     */
    public ApolloConfig(IAVContext sdkState, Context context) {
        mAVContext = sdkState;
        mContext = context;

        // 初始化配置缓存目录, 之后每分钟检查一次是否需要拉取配置
        MainThreadHandler.getInstance().post(() -> {
            if (mReleased) {
                return;
            }
            String cacheDir = mContext.getFilesDir().getAbsolutePath();
            if (cacheDir == null) {
                cacheDir = "";
            }
            // The returned map replaces the empty one, so getConfigByKey can answer before any
            // network pull. getConfigByKey returns "" if this call returns null.
            confMap = MediaCrossPlatformApi.instance().initializeServerConfigCacheDir(cacheDir);
            LogUtil.info(TAG, "cache dir is " + cacheDir);
            LogUtil.info(TAG, "ApolloConfig: init config " + confMap);

            mTimer = new Timer(60 * 1000L, () -> {
                // All flags see the same tick value, because mTick is only incremented after the
                // loop.
                for (Map.Entry<Short, Integer> item : refreshIntervalConfig.entrySet()) {
                    short configFlag = item.getKey();
                    int value = item.getValue();
                    if (mTick % value == 0) {
                        // The params are rebuilt for each pull, so uid, network type and country
                        // code reflect the state at that moment.
                        pullConfig(configFlag, getRequestParams());
                    }
                }
                mTick++;

            }, MainThreadHandler.getInstance());

            mTimer.start();
        });

    }

    /**
     * Stops future pulls only. An LBS reply or HTTP fetch already in flight still runs and may
     * still replace confMap.
     */
    @Override
    public void release() {
        mReleased = true;
        if (mTimer != null) {
            mTimer.stop();
        }
    }

    /**
     * Client parameters sent with every LBS pull. HttpConfigFetcher copies all of them into the
     * HTTP body's clientParam and reads uid, appid and countrycode from them.
     */
    private Map<String, String> getRequestParams() {
        final long uid = mAVContext.getMediaSdkState().uid;
        final String appid = mAVContext.getDeveloperInfo().getAppIdStr();
        final short net = NetworkUtils.getNetType(mContext);
        final String countrycode = mAVContext.getClientConfig().getCountryCode();

        return new HashMap<String, String>() {
            {
                put("uid", uid + "");
                put("appid", appid);
                put("net", net + "");
                put("countrycode", countrycode);
                put("os", 1 + "");
                put("versioncode", 1828 + "");
                put("model", Build.MODEL);
                put("brand", Build.BRAND);
            }
        };
    }

    /**
     * The three debug checks read the same key, so at most one is true, and all are false unless
     * isTest is set. Value 1 fails only the LBS reply, 2 also fails the primary HTTP URL, and 3
     * fails the backup URL as well.
     */
    final boolean isDebugApplloLbsNoWork() {
        if (isTest && TextUtils.equals(DebugConfig.Companion.getString("key_debug_appllo", "0"), "1")) {
            return true;
        }
        return false;
    }

    final boolean isDebugApplloLbsAndHttpNoWork() {
        if (isTest && TextUtils.equals(DebugConfig.Companion.getString("key_debug_appllo", "0"), "2")) {
            return true;
        }
        return false;
    }

    final boolean isDebugApplloAllRequestWayNoWork() {
        if (isTest && TextUtils.equals(DebugConfig.Companion.getString("key_debug_appllo", "0"), "3")) {
            return true;
        }
        return false;
    }

    /**
     * Sends one pull over the LBS link and records a type 1 stat under the request's sequence id.
     * The reply handler records a type 2 stat with the result code and a status: 1 for empty data,
     * 2 for an audio parse failure or an exception, and 0 otherwise.
     */
    private void pullConfig(final short configFlag, final Map<String, String> clientParams) {
        final PullConfigRequest req = new PullConfigRequest();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.sdkType = SdkType.AV_SDK.val();
        req.configFlag = configFlag;
        req.params = clientParams;
        req.seqId = ((LbsLinkManager) mAVContext.getLbs()).getSeqIdGenerator().nextSeqId();
        AudioCommandDispatcher.dispatch(mAVContext, new ApplloStatData((byte) 1, req.seqId, configFlag));
        LogUtil.info(TAG, "getConfig PCS_ClientPullConf " + req.toString());

        LbsApi lbs = mAVContext.getLbs();
        BaseLbsOperation<PullConfigResponse> o = new BaseLbsOperation<PullConfigResponse>() {
            @Override
            public void onRes(final PullConfigResponse res) {
                LogUtil.info(TAG, "get PCS_ClientPullConf flag= " + configFlag + ", res = " + res);
                // The reply is handled on the main thread, the same thread on which setup assigns
                // confMap.
                MainThreadHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        int status = 0;
                        // Debug modes overwrite the reply code with -1, which sends the flow down
                        // the HTTP fallback path.
                        if (isDebugApplloLbsNoWork() || isDebugApplloLbsAndHttpNoWork() || isDebugApplloAllRequestWayNoWork()) {
                            Log.i(TAG, "mock lbs request failed, set resCode to " + -1);
                            res.resCode = -1;
                        }

                        if (res.resCode == 200) {
                            try {
                                if (!TextUtils.isEmpty(res.configData)) {
                                    // If flag 4 data is not a JSON object the status becomes 2,
                                    // but the data is still cached and listeners are still
                                    // notified.
                                    if (configFlag == 4) {
                                        if (!handleAudioConfig(res.configData)) {
                                            status = 2;
                                        }
                                    }
                                    confMap = MediaCrossPlatformApi.instance().renewServerConfigToCache(configFlag, res.configData);

                                    dispatchSettingsUpdate();
                                    AudioCommandDispatcher.dispatch(mAVContext, new ApplloStatData((byte) 2, req.seqId, configFlag,
                                            res.resCode, (byte) status));
                                    // Only a successful, non-empty reply returns here and skips
                                    // the HTTP fallback.
                                    return;
                                } else {
                                    status = 1;
                                    Log.e(TAG, "error, pull a null config, invalid");
                                }

                            } catch (Exception e) {
                                status = 2;
                                Log.e(TAG, "get PCS_ClientPullConf Exception e ", e);
                            }

                        } else if (res.resCode == 403) {
                            LogUtil.info(TAG, "get PCS_ClientPullConf res.resCode = 403 ");

                        } else if (res.resCode == 404) {
                            LogUtil.info(TAG, "get PCS_ClientPullConf res.resCode = 404 ");

                        } else {
                            LogUtil.info(TAG, "get PCS_ClientPullConf res.resCode = " + res.resCode);
                        }

                        AudioCommandDispatcher.dispatch(mAVContext, new ApplloStatData((byte) 2, req.seqId, configFlag,
                                res.resCode, (byte) status));
                        // Reached for every non-success outcome, including 403 and 404, and for an
                        // exception. The fetcher does blocking network I/O on whichever thread
                        // calls it, so it is run on a separate thread.
                        new Thread(() -> new HttpConfigFetcher(isTest, configFlag, clientParams).fetchConfig()).start();
                    }
                });
            }
        };

        ((LbsLinkManager) lbs).sendRequest(req, o);
    }

    /**
     * Returns the elements of the JSON array under key, each cast unchecked to T. For example
     * {"ports":[80,443]} gives [80, 443]. A missing, non-array or empty value, or any error while
     * reading, yields an empty list.
     */
    private <T> ArrayList<T> getConfigList(String key, JSONObject configJson) {
        ArrayList<T> res = new ArrayList<>();
        try {
            final JSONArray portsArr = configJson.optJSONArray(key);
            if (portsArr == null || portsArr.length() == 0) {
                return new ArrayList<T>();
            }
            return new ArrayList<T>() {
                {
                    for (int i = 0; i < portsArr.length(); i++) {
                        add((T) portsArr.get(i));
                    }
                }
            };
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        } catch (Throwable tr) {
            Log.e(TAG, tr.toString());
        }
        return res;
    }

    /**
     * Parses res as a JSON object whose keys are decimal integers, so {"5":1,"9":0} becomes {5=1,
     * 9=0}; optInt turns a non-numeric value into 0. Returns false only when res is null or is not
     * valid JSON, and true otherwise, even when no entry was read.
     */
    final boolean handleAudioConfig(String res) {
        HashMap<Integer, Integer> tempMap = new HashMap<>();
        if (res != null) {
            JSONObject data;
            try {
                data = new JSONObject(res);
            } catch ( JSONException e ) {
                Log.w(TAG, "handle audio config fail");
                return false;
            }
            Iterator<String> iterator = data.keys();
            try {
                // The loop sits inside the try, so the first non-numeric key ends it; entries read
                // before that key are kept.
                while (iterator.hasNext()) {
                    String temp = iterator.next();
                    tempMap.put(Integer.parseInt(temp), data.optInt(temp));
                }
            } catch ( NumberFormatException numberFormatE ) {
                Log.w(TAG, numberFormatE.getMessage());
            }

            LogUtil.info(TAG, "audio config  size " + tempMap.size());
            // Both services receive the same map, and only when it has at least one entry.
            if (tempMap.size() > 0) {
                mAVContext.getAudioService().setAudioConfigs(tempMap);
                mAVContext.getVideoService().setVideoConfigs(tempMap);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reparses the cached flag 1 JSON on every call, so the result reflects the latest pull.
     * "backupips", "hardcodesips", "hostnames" and "ports" become the four constructor lists, in
     * that order.
     */
    @Override
    public RTCLbsNetworkConfig getLbsNetworkConfg() {
        String config = confMap.get((short) 1);
        if (config == null) {
            return mDefaultLbsNetworkConfig;
        }
        JSONObject configJson;
        try {
            configJson = new JSONObject(config);
        } catch (JSONException e) {
            return mDefaultLbsNetworkConfig;
        }
        final List<String> v4IpList = getConfigList("backupips", configJson);
        final List<String> v6IpList = getConfigList("hardcodesips", configJson);
        final List<String> hostList = getConfigList("hostnames", configJson);
        final List<Integer> portList = getConfigList("ports", configJson);

        mDefaultLbsNetworkConfig = new RTCLbsNetworkConfig(v4IpList, v6IpList, hostList, portList);
        return mDefaultLbsNetworkConfig;
    }

    @Override
    public void registerListener(IApolloConfigUpdateListener listener) {
        mApolloConfigUpdateListener.add(listener);
    }

    @Override
    public void unRegisterListener(IApolloConfigUpdateListener listener) {
        mApolloConfigUpdateListener.remove(listener);
    }

    /**
     * Returns null for a flag with no cached config, and "" only when confMap itself is null.
     */
    @Override
    public String getConfigByKey(Short configFlag) {
        if (confMap != null) {
            return confMap.get(configFlag);
        } else {
            return "";
        }
    }

    /**
     * Each listener receives the whole current map, not just the changed flag, and always on the
     * main thread. Because the listener list is copied first, a listener may register or
     * unregister during its callback.
     */
    public void dispatchSettingsUpdate() {
        Runnable runnable = () -> {
            List<IApolloConfigUpdateListener> reference = new ArrayList<>(mApolloConfigUpdateListener);
            for (IApolloConfigUpdateListener iApolloConfigUpdateListener : reference) {
                iApolloConfigUpdateListener.onSettingsUpdate(confMap);
            }
        };

        boolean isMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (isMainThread) {
            runnable.run();
        } else {
            // Off the main thread the callbacks are posted to the main thread.
            MainThreadHandler.getInstance().post(runnable);
        }
    }

    /**
     * The value is read at each debug check and each time a fetcher is created; pulls already
     * scheduled are not restarted.
     */
    @Override
    public void setTestEnv(boolean isTestEnv) {
        isTest = isTestEnv;
    }

    /**
     * An inner, non-static class, because it uses the outer instance's context, debug checks,
     * handleAudioConfig and confMap. Each instance serves one flag, and fetchConfig blocks the
     * thread that calls it.
     */
    public class HttpConfigFetcher {

        private static final String URL_TEST = "https://test-config.vendor.example/passwayconfig/setconfig";
        private static final String URL_PROD = "https://config.vendor.example/passwayconfig/setconfig";
        private static final String URL_PROD_CN = "https://config-cn.vendor.example/passwayconfig/setconfig";

        private static final String URL_BACKUP = "https://config.backup.example/passwayconfig/setconfig";
        /**
         * Milliseconds, applied separately to the connect and to the read.
         */
        private static final int timeOut = 20 * 1000;
        private short mConfigFlag;
        private Map<String, String> mParams;
        private String httpUrl;
        private String backUrl;
        private final boolean isTestEnv;

        /**
         * Picks the primary URL. In a test environment that is the test URL. Otherwise it is the
         * regional URL when the "countrycode" param equals "cn" ignoring case, and the default
         * production URL in every other case, including a null code.
         */
        public HttpConfigFetcher(final boolean isTestEnv, short flag, Map<String, String> uriMap) {
            this.isTestEnv = isTestEnv;
            mConfigFlag = flag;
            mParams = uriMap;
            if (isTestEnv) {
                httpUrl = URL_TEST;
            } else {
                final String countryCode = uriMap.get("countrycode");
                if ("cn".equalsIgnoreCase(countryCode)) {
                    httpUrl = URL_PROD_CN;
                } else {
                    httpUrl = URL_PROD;
                }
            }

            backUrl = URL_BACKUP;
        }

        /**
         * Posts one request to curUrl and records stats 3 and 4 for the primary URL, or 5 and 6
         * for the backup. failedCallback runs synchronously on this thread when the body can't be
         * built, on a non-200 HTTP code or an exception, and on a JSON reply that is not 200 or
         * has no data. So the backup attempt finishes before this attempt's closing stat is sent.
         */
        private void postReq(final String curUrl, final Runnable failedCallback, boolean isBackUrl) {
            // do/while(false) makes a block that break can leave. Only a failed body build breaks
            // out, which skips both stats and goes straight to the callback below.
            do {
                HttpURLConnection conn = null;
                Pair<String, Integer> param = buildParam();
                if (param == null || TextUtils.isEmpty(param.first)) {
                    break;
                }
                String strParam = param.first;
                int seqId = param.second;
                // Stays 64500 when an exception prevents a result.
                int resCode = 64500;
                byte status = 0;
                AudioCommandDispatcher.dispatch(mAVContext, new ApplloStatData(
                        (byte) (isBackUrl ? 5 : 3), seqId, mConfigFlag));
                LogUtil.info(TAG, "http fetch flag=" + mConfigFlag + " httpUrl " + curUrl + " param " + param);

                try {
                    URL url = new URL(curUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(timeOut);
                    conn.setReadTimeout(timeOut);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.connect();
                    // getBytes() with no argument encodes the body in the platform default
                    // charset.
                    conn.getOutputStream().write(strParam.getBytes());
                    int httpCode = conn.getResponseCode();

                    if (isBackUrl) {
                        if (isDebugApplloAllRequestWayNoWork()) {
                            Log.i(TAG, "mock normal url http request failed, set responseCode to " + -1);
                            httpCode = -1;
                        }
                    } else {
                        if (isDebugApplloLbsAndHttpNoWork() || isDebugApplloAllRequestWayNoWork()) {
                            Log.i(TAG, "mock back url http request failed, set responseCode to " + -1);
                            httpCode = -1;
                        }
                    }

                    if (httpCode == 200) {
                        InputStream is = conn.getInputStream();
                        byte[] ba = toByteArray(is);
                        is.close();
                        String res = new String(ba, Charset.forName("UTF-8"));
                        LogUtil.info(TAG, "http flag = " + mConfigFlag + " res " + res);
                        // A body that is not JSON throws here, and the catch below runs the
                        // callback.
                        JSONObject back = new JSONObject(res);
                        Pair<Integer, Byte> pair = handleHttpRes(back, failedCallback);
                        if (pair != null) {
                            resCode = pair.first;
                            status = pair.second;
                        }
                    } else {
                        Log.w(TAG, "http failed httpCode " + httpCode);
                        if (failedCallback != null) {
                            failedCallback.run();
                        }
                        // Non-200 HTTP codes are recorded offset by 100000, so 503 becomes 100503
                        // and the mocked -1 becomes 99999.
                        resCode = 100000 + httpCode;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "http fetchConfig error (flag=" + mConfigFlag + ")", e);
                    if (failedCallback != null) {
                        failedCallback.run();
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                AudioCommandDispatcher.dispatch(mAVContext, new ApplloStatData(
                        (byte) (isBackUrl ? 6 : 4), seqId, mConfigFlag,
                        resCode, status));
                return;
            } while (false);

            if (failedCallback != null) {
                failedCallback.run();
            }
        }

        /**
         * Builds the JSON POST body. The root holds the service name, route and uid. Its "body"
         * object holds a new sequence id, appid, type, the flag and a copy of every client param,
         * all as strings. Returns the text with its sequence id, or null on a JSON error.
         */
        @Nullable
        private Pair<String, Integer> buildParam() {
            try {
                JSONObject root = new JSONObject();
                if (isTestEnv) {
                    root.put("toSname", "tob_media_lbs_huidu_d");
                } else {
                    root.put("toSname", "tob_media_lbs_d");
                }
                root.put("uri", "6001|143");
                root.put("fromUid", mParams.get("uid"));
                JSONObject body = new JSONObject();
                // Each HTTP attempt takes a new id from the same generator as the LBS requests, so
                // primary and backup attempts are reported under different ids.
                int seqId = ((LbsLinkManager) mAVContext.getLbs()).getSeqIdGenerator().nextSeqId();
                body.put("seqId", String.valueOf(seqId));
                body.put("appid", mParams.get("appid"));
                body.put("type", "2");
                body.put("configFlag", String.valueOf(mConfigFlag));
                JSONObject clientParam = new JSONObject();
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    clientParam.put(entry.getKey(), entry.getValue());
                }
                body.put("clientParam", clientParam);

                // 参数json
                root.put("body", body);
                String strParam = root.toString();
                return new Pair<>(strParam, seqId);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Reads the server code from "code", which is 0 when absent. A 200 with a "data" object
         * has its configData applied the same way as an LBS success, and (code, status) is
         * returned. Any other reply runs the callback and returns the code with status 1 for
         * missing data, or 0.
         */
        private Pair<Integer, Byte> handleHttpRes(JSONObject back, Runnable failedCallback) {
            byte status = 0;
            int code = back.optInt("code");
            do {
                if (code == 200) {
                    JSONObject data = back.optJSONObject("data");
                    if (data == null) {
                        status = 1;
                        Log.w(TAG, "handleHttpRes data is null");
                        break;
                    }
                    String config = data.optString("configData");
                    if (config == null) {
                        status = 1;
                        Log.w(TAG, "handleHttpRes config is null");
                        break;
                    }

                    // 更新缓存中的配置
                    if (mConfigFlag == 4) {
                        if (!handleAudioConfig(config)) {
                            status = 2;
                        }
                    }
                    // Replaces confMap and notifies listeners of configs that arrive over HTTP.
                    confMap = MediaCrossPlatformApi.instance().renewServerConfigToCache(mConfigFlag, config);
                    // Here the call comes from the fetcher thread, so dispatchSettingsUpdate posts
                    // the listener callbacks to the main thread.
                    dispatchSettingsUpdate();
                    return new Pair<>(code, status);

                } else {
                    Log.w(TAG, "http fetch code=" + code);
                }
            } while (false);
            if (failedCallback != null) {
                failedCallback.run();
            }
            return new Pair<>(code, status);
        }

        /**
         * Reads to end of stream in 4096-byte chunks. The stream is left open; the caller closes
         * it.
         */
        private byte[] toByteArray(InputStream in) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] temp = new byte[4096];
            int l;
            while ((l = in.read(temp)) != -1) {
                bos.write(temp, 0, l);
            }
            return bos.toByteArray();
        }

        /**
         * 先请求主地址, 失败后重试备用地址
         */
        public void fetchConfig() {
            // The backup attempt gets a null callback, so it does not retry further.
            Runnable failedCallback = null;
            if (!TextUtils.isEmpty(backUrl)) {
                failedCallback = new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "retry back url " + backUrl);
                        postReq(backUrl, null, true);
                    }
                };
            }
            postReq(httpUrl, failedCallback, false);
        }
    }
}
