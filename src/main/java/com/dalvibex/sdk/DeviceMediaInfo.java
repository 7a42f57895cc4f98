/*
 * Lists the device's media codecs, keeps only decoders, and matches each by exact name (case
 * ignored) against four fixed audio decoder names and four video name lists. A match sends the
 * codec to a per-format helper. The helper reads the codec's capabilities for one MIME type, logs
 * them, and records results into one DeviceCodecInfo built for that call. The object is then
 * written as JSON under the key "codecs" and logged.
 */
package com.dalvibex.sdk;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.StringWriter;

public class DeviceMediaInfo {
    /**
     * Decoder names checked in listSupportedCodecs. Order inside a list has no effect, since each
     * loop only tests for an exact name and stops at the first hit. A name can sit in more than
     * one list: "OMX.broadcom.video_decode" is in both the AVC and VP8 lists, so such a codec is
     * handled by both helpers.
     */
    private static final String[] preferredVideoDecodersAVC = {"OMX.qcom.video.decoder.avc", "OMX.Intel.VideoDecoder.AVC", "OMX.Nvidia.h264.decode", "OMX.rk.video_decoder.avc", "OMX.MTK.VIDEO.DECODER.AVC", "OMX.TI.DUCATI1.VIDEO.DECODER", "OMX.Exynos.AVC.Decoder", "OMX.allwinner.video.decoder.avc", "OMX.broadcom.video_decode", "OMX.LUMEVideoDecoder", "OMX.google.h264.decoder"};
    private static final String[] preferredVideoDecodersHEVC = {"OMX.qcom.video.decoder.hevc", "OMX.Nvidia.h265.decode", "OMX.Intel.sw_vd.h265", "OMX.google.hevc.decoder"};
    private static final String[] preferredVideoDecodersVP8 = {"OMX.qcom.video.decoder.vp8", "OMX.Intel.VideoDecoder.VP8", "OMX.Nvidia.vp8.decode", "OMX.rk.video_decoder.vpx", "OMX.MTK.VIDEO.DECODER.VPX", "OMX.Exynos.VP8.Decoder", "OMX.allwinner.video.decoder.vp8", "OMX.broadcom.video_decode", "OMX.google.vp8.decoder"};
    private static final String[] preferredVideoDecodersVP9 = {"OMX.Intel.VideoDecoder.VP9.hwr", "OMX.Nvidia.vp9.decode", "OMX.google.vp9.decoder"};


    /**
     * Logs every color format and profile/level pair the codec reports for mimeType. It adds pairs
     * to dci.avc only when mimeType is AVC, so for other types the result is log output alone.
     */
    private static final void printCodecCapabilities(DeviceCodecInfo dci, MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities caps;
        try {
            caps = codecInfo.getCapabilitiesForType(mimeType);
        } catch (Exception e) {
            // If capabilities for this type can't be read, nothing is logged or recorded, and the
            // caller continues as normal.
            return;
        }

        //for h264 decoder we have to check profile&level support (and also color-format)
        MediaCodecInfo.CodecProfileLevel[] profileLevels = caps.profileLevels;
        int[] colorFormats = caps.colorFormats;
        for (int colorFormat : colorFormats) {
            Log.e("CODEC", "CODEC " + mimeType + " color format supported=" + colorFormat);
        }
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            String profile = "unknown";
            String level = "unknown";

            // Only AVC profile constants are mapped; any other value leaves "unknown".
            switch (profileLevel.profile) {
                case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                    profile = "baseline";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                    profile = "extended";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                    profile = "high";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                    profile = "high10";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                    profile = "high422";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                    profile = "high444";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                    profile = "main";
                    break;
            }
            // Levels not listed here, such as any 5.x level, stay "unknown". For example, a High
            // profile at AVCLevel41 yields ("high", "4.1"), and AVCLevel1b yields "1.b".
            switch (profileLevel.level) {
                case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                    level = "1.0";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                    level = "1.1";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                    level = "1.2";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                    level = "1.3";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                    level = "1.b";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                    level = "2.0";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                    level = "2.1";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                    level = "2.2";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                    level = "3.0";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                    level = "3.1";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                    level = "3.2";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                    level = "4.0";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                    level = "4.1";
                    break;
                case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                    level = "4.2";
                    break;
            }
            // Only AVC pairs are stored. Unknown names are stored too, so a profile outside the
            // switch adds ("unknown", level).
            if (mimeType.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                dci.avc.addProfile(profile, level);
            }
            Log.e("CODEC", "CODEC " + mimeType + " profile=" + profile + ", level=" + level);
        }
    }

    /**
     * Sets no supported flag: the AVC result is only the profile list gathered by
     * printCodecCapabilities.
     */
    private static final void printDeviceCapabilitiesAVC(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    private static final void printDeviceCapabilitiesHEVC(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, MediaFormat.MIMETYPE_VIDEO_HEVC);
        // Set after the capability call returns, so the flag is true once the name matched, even
        // if capabilities could not be read.
        dci.hevc.supported = true;
    }

    private static final void printDeviceCapabilitiesVP8(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, "video/vp8");
        dci.vp8.supported = true;
    }

    private static final void printDeviceCapabilitiesVP9(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, "video/vp9");
        dci.vp9.supported = true;
    }


    private static final void printDeviceCapabilitiesMP3(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, MediaFormat.MIMETYPE_AUDIO_MPEG);
        dci.mp3.supported = true;
    }

    private static final void printDeviceCapabilitiesAAC(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, MediaFormat.MIMETYPE_AUDIO_AAC);
        dci.aac.supported = true;
    }

    private static final void printDeviceCapabilitiesVORBIS(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, MediaFormat.MIMETYPE_AUDIO_VORBIS);
        dci.vorbis.supported = true;
    }

    private static final void printDeviceCapabilitiesOPUS(DeviceCodecInfo dci, MediaCodecInfo codecInfo) {
        printCodecCapabilities(dci, codecInfo, MediaFormat.MIMETYPE_AUDIO_OPUS);
        dci.opus.supported = true;
    }


    /**
     * Output goes to the log only, at error level under the tag "CODEC:", ending with one JSON
     * line. Each call builds fresh results, and no state is kept between calls.
     */
    public final static void listSupportedCodecs() {
        DeviceCodecInfo dci = new DeviceCodecInfo();
        

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // Encoders are skipped; only decoders are reported.
            if (codecInfo.isEncoder()) {
                continue;
            }

            String codecName = codecInfo.getName();
            Log.e("CODEC:", "CODEC=" + codecName);

            // The four audio names are checked first, and each match skips the video lists through
            // continue.
            if (codecName.equalsIgnoreCase("OMX.google.mp3.decoder")) {
                printDeviceCapabilitiesMP3(dci, codecInfo);
                continue;
            }
            if (codecName.equalsIgnoreCase("OMX.google.aac.decoder")) {
                printDeviceCapabilitiesAAC(dci, codecInfo);
                continue;
            }
            if (codecName.equalsIgnoreCase("OMX.google.vorbis.decoder")) {
                printDeviceCapabilitiesVORBIS(dci, codecInfo);
                continue;
            }
            if (codecName.equalsIgnoreCase("OMX.google.opus.decoder")) {
                printDeviceCapabilitiesOPUS(dci, codecInfo);
                continue;
            }

            // The four video loops are independent, so one codec whose name is in several lists is
            // recorded for each of those formats.
            for (String codec : preferredVideoDecodersAVC) {
                if (codecName.equalsIgnoreCase(codec)) {
                    printDeviceCapabilitiesAVC(dci, codecInfo);
                    break;
                }
            }
            for (String codec : preferredVideoDecodersHEVC) {
                if (codecName.equalsIgnoreCase(codec)) {
                    printDeviceCapabilitiesHEVC(dci, codecInfo);
                    break;
                }
            }
            for (String codec : preferredVideoDecodersVP8) {
                if (codecName.equalsIgnoreCase(codec)) {
                    printDeviceCapabilitiesVP8(dci, codecInfo);
                    break;
                }
            }
            for (String codec : preferredVideoDecodersVP9) {
                if (codecName.equalsIgnoreCase(codec)) {
                    printDeviceCapabilitiesVP9(dci, codecInfo);
                    break;
                }
            }
        }

        try {
            StringWriter sw = new StringWriter();
            android.util.JsonWriter writer = new android.util.JsonWriter(sw);
            writer.beginObject();
            // name("codecs") returns the same writer, so writeJson must write exactly one value to
            // it. Otherwise endObject fails inside the try.
            dci.writeJson(writer.name("codecs"));
            writer.endObject();
            writer.flush();
            Log.e("CODEC:", "JSON=" + sw.toString());
            writer.close();
        } catch (Exception e) {
            // Any write failure is only printed, and the writer is left unclosed. The JSON is not
            // logged in that case.
            e.printStackTrace();
        }
    }
}
