/*
 * Process-wide singleton collecting beautify load outcomes as "type:kind:result" strings. report
 * appends and logs one entry, and takeReports hands over the batch and empties it; both are
 * guarded by the list's own lock.
 */
package videosdk.core.internal.report;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

/** Collects the outcomes of beautify resource loads (type, resource kind, result) for reporting. */
public final class BeautifyReportInfo {
    public static final String[] LUT_REPORT_TYPE = {"lut"};
    private static final BeautifyReportInfo INSTANCE = new BeautifyReportInfo();

    private final List<String> mReports = new ArrayList<>();

    private BeautifyReportInfo() {
    }

    public static BeautifyReportInfo getInstance() {
        return INSTANCE;
    }

    public void report(int type, String kind, String result) {
        // E.g. report(1, "lut", "ok") stores and logs "1:lut:ok".
        String entry = type + ":" + kind + ":" + result;
        synchronized (mReports) {
            mReports.add(entry);
        }
        Logger.i("BeautifyReportInfo", entry);
    }

    /** The reports collected so far, oldest first; the list is emptied. */
    public List<String> takeReports() {
        synchronized (mReports) {
            // Copies and clears under one lock, so a report arriving meanwhile falls into this
            // batch or the next one, never lost or doubled.
            List<String> out = new ArrayList<>(mReports);
            mReports.clear();
            return out;
        }
    }
}
