/*
 * Reads country and operator codes from TelephonyManager with fallbacks, returning an empty string
 * rather than null when nothing is found.
 */
package app.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/** Country and operator of the device, as the media engine wants them. */
public final class CountryUtils {
    private CountryUtils() {
    }

    /** The upper-case ISO country of the network, else of the SIM, else of the locale. */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = telephony(context);
        // A null context or a missing telephony service skips straight to the locale fallback.
        String country = tm == null ? null : tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the case mapping independent of the device locale; "gb" becomes "GB".
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** MCC and MNC of the registered network (e.g. "46000"), else of the SIM, else "". */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        String operator = tm.getNetworkOperator();
        if (TextUtils.isEmpty(operator)) {
            // An empty network operator falls back to the SIM operator.
            operator = tm.getSimOperator();
        }
        return operator == null ? "" : operator;
    }

    private static TelephonyManager telephony(Context context) {
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
