/*
 * Keeps a disk-backed cache of load-balancer (LBS) data. It holds default and backup LBS address
 * tables with their versions, IP URL lists and fallback proxy lists. It also holds the last
 * successful LBS address and proxy per country key, resolved DNS results, and hard-coded proxy
 * settings per key. The constructor either restores an earlier snapshot from an encrypted file or
 * schedules deletion of that file. Each save method that changes state calls save(), which
 * debounces a task that serializes the whole object, encrypts it with SignUtil and writes it back;
 * loading reads a deserialized copy and adopts its fields through copy().
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.rtmexchangekey.SignUtil;
import sg.bigo.opensdk.utils.Log;

import app.core.sdk.net.lbs.LbsConfig;
import app.core.sdk.net.lbs.NetworkData2;
import app.data.MainThreadHandler;
import app.data.NetworkUtils;

import app.audio2.AudioCommandDispatcher;

/**
 * Serialization writes every non-transient field below. mContext, mNetworkConfig and mSaveTask are
 * transient, so a restored instance carries only data and serves just as the source for copy().
 */
public class NetworkData implements Serializable, NetworkData2 {
    /**
     * Fixed, so snapshots written earlier keep deserializing as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private static final String FILE_NAME = "network.dat";
    /**
     * Target value that doUpgrade assigns to mConfigVersion.
     */
    private static final int CONFIG_VERSION = 1;

    public static final String TAG = "NetworkData";

    private int mConfigVersion = 0;
    private transient Context mContext;
    private transient LbsConfig mNetworkConfig;

    private short mDefaultLbsVersion;
    /**
     * Keys are IPv4 addresses packed as ints and turned into strings by NetworkUtils.ipToString;
     * values are ports. The linked map keeps insertion order, and getDefaultLbsAddresses returns
     * addresses in that order.
     */
    private LinkedHashMap<Integer, Short> mDefaultLbsAddresses;

    private short mBackupLbsVersion;
    private LinkedHashMap<Integer, Short> mBackupLbsAddresses;

    private short mLbsIpUrlVersion;
    private ArrayList<String> mLbsIpUrls;

    private short mDropboxLbsProxyVersion;
    private List<InetSocketAddress> mDropboxLbsProxys;

    private int mLastFeedbackOperator;

    /**
     * Keyed by the countryIp string and bounded by the clearing rule in saveSuccessLbsAddress.
     */
    private LinkedHashMap<String, InetSocketAddress> mLastSuccessLbsAddresses;

    private LinkedHashMap<String, ProxyInfo> mLastSuccessLbsProxy;

    /**
     * Two levels of keys: magicAddr, then domain, mapping to the resolved addresses.
     */
    private HashMap<String, HashMap<String, ArrayList<InetAddress>>> mResolvedLbsAddresses;

    private List<IpInfo> mLinkAddresses;

    private Map<String, HardCodeProxyItem> mHardCodeProxyItems;

    /**
     * One record per magic key. getHardCodeProxyConfig returns proxySwitch, proxyTs and clientIp
     * as an int array, in that order.
     */
    public static class HardCodeProxyItem implements Serializable {
        public short version;
        public LinkedHashMap<Integer, Short> ipPorts;
        public short proxySwitch;
        public int proxyTs;
        public int clientIp;

        public HardCodeProxyItem(short version, LinkedHashMap<Integer, Short> ipPorts, short proxySwitch, int proxyTs, int clientIp) {
            this.version = version;
            this.ipPorts = ipPorts;
            this.proxySwitch = proxySwitch;
            this.proxyTs = proxyTs;
            this.clientIp = clientIp;
        }
    }

    {
        // Java deserialization does not run this initializer, so a restored object keeps whatever
        // the stream held here, possibly null. copy() turns a null into an empty map.
        mHardCodeProxyItems = new HashMap<String, HardCodeProxyItem>();
    }

    public NetworkData(Context context, LbsConfig networkConfig) {
        mContext = context;
        mNetworkConfig = networkConfig;

        // When the dispatcher reports that the cache should be cleared, nothing is loaded and all
        // fields keep their defaults. The file is then deleted later through MainThreadHandler
        // rather than inside the constructor.
        if (!AudioCommandDispatcher.shouldClearCache(context)) {
            this.load();
        } else {
            MainThreadHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "should clear network cache");
                    NetworkData.this.clearCache();
                }
            });
        }
    }

    private void clearCache() {
        // Uses the same directory and file name as load and mSaveTask. The result of File.delete
        // is ignored.
        AudioCommandDispatcher.cacheFile(mContext, "media_lbs", FILE_NAME).delete();
    }

    private synchronized void load() {
        ObjectInputStream ois = null;
        try {
            File cacheFile = AudioCommandDispatcher.cacheFile(mContext, "media_lbs", FILE_NAME);
            final byte[] data = AudioCommandDispatcher.readBytes(cacheFile);
            // A null result is treated as no snapshot yet, and the fields keep their defaults.
            if (data == null) {
                Log.i(TAG, "network data file not exist");
                return;
            }
            // clear[0] starts as a one-byte array, so it becomes null only when decrypt returns
            // null. If every attempt throws, that placeholder reaches ObjectInputStream, which
            // fails on the short stream header and ends in the outer catch.
            final byte[][] clear = new byte[1][1];
            Runnable codec = new Runnable() {
                @Override
                public void run() {
                    clear[0] = SignUtil.decrypt(data, new byte[]{});
                }
            };

            // On API 21 and later decrypt runs once, and any Exception it throws is logged by the
            // outer catch.
            if (Build.VERSION.SDK_INT >= 21) {
                codec.run();
            } else {
                // retry while the native library is not loaded yet
                boolean failed = true;
                // First phase: up to three immediate attempts, retried only on
                // UnsatisfiedLinkError. Any other Throwable stops retrying and leaves clear[0] as
                // it was.
                int times = 3;
                while (failed && times-- > 0) {
                    try {
                        codec.run();
                        failed = false;
                    } catch (UnsatisfiedLinkError e) {
                        failed = true;
                    } catch (Throwable e) {
                        failed = false;
                    }
                }

                // Second phase, run only if all three attempts failed: up to five more attempts,
                // sleeping 10, 20, 30, 40 and then 50 ms after each link failure, which adds at
                // most 150 ms.
                times = 5;
                int delay = 1;
                while (failed && times-- > 0) {
                    try {
                        codec.run();
                        failed = false;
                    } catch (UnsatisfiedLinkError e) {
                        try {
                            Thread.sleep(delay++ * 10);
                            failed = true;
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } catch (Throwable e) {
                        failed = false;
                    }
                }
            }

            final byte[] dec = clear[0];
            // A null result means the bytes could not be decrypted, so the file is deleted and the
            // next start does not try it again.
            if (dec == null) {
                Log.e(TAG, "network data decrypt failed length=" + data.length);
                cacheFile.delete();
            } else {
                ois = new ObjectInputStream(new ByteArrayInputStream(dec));
                // A class mismatch or a corrupt stream throws here and is only logged; this object
                // then keeps its defaults.
                NetworkData cfg = (NetworkData) ois.readObject();
                copy(cfg);
            }
        } catch (Exception e) {
            Log.w(TAG, "NetworkData load failed", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Log.w(TAG, "close network data input stream failed", e);
                }
            }
        }
    }

    /**
     * Takes over the loaded object's collections by reference instead of copying them. load drops
     * the loaded instance right afterwards, so no other reference to them remains.
     */
    private void copy(NetworkData other) {
        mDefaultLbsVersion = other.mDefaultLbsVersion;
        mDefaultLbsAddresses = other.mDefaultLbsAddresses;
        mBackupLbsVersion = other.mBackupLbsVersion;
        mBackupLbsAddresses = other.mBackupLbsAddresses;
        mLbsIpUrlVersion = other.mLbsIpUrlVersion;
        mLbsIpUrls = other.mLbsIpUrls;
        mLastFeedbackOperator = other.mLastFeedbackOperator;
        mLastSuccessLbsAddresses = other.mLastSuccessLbsAddresses;
        mLastSuccessLbsProxy = other.mLastSuccessLbsProxy;
        mResolvedLbsAddresses = other.mResolvedLbsAddresses;
        mLinkAddresses = other.mLinkAddresses;

        mDropboxLbsProxys = other.mDropboxLbsProxys;
        mDropboxLbsProxyVersion = other.mDropboxLbsProxyVersion;

        mHardCodeProxyItems = other.mHardCodeProxyItems;
        if (mHardCodeProxyItems == null) {
            mHardCodeProxyItems = new HashMap<>();
        }

        // Runs after the fields are adopted and passes the version stored in the snapshot.
        doUpgrade(other.mConfigVersion);
    }

    private void doUpgrade(int configVersion) {
        // Equal versions need no change. Any other value, including 0 from a snapshot without a
        // version, sets mConfigVersion to CONFIG_VERSION.
        if (configVersion == CONFIG_VERSION) {
            return;    // No need
        }
        mConfigVersion = CONFIG_VERSION;
    }

    /**
     * Serializes the whole object, every cached map included, into memory before encrypting and
     * writing it.
     */
    private transient Runnable mSaveTask = new Runnable() {
        @Override public void run() {
            ObjectOutputStream oos = null;
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(buf);
                oos.writeObject(NetworkData.this);
                oos.flush();
                byte[] data = buf.toByteArray();
                final byte[] encrypt = SignUtil.encrypt(data, new byte[]{});
                // A null or empty ciphertext leaves the existing file untouched and is only
                // logged.
                if (encrypt != null && encrypt.length > 0) {
                    File cacheFile = AudioCommandDispatcher.cacheFile(mContext, "media_lbs", FILE_NAME);
                    AudioCommandDispatcher.writeBytes(cacheFile, encrypt);
                } else {
                    Log.e(TAG, "network data encrypt failed length=" + data.length);
                }
            } catch (Exception e) {
                Log.w(TAG, "NetworkData save failed", e);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        Log.w(TAG, "close NetworkData output stream failed", e);
                    }
                }
            }
        }
    };

    private void save() {
        // Each call cancels any pending write and schedules a new one 5 s later. For example,
        // three saves 1 s apart produce one write about 5 s after the last.
        MainThreadHandler.getInstance().removeCallbacks(mSaveTask);
        MainThreadHandler.getInstance().postDelayed(mSaveTask, 5000);
    }

    @Override
    public synchronized short getDefaultLbsVersion() {
        return mDefaultLbsVersion;
    }

    public synchronized void saveDefaultLbsAddress(final short version,
                                                   final LinkedHashMap<Integer, Short> lbsAddresses) {
        // Accepts only a positive version that differs from the stored one, plus a non-null table.
        // Because only inequality is checked, a lower version also replaces a higher one. The
        // caller's map is stored by reference.
        if (version > 0 && mDefaultLbsVersion != version && lbsAddresses != null) {
            mDefaultLbsVersion = version;
            mDefaultLbsAddresses = lbsAddresses;
            save();
        }
    }

    @Override
    public synchronized ArrayList<InetSocketAddress> getDefaultLbsAddresses() {
        // null means no table was ever saved, which differs from an empty list.
        if (mDefaultLbsAddresses == null) {
            return null;
        }
        // Builds a new list on each call, in insertion order, so changes to it do not touch the
        // cache.
        ArrayList<InetSocketAddress> lbsAddress = new ArrayList<>();
        for (Map.Entry<Integer, Short> entry : mDefaultLbsAddresses.entrySet()) {
            String ip = NetworkUtils.ipToString(entry.getKey());
            lbsAddress.add(new InetSocketAddress(ip, entry.getValue()));
        }
        return lbsAddress;
    }

    @Override
    public synchronized short getBackupLbsVersion() {
        return mBackupLbsVersion;
    }

    public synchronized void saveBackupLbsAddress(final short version,
                                                  final LinkedHashMap<Integer, Short> lbsAddresses) {
        // Same acceptance rule as saveDefaultLbsAddress.
        if (version > 0 && mBackupLbsVersion != version && lbsAddresses != null) {
            mBackupLbsVersion = version;
            mBackupLbsAddresses = lbsAddresses;
            save();
        }
    }

    @Override
    public ArrayList<InetSocketAddress> getBackupLbsAddresses() {
        if (mBackupLbsAddresses == null) {
            return null;
        }
        // Builds a new list in insertion order each time, as getDefaultLbsAddresses does.
        ArrayList<InetSocketAddress> lbsAddress = new ArrayList<>();
        for (Map.Entry<Integer, Short> entry : mBackupLbsAddresses.entrySet()) {
            String ip = NetworkUtils.ipToString(entry.getKey());
            lbsAddress.add(new InetSocketAddress(ip, entry.getValue()));
        }
        return lbsAddress;
    }

    @Override
    public short getLbsIpUrlVersion() {
        return mLbsIpUrlVersion;
    }

    @Override
    public void saveLbsIpUrl(final short version, final ArrayList<String> data) {
        // Same version gate as the address tables; the caller's list is stored by reference.
        if (version > 0 && mLbsIpUrlVersion != version && data != null) {
            mLbsIpUrlVersion = version;
            mLbsIpUrls = data;
            save();
        }
    }

    @Override
    public ArrayList<String> getLbsIpUrls() {
        if (mLbsIpUrls == null) {
            return null;
        }
        // Returns a copy, so callers can change the list freely.
        return new ArrayList<>(mLbsIpUrls);
    }

    @Override
    public void saveDropboxLbsProxys(short version, List<InetSocketAddress> data) {
        // Same version gate as above; the list is stored by reference.
        if (version > 0 && mDropboxLbsProxyVersion != version && data != null) {
            mDropboxLbsProxyVersion = version;
            mDropboxLbsProxys = data;
            save();
        }
    }

    @Override
    public List<InetSocketAddress> getDropboxLbsProxys() {
        if (mDropboxLbsProxys == null) {
            return null;
        }
        return new ArrayList<>(mDropboxLbsProxys);
    }

    @Override
    public synchronized void saveSuccessLbsAddress(String countryIp,
                                                   InetSocketAddress lbsAddr, ProxyInfo config) {
        // A null or empty key, or a null address, is ignored, and no save is scheduled.
        if (TextUtils.isEmpty(countryIp) || lbsAddr == null) {
            return;
        }

        if (mLastSuccessLbsAddresses == null) {
            mLastSuccessLbsAddresses = new LinkedHashMap<>();
        }

        // keep history max count
        final int cacheSize = 31;
        // When the map holds more than 31 entries, all of them are dropped before the put, so it
        // never holds more than 32. For example, at 32 entries the next call, even for an existing
        // key, leaves exactly one entry.
        if (mLastSuccessLbsAddresses.size() > cacheSize) {
            mLastSuccessLbsAddresses.clear();
        }
        mLastSuccessLbsAddresses.put(countryIp, lbsAddr);

        if (mLastSuccessLbsProxy == null) {
            mLastSuccessLbsProxy = new LinkedHashMap<>();
        }

        // keep history max count
        if (mLastSuccessLbsProxy.size() > cacheSize) {
            // The proxy map has its own size check, so the two maps are cleared independently.
            mLastSuccessLbsProxy.clear();
        }
        // Stores a fresh ProxyInfo built from the four getters rather than the caller's object. A
        // null config stores a null entry, which hides any older proxy for this key.
        mLastSuccessLbsProxy.put(countryIp, config == null ? null : new ProxyInfo(
                config.getProxyIp(), config.getProxyPort(), config.getUserName(), config.getPassword()));
        save();
    }

    @Override
    public synchronized Pair<InetSocketAddress, ProxyInfo> getLastSuccessLbsAddress(
            String countryIp) {
        // Once any address has been saved, an unknown key yields a Pair of two nulls instead of
        // null.
        if (mLastSuccessLbsAddresses == null || TextUtils.isEmpty(countryIp)) {
            return null;
        }
        InetSocketAddress lbs = mLastSuccessLbsAddresses.get(countryIp);
        ProxyInfo proxy = mLastSuccessLbsProxy != null ? mLastSuccessLbsProxy.get(countryIp) : null;
        return new Pair<>(lbs, proxy);
    }

    @Override
    public synchronized void saveResolvedAddresses(String magicAddr, String domain,
                                                   ArrayList<InetAddress> addresses) {
        if (TextUtils.isEmpty(magicAddr) || TextUtils.isEmpty(domain) || addresses == null) {
            return;
        }
        if (mResolvedLbsAddresses == null) {
            mResolvedLbsAddresses = new HashMap<>();
        }
        HashMap<String, ArrayList<InetAddress>> resolvedAddresses = mResolvedLbsAddresses.get(magicAddr);
        if (resolvedAddresses == null) {
            resolvedAddresses = new HashMap<>();
            // keep history max count
            final int cacheSize = 31;
            // The outer map is cleared under the same more-than-31 rule, but only when a new
            // magicAddr is added; the domains under one magicAddr have no limit.
            if (mResolvedLbsAddresses.size() > cacheSize) {
                mResolvedLbsAddresses.clear();
            }
            mResolvedLbsAddresses.put(magicAddr, resolvedAddresses);
        }
        resolvedAddresses.put(domain, addresses);
        // Schedules a save on every accepted call, even when the same list is stored again.
        save();
    }

    @Override
    public synchronized ArrayList<InetAddress> getResolvedAddresses(String magicAddr, String domain) {
        if (mResolvedLbsAddresses == null || TextUtils.isEmpty(magicAddr) || TextUtils.isEmpty(domain)) {
            return null;
        }
        HashMap<String, ArrayList<InetAddress>> resolvedAddresses = mResolvedLbsAddresses.get(magicAddr);
        if (resolvedAddresses == null) {
            return null;
        }
        ArrayList<InetAddress> addresses = resolvedAddresses.get(domain);
        if (addresses == null) {
            return null;
        }
        // Returns a copy, so the cached list cannot be changed through the result.
        ArrayList<InetAddress> resolvedList = new ArrayList<>();
        resolvedList.addAll(addresses);
        return resolvedList;
    }

    public int getLastFeedbackOperator() {
        return mLastFeedbackOperator;
    }

    public void saveHardCodeProxyFromLbs(String magic, short version,
                                         LinkedHashMap<Integer, Short> ipPorts,
                                         short proxySwitch, int proxyTs, int clientIp) {
        Log.d(TAG, "saveHardCodeProxyFromLbs: magic: "+ magic + ", version: " + version + ", ipPorts: " + ipPorts
                + ", proxySwitch: " + proxySwitch + ", proxyTs: " + proxyTs
        + ", clientIp: " + clientIp);
        // The map is never null here, because the initializer or copy() always provides one.
        HardCodeProxyItem oldHardCodeProxyItem = mHardCodeProxyItems.get(magic);
        // An update is skipped when version and proxySwitch match and clientIp is 0, negative or
        // unchanged; in that case new ipPorts or proxyTs values alone are not stored. For example,
        // old (version 3, switch 1, ip 42) with new (3, 1, 0) is skipped, while new (3, 2, 0) is
        // saved.
        if (oldHardCodeProxyItem != null && oldHardCodeProxyItem.version == version &&
                (clientIp <= 0 || clientIp == oldHardCodeProxyItem.clientIp) &&
                proxySwitch == oldHardCodeProxyItem.proxySwitch) {
            Log.d(TAG, "saveHardCodeProxyFromLbs " + magic + ", version not changed, not updating");
            return;
        }

        // Only an exact 0 inherits the old client IP: in the (3, 2, 0) case the new entry keeps
        // 42. A negative value is stored as given.
        if (clientIp == 0 && oldHardCodeProxyItem != null) {
            clientIp = oldHardCodeProxyItem.clientIp;
        }

        HardCodeProxyItem hardCodeProxyItem = new HardCodeProxyItem(version, ipPorts, proxySwitch, proxyTs,
                clientIp);
        mHardCodeProxyItems.put(magic, hardCodeProxyItem);
        save();
    }

    @Override
    public int[] getHardCodeProxyConfig(String magic) {
        // Returns null for an unknown magic. The short proxySwitch is widened to int in slot 0.
        HardCodeProxyItem oldHardCodeProxyItem = mHardCodeProxyItems.get(magic);
        if (oldHardCodeProxyItem != null) {
            return new int[] { oldHardCodeProxyItem.proxySwitch,
                    oldHardCodeProxyItem.proxyTs,
                    oldHardCodeProxyItem.clientIp };
        }
        return null;
    }

    @Override
    public ArrayList<InetSocketAddress> getHardCodeProxyList(String magic) {
        return null;
    }
}
