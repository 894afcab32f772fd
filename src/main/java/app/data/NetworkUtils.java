/*
 * Static helpers around Android connectivity. They convert between little-endian byte arrays,
 * packed ints and dotted IPv4 strings, check whether a network is connected or connecting, and
 * classify the active network into codes. They also derive a wall-clock time from elapsed time and
 * check whether this app's process is in the foreground. The subtype sets filled by the static
 * block are read only by getNetworkType, while getNetType keeps its own switch.
 */
package app.data;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import sg.bigo.opensdk.NetType;
import sg.bigo.opensdk.utils.Log;

public class NetworkUtils {
    public static final String LOG_TAG = "u";
    public static final HashSet<Integer> threeGTypes = new HashSet<>();
    public static final HashSet<Integer> twoGTypes = new HashSet<>();
    /**
     * Both are captured together when the class is first initialized, giving getServerTime a fixed
     * pair of wall-clock and elapsed-time anchors.
     */
    public static final Long startWallTime = System.currentTimeMillis();
    public static final Long startElapsedTime = SystemClock.elapsedRealtime();

    public NetworkUtils() {
    }

    public static int bytesToInt(byte[] bytes) {
        // Little-endian: bytes[0] becomes the lowest 8 bits and bytes[3] the highest, each masked
        // with 255 so negative bytes do not sign-extend; {10, 0, 0, 1} gives 0x0100000A. An array
        // shorter than four bytes throws ArrayIndexOutOfBoundsException.
        int addr = bytes[0] & 255 | (bytes[1] & 255) << 8 | (bytes[2] & 255) << 16 | (bytes[3] & 255) << 24;
        return addr;
    }

    public static String ipToString(int i) {
        StringBuilder lStringBuilder = new StringBuilder();
        lStringBuilder.append(i & 255);
        lStringBuilder.append(".");
        lStringBuilder.append(i >>> 8 & 255);
        lStringBuilder.append(".");
        lStringBuilder.append(i >>> 16 & 255);
        lStringBuilder.append(".");
        lStringBuilder.append(i >>> 24 & 255);
        return lStringBuilder.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService("connectivity");
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info;
            // On API 21 and above, every known network is checked, and the method returns false if
            // none is connected or connecting, including when the lookup throws. The
            // active-network check after this if/else is reached only on older releases.
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    Network[] networks = connectivity.getAllNetworks();
                    if (networks != null) {
                        Network[] networkArray = networks;
                        int count = networks.length;

                        for(int index = 0; index < count; ++index) {
                            Network network = networkArray[index];
                            NetworkInfo ni = connectivity.getNetworkInfo(network);
                            if (ni != null && ni.isConnectedOrConnecting()) {
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w("u", "get allNetworks network info failed", e);
                }
                return false;
            } else {
                info = null;

                try {
                    // Older releases check the mobile network (type 0) and then Wi-Fi (type 1),
                    // each failure logged and treated as no network, before falling back to the
                    // active network.
                    info = connectivity.getNetworkInfo(0);
                } catch (Exception e) {
                    Log.w("u", "get mobile network info failed", e);
                }

                if (info != null && info.isConnectedOrConnecting()) {
                    return true;
                }

                info = null;

                try {
                    info = connectivity.getNetworkInfo(1);
                } catch (Exception e) {
                    Log.w("u", "get wifi network info failed", e);
                }

                if (info != null && info.isConnectedOrConnecting()) {
                    return true;
                }
            }

            info = null;

            try {
                info = connectivity.getActiveNetworkInfo();
            } catch (Exception e) {
                Log.w("u", "get active network info failed", e);
            }

            return info != null && info.isConnectedOrConnecting();
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // Stricter than isNetworkAvailable: isConnected makes a network that is only connecting
        // count as false. It also probes mobile, Wi-Fi and then the active network on every API
        // level.
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService("connectivity");
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = null;

            try {
                info = connectivity.getNetworkInfo(0);
            } catch (Exception e) {
                Log.w("u", "get mobile network info failed", e);
            }

            if (info != null && info.isConnected()) {
                return true;
            } else {
                info = null;

                try {
                    info = connectivity.getNetworkInfo(1);
                } catch (Exception e) {
                    Log.w("u", "get wifi network info failed", e);
                }

                if (info != null && info.isConnected()) {
                    return true;
                } else {
                    info = null;

                    try {
                        info = connectivity.getActiveNetworkInfo();
                    } catch (Exception e) {
                        Log.w("u", "get active network info failed", e);
                    }

                    return info != null && info.isConnected();
                }
            }
        }
    }

    public static int getNetworkType(Context context) {
        // Starts at 5 and keeps it when there is no service, no active network, a type other than
        // 0 or 1, or a mobile subtype in neither set. Wi-Fi gives 1, a subtype in twoGTypes gives
        // 2 and one in threeGTypes gives 3.
        int networkType = 5;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService("connectivity");
        if (connectivity == null) {
            return networkType;
        } else {
            NetworkInfo info = null;

            try {
                info = connectivity.getActiveNetworkInfo();
            } catch (Exception e) {
                Log.w("u", "get active network info failed", e);
            }

            if (info != null) {
                int type = info.getType();
                if (type == 1) {
                    networkType = 1;
                } else if (type == 0) {
                    int subType = info.getSubtype();
                    if (twoGTypes.contains(subType)) {
                        networkType = 2;
                    } else if (threeGTypes.contains(subType)) {
                        networkType = 3;
                    } else {
                        networkType = 5;
                    }
                }
            }

            return networkType;
        }
    }

    public static Short getNetType(Context context) {
        // Unavailable is also what comes back for a missing service, no active network, any type
        // besides 0 and 1, or any exception in the body.
        Short netType = NetType.Unavailable.getType();

        try {
            ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService("connectivity");
            if (connectivity == null) {
                return netType;
            } else {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info == null) {
                    return netType;
                } else {
                    switch(info.getType()) {
                        case 0:
                            switch(info.getSubtype()) {
                                case 1:
                                case 2:
                                case 4:
                                case 7:
                                case 11:
                                case 16:
                                    netType = NetType._2G.getType();
                                    break;
                                case 3:
                                case 5:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    netType = NetType._3G.getType();
                                    break;
                                case 13:
                                    netType = NetType._4G.getType();
                                    break;
                                case 20:
                                    netType = NetType._5G.getType();
                                    break;
                                default:
                                    // Mobile subtypes not listed above fall to 4G, so an unknown
                                    // code is reported as 4G rather than Unavailable. Subtype 13
                                    // maps to 4G here, while getNetworkType's 3G set contains it.
                                    netType = NetType._4G.getType();
                            }
                            break;
                        case 1:
                            netType = NetType.Wifi.getType();
                    }

                    return netType;
                }
            }
        } catch (Exception e) {
            Log.w("u", "get active network info failed", e);
            return netType;
        }
    }

    public static Long getServerTime() {
        // Adds the elapsed time since class load to the wall time captured then, so later changes
        // to the device clock do not shift it. For example, start wall 1,000,000 ms, start elapsed
        // 5,000 ms and current elapsed 8,000 ms give 1,003,000 ms.
        return startWallTime + SystemClock.elapsedRealtime() - startElapsedTime;
    }


    public static Boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        // The loop stops at the first process whose name equals the package name, and the answer
        // depends only on that entry's importance. Running out of processes returns false.
        Iterator iterator = processes.iterator();

        ActivityManager.RunningAppProcessInfo process;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            process = (ActivityManager.RunningAppProcessInfo)iterator.next();
        } while(!process.processName.equals(context.getPackageName()));

        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    static {
        // The 2G set matches getNetType's 2G cases, but the 3G set also holds 13, 18 and 19, which
        // getNetType reports differently.
        twoGTypes.add(1);
        twoGTypes.add(2);
        twoGTypes.add(4);
        twoGTypes.add(7);
        twoGTypes.add(11);
        twoGTypes.add(16);
        threeGTypes.add(3);
        threeGTypes.add(5);
        threeGTypes.add(6);
        threeGTypes.add(8);
        threeGTypes.add(9);
        threeGTypes.add(10);
        threeGTypes.add(12);
        threeGTypes.add(13);
        threeGTypes.add(14);
        threeGTypes.add(15);
        threeGTypes.add(17);
        threeGTypes.add(18);
        threeGTypes.add(19);
    }
}
