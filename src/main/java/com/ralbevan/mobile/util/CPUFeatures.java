/*
 * Answers CPU questions from the Java runtime, the kernel's cpufreq file and the build's ABI list.
 * Nothing is cached, so each call queries afresh, and failures become -1 or FAMILY_UNKNOWN instead
 * of exceptions.
 */
package com.ralbevan.mobile.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Facts about the device's CPU that decide which codecs and effects the engine may use. */
public final class CPUFeatures {
    public static final int FAMILY_UNKNOWN = 0;
    public static final int FAMILY_ARM = 1;
    public static final int FAMILY_X86 = 2;
    public static final int FAMILY_MIPS = 3;
    public static final int FAMILY_ARM64 = 4;
    public static final int FAMILY_X86_64 = 5;
    public static final int FAMILY_MIPS64 = 6;

    /**
     * Only cpu0 is read, so on devices with mixed cores this is that core's limit, which need not
     * be the highest.
     */
    private static final String MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    private CPUFeatures() {
    }

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The first core's highest clock in kHz, or -1 where the system doesn't tell it. */
    public static int getMaxFrequency() {
        try (BufferedReader reader = new BufferedReader(new FileReader(MAX_FREQ_FILE))) {
            String line = reader.readLine();
            // A blank or non-numeric first line throws NumberFormatException, which is caught
            // below, so it also yields -1.
            return line == null ? -1 : Integer.parseInt(line.trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /** The family of the device's primary ABI (one of the FAMILY_ values). */
    public static int getCpuFamily() {
        // Falls back to os.arch when the ABI list is missing or empty, which is why the amd64 and
        // i386 to i686 spellings are also matched.
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch", "");
        // Order matters: arm64-v8a also starts with arm, and mips64 with mips, so the 64-bit
        // checks must come first. For example, armeabi-v7a lands on FAMILY_ARM.
        if (abi.startsWith("arm64") || abi.startsWith("aarch64")) {
            return FAMILY_ARM64;
        } else if (abi.startsWith("arm")) {
            return FAMILY_ARM;
        } else if (abi.equals("x86_64") || abi.equals("amd64")) {
            return FAMILY_X86_64;
        } else if (abi.equals("x86") || abi.matches("i[3-6]86")) {
            return FAMILY_X86;
        } else if (abi.startsWith("mips64")) {
            return FAMILY_MIPS64;
        } else if (abi.startsWith("mips")) {
            return FAMILY_MIPS;
        }
        return FAMILY_UNKNOWN;
    }
}
