/*
 * Keeps one shared FPSPrinter per tag, so counts from repeated lookups add up in the same printer.
 */
package com.ralbevan.mobile.videosdk.utils;

import java.util.HashMap;
import java.util.Map;

/** One FPSPrinter per tag, so each counting point keeps its own count. */
public final class FPSPrinterFactory {
    private static final Map<String, FPSPrinter> PRINTERS = new HashMap<>();

    private FPSPrinterFactory() {
    }

    /**
     * Synchronized so two threads asking for a new tag get the same printer; entries are never
     * removed.
     */
    public static synchronized FPSPrinter getFpsPrinterByTag(String tag) {
        FPSPrinter printer = PRINTERS.get(tag);
        if (printer == null) {
            printer = new FPSPrinter(tag);
            PRINTERS.put(tag, printer);
        }
        return printer;
    }
}
