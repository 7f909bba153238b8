/*
 * Finds, unpacks, checks and loads the native FFmpeg libraries used for playback, and maps MIME
 * types to display names. Files live under the app's private files directory: the bundled
 * exolibs.zip fills libs/<abi>/ with wrapper libraries, a user-supplied zip fills codec/<abi>/
 * with avutil, avresample and avcodec, and a downloaded xz file becomes codec/libffmpeg.exo-v1.so.
 * The install, download and load methods first pick the device ABI with getSupportedAbi and
 * extract the bundled wrappers when the ones they need are missing. Load state lives in
 * FfmpegLibrary flags, so a successful load is not repeated until resetFfmpegState clears the
 * custom flag.
 */
package com.velvatra.ezfiles.viewer;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CodecLoader {
    private static final Logger logger = Logger.getLogger("FileManager.VideoPlayerHelper");

    /**
     * Reads every entry name of the zip at modulePath and succeeds only when all twelve names from
     * getRequiredLibraries appear, so the archive must carry the three libraries for all four ABIs
     * at its root. Names must match exactly, such as arm64-v8a/libavcodec.so. A duplicate entry is
     * counted once through the set, and any read error yields false.
     */
    private static boolean isValidZip(String modulePath) {
        List<String> requiredLibraries = getRequiredLibraries();
        Set<String> filenames = new HashSet<>();

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(modulePath)));
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();
                if (requiredLibraries.contains(fileName))
                    filenames.add(fileName);
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            // Example: a zip holding only the arm64-v8a and armeabi-v7a folders counts 6, not 12,
            // and is rejected.
            if (filenames.size() == requiredLibraries.size()) {
                return true;
            }
            logger.severe("custom codec file is not valid :" + filenames.size() + " != " + requiredLibraries.size());
            return false;

        } catch (IOException e) {
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns a readable codec name, such as H.264 AVC for video/avc or AMR NB for audio/3gpp.
     * Matching is exact. Null, a type starting with neither video nor audio, or an unlisted type
     * all give an empty string; unlisted video and audio types are also logged at fine level.
     */
    public static String getCodecName(String mime) {
        if (mime == null)
            return "";
        if (mime.startsWith("video")) {
            switch (mime) {
                case "video/3gpp":
                    return "H.263";
                case "video/av01":
                    return "AV1";
                case "video/hevc":
                    return "H.265 HEVC";
                case "video/mpeg2":
                    return "MPEG-2";
                case "video/mp4v-es":
                    return "MPEG-4";
                case "video/avc":
                    return "H.264 AVC";
                case "video/raw":
                    return "RAW";
                case "video/x-vnd.on2.vp8":
                    return "VP8";
                case "video/x-vnd.on2.vp9":
                    return "VP9";
                default:
                    logger.fine("unknown video codec : " + mime);
                    break;
            }
        }
        else if (mime.startsWith("audio")) {
            switch (mime) {
                case "audio/ac3":
                    return "AC3";
                case "audio/ac4":
                    return "AC4";
                case "audio/eac3":
                    return "EAC3";
                case "audio/eac3-joc":
                    return "EAC3 JOC";
                case "audio/3gpp":
                    return "AMR NB";
                case "audio/amr-wb":
                    return "AMR WB";
                case "audio/mp4a-latm":
                    return "AAC";
                case "audio/flac":
                    return "FLAC";
                case "audio/g711-alaw": // a-law
                    return "G.711 A-Law";
                case "audio/g711-mlaw":
                    return "G.711 \u03bc-Law";
                case "audio/gsm":
                    return "MS GSM";
                case "audio/mpeg":
                    return "MPEG";
                case "audio/opus":
                    return "Opus";
                case "audio/raw":
                    return "RAW";
                case "audio/vorbis":
                    return "Vorbis";
                case "audio/qcelp":
                    return "QCELP";
                default:
                    logger.fine("unknown audio codec : " + mime);
                    break;
            }

        }
        return "";
    }

    /**
     * Clears only the custom-loaded flag, so the next loadCustomCodec runs its checks and
     * System.load calls again instead of returning at once; the default-loaded flag stays as it
     * is.
     */
    public static void resetFfmpegState() {
        FfmpegLibrary.setCustomLoaded(false);
    }

    /**
     * Makes sure both bundled wrappers exist for the device ABI, then downloads the xz-compressed
     * default library for that ABI and writes it, decompressed, to codec/libffmpeg.exo-v1.so.
     * Gives false when no supported ABI exists, extraction fails, or any download step throws.
     */
    public static boolean downloadDefaultCodec(Context context) {
        String abi = getSupportedAbi();
        if (abi == null)
            return false;

        if (!areCustomFilesPresent(context, abi)) {
            if (!extractAssetCodecs(context, abi))
                return false;
        }

        File targetFile = getDefaultCodecFile(context);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL("https://codec-downloads.example/defaultcodec/"+abi+"/libffmpeg.exo-v1.so.xz");
            URLConnection connection = url.openConnection();
            inputStream = new BufferedInputStream(connection.getInputStream());

            // xz-compressed download
            inputStream = new org.apache.commons.compress.compressors.xz.XZCompressorInputStream(inputStream);
            // Opening the output truncates any earlier copy, so a failure from here on leaves a
            // partial file.
            outputStream  = new FileOutputStream(targetFile);

            StreamUtils.copy(inputStream, outputStream);

            logger.fine("default codec download success");

            return true;
        } catch (Exception e) {
            // The partial file has to go because isDefaultCodecInstalled and loadDefaultCodec
            // judge only by whether the file exists.
            targetFile.delete();
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Gives codec/<abi>/<name>, which is where installCustomCodec's unzip puts files, since zip
     * entry names already start with the ABI folder.
     */
    private static File getCodecFile(Context context, String abi, String name) {
        File dir = getCodecDir(context);
        dir = new File(dir, abi);
        return new File(dir, name);
    }

    /**
     * Kept without an ABI folder, so one copy exists at a time, from whichever ABI downloaded it.
     */
    private static File getDefaultCodecFile(Context context) {
        File dir = getCodecDir(context);
        return new File(dir, "libffmpeg.exo-v1.so");
    }

    public static String getCodecZipPath() {
        return  StorageLocation.getDownloadPath()+"/"+"ffmpeg.exo.zip";
    }

    private static File getLibsDir(Context context) {
        File dir = new File(context.getFilesDir(), "libs");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    private static File getLibsFile(Context context, String abi, String name ) {
        File dir = getLibsDir(context);
        dir = new File(dir, abi);
        return new File(dir, name);
    }

    private static File getCodecDir(Context context) {
        File dir = new File(context.getFilesDir(), "codec");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Returns the first ABI the device reports that is one of the four with bundled libraries.
     * Before API 21 only CPU_ABI and then CPU_ABI2 are tried; from API 21 SUPPORTED_ABIS is walked
     * in its own order. Null means no supported ABI, and every caller then fails early.
     */
    public static String getSupportedAbi() {
        if (Build.VERSION.SDK_INT < 21) {
            String abi = Build.CPU_ABI;
            if (isSupportedAbi(abi))
                return abi;

            abi = Build.CPU_ABI2;
            if (isSupportedAbi(abi))
                return abi;
        } else {
            for (String abi : Build.SUPPORTED_ABIS) {
                if (isSupportedAbi(abi))
                    return abi;
            }
        }
        return null;
    }


    /**
     * Exact entry names isValidZip demands: avcodec, avresample and avutil for each of the four
     * ABIs, twelve in all.
     */
    private static List<String> getRequiredLibraries() {
        return Arrays.asList(

                "arm64-v8a"+"/"+"libavcodec.so",
                "arm64-v8a"+"/"+"libavresample.so",
                "arm64-v8a"+"/"+"libavutil.so",


                "armeabi-v7a"+"/"+"libavcodec.so",
                "armeabi-v7a"+"/"+"libavresample.so",
                "armeabi-v7a"+"/"+"libavutil.so",

                "x86"+"/"+"libavcodec.so",
                "x86"+"/"+"libavresample.so",
                "x86"+"/"+"libavutil.so",

                "x86_64"+"/"+"libavcodec.so",
                "x86_64"+"/"+"libavresample.so",
                "x86_64"+"/"+"libavutil.so"
        );
    }

    /**
     * Loads the user-installed libraries and the libex wrapper. It returns true at once when
     * already loaded, extracts the bundled wrappers when libex is absent, and fails when any of
     * the three codec/<abi> libraries is missing.
     */
    public static boolean loadCustomCodec(Context context) {
        if (FfmpegLibrary.isCustomLoaded())
            return true;

        String abi = getSupportedAbi();
        if (abi == null)
            return false;

        File libex = getLibsFile(context, abi, "libex.ffmpeg.exo.so");
        if (!libex.exists()) {
            if (!extractAssetCodecs(context, abi))
                return false;
        }

        try {

            if (!areLibrariesPresent(context))
                return false;

            // Order runs avutil, avresample, avcodec, then the wrapper, so each library is already
            // in the process before the ones after it load; keep this order when changing the
            // list.
            System.load(getCodecFile(context, abi, "libavutil.so").getAbsolutePath());

            System.load(getCodecFile(context, abi, "libavresample.so").getAbsolutePath());

            System.load(getCodecFile(context, abi, "libavcodec.so").getAbsolutePath());

            System.load(libex.getAbsolutePath());

            // Set only after all four loads succeed, so a failure partway through is retried on
            // the next call.
            FfmpegLibrary.setCustomLoaded(true);

            logger.fine("custom codec loaded");

            return true;
        } catch (Error e) {
            e.printStackTrace();
            logger.severe("custom codec load error");
        }
        return false;
    }

    /**
     * Loads the downloaded libffmpeg.exo-v1.so, then the libfm wrapper. Gives false without
     * loading anything when the default library has not been downloaded, and extracts the bundled
     * wrappers only when libfm is absent.
     */
    public static boolean loadDefaultCodec(Context context) {
        if (FfmpegLibrary.isDefaultLoaded())
            return true;

        String abi = getSupportedAbi();
        if (abi == null)
            return false;

        File libffmpeg = getDefaultCodecFile(context);
        if (!libffmpeg.exists())
            return false;

        File libfm = getLibsFile(context, abi, "libfm.ffmpeg.exo.so");
        if (!libfm.exists()) {
            if (!extractAssetCodecs(context, abi))
                return false;
        }

        try {

            System.load(libffmpeg.getAbsolutePath());

            System.load(libfm.getAbsolutePath());

            FfmpegLibrary.setDefaultLoaded(true);

            logger.fine("default external codec loaded");

            return true;
        } catch (Error e) {
            e.printStackTrace();
            logger.severe("default external codec load error");
        }
        return false;
    }

    /**
     * Checks a user-chosen zip, then unpacks only the entries for the device ABI into
     * codec/<abi>/, after making sure both bundled wrappers exist. The zip must still hold all
     * four ABIs to pass the check.
     */
    public static boolean installCustomCodec(Context context, String modulePath) {
        String abi = getSupportedAbi();
        if (abi == null)
            return false;

        if (!areCustomFilesPresent(context, abi)) {
            if (!extractAssetCodecs(context, abi))
                return false;
        }

        boolean unzipded = false;

        InputStream inputStream = null;
        try {
            if (!isValidZip(modulePath))
                return false;

            File codecDir = getCodecDir(context);
            inputStream = new FileInputStream(modulePath);

            unzipded = unzipCodec(inputStream, codecDir.getAbsolutePath(), abi);

            if (unzipded)
                logger.fine("custom codec installed");
            else
                logger.fine("custom codec not installed");

            return unzipded;
        } catch (Exception e) {
            logger.fine("custom codec not installed");
            e.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Unpacks the entries for one ABI from the bundled exolibs.zip asset into libs/, where the
     * loaders look for libfm and libex. A missing asset or a read error gives false.
     */
    private static boolean extractAssetCodecs(Context context, String abi) {
        InputStream ais = null;
        try {
            ais = context.getAssets().open("exolibs.zip");
            File libsDir = getLibsDir(context);
            return unzipCodec(ais, libsDir.getAbsolutePath(), abi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (ais != null) {
                try {
                    ais.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * True only for AC3 and Opus; null or any other type gives false because equals is called on
     * the constant.
     */
    public static boolean isPassthroughAudioMime(String mimeType) {
        return  "audio/ac3".equals(mimeType) || "audio/opus".equals(mimeType);
    }

    /**
     * Checks only the three user-installed libraries under codec/<abi>/; the libex wrapper is not
     * checked here.
     */
    public static boolean areLibrariesPresent(Context context) {
        String abi = getSupportedAbi();
        if (abi == null)
            return false;

        File file = getCodecFile(context, abi, "libavutil.so");
        if (!file.exists())
            return false;

        file = getCodecFile(context, abi, "libavresample.so");
        if (!file.exists())
            return false;

        file = getCodecFile(context, abi, "libavcodec.so");
        if (!file.exists())
            return false;

        return true;
    }

    /**
     * Judges by the file existing alone, without looking at its contents or ABI.
     */
    public static boolean isDefaultCodecInstalled(Context context) {
        File libffmpeg = getDefaultCodecFile(context);
        return libffmpeg.exists();
    }

    /**
     * Both wrappers must exist under libs/<abi>/: libfm, which loadDefaultCodec uses, and libex,
     * which loadCustomCodec uses.
     */
    private static boolean areCustomFilesPresent(Context context, String abi) {
        File libfm = getLibsFile(context, abi, "libfm.ffmpeg.exo.so");
        if (!libfm.exists()) {
            return false;
        }

        File libex = getLibsFile(context, abi, "libex.ffmpeg.exo.so");
        if (!libex.exists()) {
            return false;
        }
        return true;
    }

    private static boolean isSupportedAbi(String abi) {
        if ("armeabi-v7a".equals(abi) || "x86".equals(abi) || "arm64-v8a".equals(abi) || "x86_64".equals(abi)) {
            return true;
        }
        return false;
    }

    /**
     * Streams a zip and writes each entry whose name contains abi under targetPath, keeping the
     * entry's folder path; existing files are replaced and folder entries created. Gives true even
     * when no entry matched, and false on any read or write error, possibly after some files were
     * written. As the test is a substring match, abi x86 also takes entries under x86_64/.
     */
    private static boolean unzipCodec(InputStream inputStream, String targetPath, String abi) {
        FileOutputStream fout = null;

        ZipInputStream zis = null;
        try {

            byte[] buffer = new byte[1024];

            File targetdir = new File(targetPath);
            if (!targetdir.exists()) {
                targetdir.mkdirs();
            }

            zis = new ZipInputStream(
                    new BufferedInputStream(inputStream));
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String fileName = ze.getName();
                File targetFile = new File(targetPath + File.separator
                        + fileName);

                // entries that would resolve outside the target directory are skipped
                boolean insideTarget = targetFile.getCanonicalPath()
                        .startsWith(targetdir.getCanonicalPath() + File.separator);

                // Example: with abi arm64-v8a and target files/codec, entry arm64-v8a/libavutil.so
                // goes to files/codec/arm64-v8a/libavutil.so, while x86/libavutil.so is passed
                // over.
                if (fileName.contains(abi) && insideTarget) {
                    logger.fine("Unzipping to " + targetFile.getAbsolutePath());
                    // Parent folders are made first because a zip may list a file before its
                    // folder entry, or with no folder entry at all.
                    new File(targetFile.getParent()).mkdirs();
                    if (!ze.isDirectory()) {
                        if (targetFile.exists())
                            targetFile.delete();

                        fout = new FileOutputStream(targetFile);

                        int count;
                        // Read returns -1 at the end of the current entry, so this copies exactly
                        // that entry's bytes.
                        while ((count = zis.read(buffer)) > 0) {
                            fout.write(buffer, 0, count);
                        }
                        fout.close();
                    } else {
                        targetFile.mkdir();
                    }
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }
}
