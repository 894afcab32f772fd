/*
 * Static device helpers: classify the active network as a small integer code, read the CPU's
 * maximum frequency from sysfs, unbox a Short list, and read or write whole files with a .bak
 * copy. The file helpers share a protocol. A write moves the current file aside as .bak and
 * deletes that copy only after the new data is written. A read that finds a .bak treats it as the
 * last complete copy and restores it over the main file.
 */
package sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.HashSet;
import java.util.regex.Pattern;

import app.log.Logger;

@SuppressLint("InlinedApi")
public class DeviceUtils {

	public final static HashSet<Integer> threeGTypes = new HashSet<>();
	public final static HashSet<Integer> twoGTypes = new HashSet<>();
	public final static HashSet<Integer> fourGTypes = new HashSet<>();

	static {
		// The sets are filled once at class load; constants from later API levels are added only
		// when the running SDK has them.
		int sdk_int = Build.VERSION.SDK_INT;
		twoGTypes.add(TelephonyManager.NETWORK_TYPE_GPRS);
		twoGTypes.add(TelephonyManager.NETWORK_TYPE_EDGE);
		twoGTypes.add(TelephonyManager.NETWORK_TYPE_CDMA);

		twoGTypes.add(TelephonyManager.NETWORK_TYPE_1xRTT);
		if (sdk_int >= Build.VERSION_CODES.FROYO) {
			twoGTypes.add(TelephonyManager.NETWORK_TYPE_IDEN);
		}

		threeGTypes.add(TelephonyManager.NETWORK_TYPE_UMTS);
		threeGTypes.add(TelephonyManager.NETWORK_TYPE_EVDO_0);
		threeGTypes.add(TelephonyManager.NETWORK_TYPE_EVDO_A);
		threeGTypes.add(TelephonyManager.NETWORK_TYPE_HSDPA);
		threeGTypes.add(TelephonyManager.NETWORK_TYPE_HSUPA);
		threeGTypes.add(TelephonyManager.NETWORK_TYPE_HSPA);

		if (sdk_int >= Build.VERSION_CODES.GINGERBREAD) {
			threeGTypes.add(TelephonyManager.NETWORK_TYPE_EVDO_B);
		}

		if (sdk_int >= Build.VERSION_CODES.HONEYCOMB) {
			fourGTypes.add(TelephonyManager.NETWORK_TYPE_LTE); // api level 11
			threeGTypes.add(TelephonyManager.NETWORK_TYPE_EHRPD);
		}
		if (sdk_int >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			threeGTypes.add(TelephonyManager.NETWORK_TYPE_HSPAP); // api level 13
		}
	}


	/**
	 * Elements must be non-null, since each is unboxed in list order.
	 */
	public static short[] toShortArray(List<Short> list) {
		short[] ret = new short[list.size()];
		int i = 0;
		for (Short e : list)
			ret[i++] = e;
		return ret;
	}

	/*
     * 1 wifi 2 2G 3 3G 5 normal 7 4G (or unknown mobile subtype)
	 */
	public static int getNetworkType(Context context) {
		// Stays 5 when there is no active network, the lookup throws, or the network is neither
		// Wi-Fi nor mobile.
		int strNetworkType = 5;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		try {
			networkInfo = connectivityManager.getActiveNetworkInfo();
		} catch (Exception e) {
			String exceptionMsg = "Exception thrown when getActiveNetworkInfo. "
					+ e.getMessage();
			Logger.info("yy-network", exceptionMsg);
		}
		if (networkInfo != null) {
			int networkType = networkInfo.getType();
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				strNetworkType = 1;
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				int simNetworkType = networkInfo.getSubtype();
				// Only the 2G and 3G sets are checked; any other mobile subtype, LTE included,
				// falls through to 7.
				if (true == twoGTypes.contains(simNetworkType)) {
					strNetworkType = 2;
				} else if (true == threeGTypes.contains(simNetworkType)) {
					strNetworkType = 3;
				} else {
					Logger.info("PrintUtils", "[getNetworkType]unknown mobile subtype:"
							+ simNetworkType + ", consider as 4G.");
					strNetworkType = 7;
				}
			}
		}

		return strNetworkType;
	}

	public static int getMaxCpuFreq() {
		String result = "";
		BufferedReader reader = null;
		try {
			// The kernel reports this value in kHz on the first line.
			reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			result = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Accepts an optional sign and digits only; over 32 characters returns -1 early, and
		// values beyond int range, e.g. 3000000000, make parseInt throw and also give -1.
		if (Pattern.compile("^[-\\+]?[\\d]*$").matcher(result).matches()) {
			if (result.length() > 32)
				return -1;
			try {
				return Integer.parseInt(result);
			} catch (final NumberFormatException e) {
				return -1;
			}
		} else
			return -1;
	}

	public static byte[] readFileBytes(File path) {
		// A leftover .bak means a write did not finish, so the partial file is dropped and the
		// backup becomes the file.
		File backup = new File(path.getPath() + ".bak");
		if (backup.exists()) {
			path.delete();
			backup.renameTo(path);
		}
		if (!path.exists())
			return null;
		FileInputStream fis = null;
		byte[] data = null;
		try {
			fis = new FileInputStream(path);
			// Sized from the file length and filled by one read call; any exception yields null.
			data = new byte[(int) path.length()];
			fis.read(data);
		} catch (Exception e) {
			Logger.error("PrintUtils", "read file " + path.getPath() + " failed", e);
			data = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger.warn("PrintUtils", "close file " + path.getPath() + " failed", e);
				}
			}
		}
		return data;
	}

	public static void writeFileBytes(File path, byte[] data) {
		File backup = new File(path.getPath() + ".bak");
		// An existing backup is kept as the intact copy and the current file discarded; otherwise
		// the current file becomes the backup.
		if (path.exists()) {
			if (!backup.exists()) {
				path.renameTo(backup);
			} else {
				path.delete();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(data);
			fos.close();
			// Removed only after a successful write and close, so a crash earlier leaves it for
			// readFileBytes to restore.
			backup.delete();
		} catch (Exception e) {
			Logger.error("PrintUtils", "write file " + path.getPath() + " failed", e);
			// Dropping the partial file leaves the backup, if any, for the next read to restore.
			if (path.exists())
				path.delete();
		}
	}
}
