/*
 * Decides which hardware video encoders and decoders to use from bit flags in
 * SdkEnvironment.CONFIG and the CPU's family, core count and maximum frequency. It then probes
 * MediaCodecList for AVC under bit 0x1 and HEVC under bit 0x4. Constructor order matters:
 * initHwCodecConfig resets encoderConfig and rebuilds it from hwEncodeConfig, so the value left by
 * initEncoderConfig does not survive. initDecoderConfig needs hwCodecConfig set first, and the
 * entry builders read the final masks and clear the bit of any codec they cannot find.
 * encoderEntries and decoderEntries stay null when their mask is 0 or the API is below 16.
 */
package app.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.ralbevan.mobile.codec.ColorConversion;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.log.Logger;

@TargetApi(16)
public class HardwareCodecManager {
    /**
     * Evaluated once when the class loads; below API 16, no entries are built.
     */
    public static boolean sdkSupported = Build.VERSION.SDK_INT >= 16;
    public static boolean isSdkSupported() {
        return sdkSupported;
    }
    public int encoderConfig = 0;
    public int temporalLayers = 1;
    public int decoderConfig = 0;
    public int hwCodecConfig = 0;
    public int decodeHwConfig = 0;
    public int localPlayConfig = 0;
    public boolean bFramesEnabled = false;
    public boolean encoder = false;
    /**
     * Hold only the codecs actually found, in AVC-then-HEVC order.
     */
    public CodecInfo[] encoderEntries = null;
    public CodecInfo[] decoderEntries = null;
    public Map<String, BlacklistedModel> blacklistedModels = new HashMap<String, BlacklistedModel>();
    public class BlacklistedModel {
    }

    public HardwareCodecManager(boolean isEncoder) {
        this.encoder = isEncoder;
        initEncoderConfig();
        initHwCodecConfig();
        initDecoderConfig();
        createEncoderEntries();
        createDecoderEntries();
    }

    /**
     * Soft-encode mode 1 clears only the AVC bit, so 0x08000001 becomes 0x08000000.
     */
    public int getEncoderFlags() {
        if (SdkEnvironment.CONFIG.softEncodeMode == 1) {
            return encoderConfig & ~(0x1);
        } else {
            return encoderConfig;
        }
    }

    /**
     * Returns 1 when any of the low three bits is set in decodeHwConfig or localPlayConfig,
     * otherwise 0; decodeHwConfig 0x20004 gives 1.
     */
    public int getDecodeFlags() {
        if ((decodeHwConfig & 0x1) != 0) {

            return 1;
        } else if ((decodeHwConfig & 0x2) != 0) {

            return 1;
        } else if ((decodeHwConfig & 0x4) != 0) {

            return 1;
        } else if ((localPlayConfig & 0x1) != 0) {

            return 1;
        } else if ((localPlayConfig & 0x2) != 0) {

            return 1;
        } else if ((localPlayConfig & 0x4) != 0) {

            return 1;
        } else {

            return 0;
        }

    }

    /**
     * Each config is accepted only when it is non-zero and its bits 16 to 27 hold at most 2 for
     * hwDecodeConfig, or at most 3 for localPlayHwConfig. Example: 0x30001 yields 3, so it is
     * taken as localPlayConfig but rejected as decodeHwConfig, which keeps its earlier value.
     */
    public final void initHwCodecConfig() {
        hwCodecConfig = 0;
        // The decoder manager takes hwDecodeConfig here, while the encoder manager takes
        // localPlayHwConfig.
        if (!encoder) {
            int videoDecodecConfig = SdkEnvironment.CONFIG.hwDecodeConfig;
            if (videoDecodecConfig != 0 && 2 >= ((videoDecodecConfig & 0xfff0000) >> 16)) {
                hwCodecConfig = videoDecodecConfig;
            }
        } else {
            int videoDecodecConfig = SdkEnvironment.CONFIG.localPlayHwConfig;
            if (videoDecodecConfig != 0 && 3 >= ((videoDecodecConfig & 0xfff0000) >> 16)) {
                hwCodecConfig = videoDecodecConfig;
            }
        }

        int localPlayHwConfigCfg = SdkEnvironment.CONFIG.localPlayHwConfig;
        if (localPlayHwConfigCfg != 0 && 3 >= ((localPlayHwConfigCfg & 0xfff0000) >> 16)) {
            localPlayConfig = localPlayHwConfigCfg;
        }

        int decodecHWCfg = SdkEnvironment.CONFIG.hwDecodeConfig;
        if (decodecHWCfg != 0 && 2 >= ((decodecHWCfg & 0xfff0000) >> 16)) {
            decodeHwConfig = decodecHWCfg;
        }

        encoderConfig = 0;
        int encodecCfg = SdkEnvironment.CONFIG.hwEncodeConfig;
        if (encodecCfg != 0) {
            // The low byte must be at most 6 before bits 8 to 14 are mapped. Example 0x502: the
            // low byte 2 passes, bit 0x100 sets the AVC bit, and bits 9 to 11 hold 2, giving
            // temporalLayers 3.
            if (6 >= ((encodecCfg & 0xff) >> 0)) {
                if ((encodecCfg & 0x100) != 0) {
                    encoderConfig |= 0x1;
                    // Three bits plus one, so temporalLayers ranges from 1 to 8.
                    temporalLayers = ((encodecCfg & 0xe00) >> 9) + 1;
                }
                if ((encodecCfg & 0x1000) != 0) {
                    encoderConfig |= 0x08000000;
                }
                if ((encodecCfg & 0x2000) != 0) {
                    encoderConfig |= 0x04000000;
                }
                if ((encodecCfg & 0x4000) != 0) {
                    bFramesEnabled = true;
                }
            }

            // A separate gate on bits 16 to 23 controls bit 0x1000000.
            if (6 >= ((encodecCfg & 0xff0000) >> 16)) {
                if ((encodecCfg & 0x1000000) != 0) {
                    encoderConfig |= 0x40000000;
                }
            }
        }
        Logger.info("HardwareCodec", "initHWCodecConfig:" + hwCodecConfig);
        Logger.info("HardwareCodec", "initEncoderConfig:" + encoderConfig);
        Logger.info("HardwareCodec", "initHWCodecConfigForLocalPlay:" + localPlayConfig);
    }

    /**
     * Bit 31 forces decoderConfig to 0, and a zero config leaves it unchanged. The AVC bit is
     * still added afterwards when hwCodecConfig was accepted. Bit 0x2 is removed unless the CPU
     * family is 1, 2, 3 or 6, there are at least 2 cores and the maximum frequency is at least
     * 1000000.
     */
    public final void initDecoderConfig() {
        BlacklistedModel model = blacklistedModels.get(Build.MODEL);
        if (model != null) {
            throw new NullPointerException();
        } else {
            int videoDecodecConfig = SdkEnvironment.CONFIG.videoDecodeConfig;

            if ((videoDecodecConfig & 0x80000000) != 0) {
                decoderConfig = 0;
            } else if (videoDecodecConfig != 0) {
                decoderConfig = videoDecodecConfig;
            }
            if (hwCodecConfig != 0) {
                decoderConfig |= (0x1);
            }
            int type = CPUFeatures.getCpuFamily();
            if (type != 3 && type != 2 && type != 1 && type != 6) {
                decoderConfig &= ~0x2;
            }
            if (CPUFeatures.getCoreCount() < 2 || CPUFeatures.getMaxFrequency() < 1000000) {
                decoderConfig &= ~0x2;
            }

            Logger.info("HardwareCodec", "initDecoderConfig videoDecodecConfig="
                            + SdkEnvironment.CONFIG.videoDecodeConfig
                    + ",decoderCfg=" + decoderConfig);
        }
    }

    /**
     * Same rules as initDecoderConfig, without the hwCodecConfig step, and bit 0x2 needs at least
     * 3 cores and a maximum frequency of at least 1350000.
     */
    public final void initEncoderConfig() {
        BlacklistedModel model = blacklistedModels.get(Build.MODEL);
        if (model != null) {
            throw new NullPointerException();
        } else {
            int videoEncodecConfig = SdkEnvironment.CONFIG.videoEncodeConfig;
            if ((videoEncodecConfig & 0x80000000) != 0) {
                encoderConfig = 0;
            } else if (videoEncodecConfig != 0) {
                encoderConfig = videoEncodecConfig;
            }
            int type = CPUFeatures.getCpuFamily();
            if (type != 3 && type != 2 && type != 1 && type != 6) {
                encoderConfig &= ~0x2;
            }
            if (CPUFeatures.getCoreCount() < 3 || CPUFeatures.getMaxFrequency() < 1350000) {
                encoderConfig &= ~0x2;
            }
            Logger.info("HardwareCodec", "initEncoderConfig videoEncodecConfig="
                            + SdkEnvironment.CONFIG.videoEncodeConfig
                    + ",encoderCfg=" + encoderConfig);

        }
    }

    /**
     * -1 means no configured format, which lets findCodec choose one; mime types other than AVC
     * and HEVC also get -1.
     */
    public final int getColorFormat(String mime) {
        int colorformat = -1;
        BlacklistedModel model = blacklistedModels.get(Build.MODEL);
        if (model != null) {
            throw new NullPointerException();
        } else {
            if ("video/avc".equals(mime)) {
                if (SdkEnvironment.CONFIG.avcColorFormat != 0) {
                    colorformat = SdkEnvironment.CONFIG.avcColorFormat;
                }
            } else if ("video/hevc".equals(mime)) {
                if (SdkEnvironment.CONFIG.hevcColorFormat != 0) {
                    colorformat = SdkEnvironment.CONFIG.hevcColorFormat;
                }
            }

            Logger.info("HardwareCodec", "getColorFormat colorformat=" + colorformat);
        }
        return colorformat;
    }

    /**
     * At most two of the five slots are used, and the exact-size copy leaves no null gaps.
     * Example: encoderConfig 0x5 with no HEVC hardware encoder gives one entry and leaves
     * encoderConfig at 0x1.
     */
    public final void createEncoderEntries() {
        if (encoderConfig != 0 && sdkSupported) {
            int count = 0;
            CodecInfo[] codecs = new CodecInfo[5];

            if ((encoderConfig & 0x1) > 0) {
                codecs[count] = new CodecInfo();
                codecs[count].mimeType = "video/avc";
                codecs[count].colorFormat = getColorFormat(codecs[count].mimeType);
                codecs[count].codecType = 2;
                codecs[count].bFrames = bFramesEnabled;

                boolean success = findCodec(codecs[count], true);
                if (success) {
                    count++;
                } else {
                    encoderConfig &= ~0x1;
                }
            }

            if ((encoderConfig & 0x4) > 0) {
                codecs[count] = new CodecInfo();
                codecs[count].mimeType = "video/hevc";
                codecs[count].colorFormat = getColorFormat(codecs[count].mimeType);
                codecs[count].codecType = 5;

                boolean success = findCodec(codecs[count], true);
                if (success) {
                    count++;
                } else {
                    encoderConfig &= ~0x4;
                }

            }

            encoderEntries = new CodecInfo[count];
            for (int i = 0; i < count; i++) {
                encoderEntries[i] = codecs[i];
            }
            Logger.info("HardwareCodec", "create encoder entries count=" + count + ",encoder cfg:" + encoderConfig);
        }
    }

    /**
     * Walks the device's codecs in list order and stops at the first match. It passes over names
     * starting with OMX.google or OMX.ittiam, codecs lacking the mime type, and codecs whose
     * direction differs from the request. A codec that throws during inspection is logged and
     * skipped, and false is returned with no name filled in when none fits.
     */
    public final boolean findCodec(CodecInfo info, boolean encoder) {

        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            try {
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
                String name = mediaCodecInfo.getName();
                boolean isEncoder = mediaCodecInfo.isEncoder();
                if (name.startsWith("OMX.google"))
                    continue;

                if (name.startsWith("OMX.ittiam"))
                    continue;

                if (!Arrays.asList(mediaCodecInfo.getSupportedTypes()).contains(info.mimeType)) {
                    continue;
                }

                if (isEncoder && encoder) {
                    int[] capabilities = mediaCodecInfo.getCapabilitiesForType(info.mimeType).colorFormats;

                    // With no configured format, YUV420SemiPlanar wins over YUV420Planar, which
                    // wins over any other format in ColorConversion.colorFormats. This order holds
                    // within one codec, and an earlier codec in the list still wins over a later
                    // one.
                    for (int capability : capabilities) {
                        if (info.colorFormat == -1
                                && MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == capability) {
                            info.codecName = name;
                            info.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

                            return true;
                        }

                    }
                    for (int capability : capabilities) {
                        if (info.colorFormat == -1
                                && MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == capability) {
                            info.codecName = name;
                            info.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                            return true;
                        }
                    }

                    // accept a convertible format when none is configured, otherwise only the configured one
                    for (int capability : capabilities) {
                        if ((info.colorFormat != -1
                                || !ColorConversion.colorFormats.contains(capability))
                                && capability != info.colorFormat
                        ) {
                            continue;
                        }

                        info.codecName = name;
                        info.colorFormat = capability;

                        Logger.info("HardwareCodec", "encoder type:" + info.mimeType
                                + ", encoder:" + info.codecName + "(ColorSpace:" + info.colorFormat
                                + ")");
                        Logger.info("HardwareCodec", "can create encoder type:" + info.mimeType
                                + ", encoder:" + info.codecName + "(ColorSpace:" + info.colorFormat
                                + ")");
                        return true;
                    }

                } else if (!(isEncoder) && !encoder) {
                    // Decoders are chosen on mime type alone, with no color-format check.
                    info.decoderName = name;


                    Logger.info("HardwareCodec", "decoder type:" + info.mimeType
                            + ", decoder:" + info.decoderName);
                    Logger.info("HardwareCodec", "can create decoder type:" + info.mimeType
                            + ", decoder:" + info.decoderName);
                    return true;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Mirrors createEncoderEntries for decoders, leaving colorFormat at -1 because findCodec
     * ignores it in decoder mode.
     */
    public final void createDecoderEntries() {

        if (decoderConfig != 0 && sdkSupported) {
            int count = 0;
            CodecInfo[] codecs = new CodecInfo[5];

            if ((decoderConfig & 0x1) > 0) {
                codecs[count] = new CodecInfo();
                codecs[count].mimeType = "video/avc";
                codecs[count].codecType = 2;

                boolean success = findCodec(codecs[count], false);
                if (success) {
                    count++;
                } else {
                    decoderConfig &= ~0x1;
                }

            }

            if ((decoderConfig & 0x4) > 0) {
                codecs[count] = new CodecInfo();
                codecs[count].mimeType = "video/hevc";
                codecs[count].codecType = 5;

                boolean success = findCodec(codecs[count], false);
                if (success) {
                    count++;
                } else {
                    decoderConfig &= ~(0x4);
                }

            }

            decoderEntries = new CodecInfo[count];
            for (int i = 0; i < count; i++) {
                decoderEntries[i] = codecs[i];
            }
            Logger.info("HardwareCodec", "decoder entries count=" + count + ",decoder cfg:" + decoderConfig);
        }
    }

    /**
     * Filled partly by the entry builders (mime type, codec type 2 or 5, color format, B-frames)
     * and partly by findCodec (codecName and colorFormat for encoders, decoderName for decoders).
     */
    public static class CodecInfo {
        public String codecName = null;
        public int colorFormat = -1;
        public String mimeType = null;
        public String decoderName = null;
        public int codecType = -1;
        public boolean bFrames = false;
    }
}
