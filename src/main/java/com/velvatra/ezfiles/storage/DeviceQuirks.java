/*
 * Detects device and platform traits from android.os.Build fields (manufacturer, brand, model,
 * device name, fingerprint, SDK level) so storage code can branch on particular hardware and OS
 * combinations. Most checks compute their answer once and keep it in a static boxed field, where
 * null means not yet computed, and later calls return that stored value for the life of the
 * process. The manufacturer checks share one numeric id set by detectManufacturer, and the two
 * Xiaomi SDK-range checks build on that id. ChromeOS detection gates getChromeOsVersion, which
 * parses the build fingerprint. supportsDocumentTree probes intent resolution, and hasMetaFile is
 * the one check that touches the file system.
 */
package com.velvatra.ezfiles.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

public class DeviceQuirks {
    /**
     * Null until isPieOrAndroid10 first runs, then holds its answer for every later call.
     */
    private static Boolean cachedX81To10;
    /**
     * Null until isKnownDevice first runs; once set, the device list is never rebuilt.
     */
    private static Boolean cachedKnownDevice;
    /**
     * Null until isOreoToPie first runs, then holds its answer.
     */
    private static Boolean cachedO81To9;
    /**
     * Null until isChromeOs first runs; isChromeOsDevice and the SdkVersions ChromeOS checks read
     * it through isChromeOs.
     */
    private static Boolean cachedChromeOs;
    /**
     * Parsed ChromeOS release number, or 0 when the fingerprint could not be parsed; stays null
     * until getChromeOsVersion runs on a ChromeOS device.
     */
    private static Integer chromeOsVersion;
    /**
     * Code chosen by detectManufacturer: 1 Samsung, 2 Huawei, 3 Xiaomi, 4 OnePlus, 5 LG, 6
     * Motorola, 7 Oppo, and 100 for any other or a null manufacturer.
     */
    private static Integer manufacturerId;
    /**
     * Null until isSamsungBeforeOreo first runs, then holds its answer.
     */
    private static Boolean cachedSamsungO8;
    /**
     * Null until supportsDocumentTree runs with a non-null context; a null context never writes
     * it.
     */
    private static Boolean cachedDocumentTreeSupported;

    // Build.DEVICE names listed per SDK level
    private static HashSet<String> buildKnownDevices() {
        // A new set is built on every call, but isKnownDevice only calls this while its own cache
        // is still empty.
        HashSet<String> result = new HashSet<>();
        int sdk = Build.VERSION.SDK_INT;
        // Only SDK 24 and 25, 26 and 27 have lists; any other level leaves the set empty, so
        // isKnownDevice is false there.
        if (sdk == 24 || sdk == 25) {
            // Matching is exact and case-sensitive, so S8_Pro1 and S8_pro1 count as separate
            // entries.
            Collections.addAll(
                    result,
                    "v3953",
                    "Grand_XL",
                    "U5_3G",
                    "LIVE_6plus",
                    "KOOLNEE_K1",
                    "C5s",
                    "KEMPLER_8_PLUS",
                    "C9",
                    "P637F10",
                    "Ilium_L1120",
                    "HS6737MT",
                    "Q17",
                    "Q11",
                    "WE_T1",
                    "mickey6t",
                    "Bharat_5",
                    "DW55B8L",
                    "QY77",
                    "GOME",
                    "ML-JI11-M7_3G_PLUS",
                    "EB50B1L",
                    "BV8000Pro_RU",
                    "Phantom6-Plus",
                    "TELMA_F1_4G",
                    "TECNO-WX3",
                    "TECNO-WX3P",
                    "Pixi5-10_4G",
                    "Kylin_5_0S",
                    "TECNO-LA6",
                    "X557",
                    "TECNO-WX4",
                    "ZTE_BLADE_V0820",
                    "SENSEIT_A150",
                    "v3961",
                    "ELEMENT_PRO",
                    "A10",
                    "Aquaris_A45_sprout",
                    "ComioC2",
                    "Ilium_L920",
                    "SDQ_52004L",
                    "Z60",
                    "S530",
                    "Impress_Energy",
                    "ELEGANCE02A-S17A",
                    "Alpha",
                    "Active",
                    "elsa6_na",
                    "BL7000",
                    "S1a",
                    "P8_3D",
                    "MIX_2",
                    "K5",
                    "62S",
                    "GLAM",
                    "Impress_Lion_4G",
                    "Alpha_X",
                    "Ilium_X520",
                    "MS50L_4G",
                    "Impress_Luck",
                    "N5702L",
                    "CatS41",
                    "XT1663",
                    "C5a",
                    "K3",
                    "G3312",
                    "G3311",
                    "G3313",
                    "H3311",
                    "H3321",
                    "H4311",
                    "H4331",
                    "marino_f",
                    "1601",
                    "1714",
                    "Orsa",
                    "U20_Plus",
                    "CLEVER",
                    "M2",
                    "P8_Max",
                    "S8",
                    "S8_Pro",
                    "S8_Pro1",
                    "S8_pro1",
                    "K350t",
                    "V2",
                    "V3",
                    "V4",
                    "P6000",
                    "K5000",
                    "GS170",
                    "manning",
                    "Power_3",
                    "Power_3S",
                    "BV8000Pro",
                    "BV9000",
                    "BV9000-F",
                    "BV9000Pro-F",
                    "MIX",
                    "MIX2",
                    "LRExplore",
                    "S2_PRO",
                    "t816_gq_ulefone",
                    "t777_dg_m1_65_n",
                    "MS50L",
                    "cedric",
                    "D0070WW",
                    "TECNO-F2",
                    "TECNO-F3",
                    "TECNO-F3-13M",
                    "TECNO-K7",
                    "INOI_2",
                    "INOI_2_LITE",
                    "INOI_3_LITE",
                    "INOI_6_Lite",
                    "Infinix-X571",
                    "Infinix-X572",
                    "Infinix-X559",
                    "Infinix-X559C",
                    "Infinix-X603",
                    "S16",
                    "M555i",
                    "A3A_XL_3G",
                    "PIXI5-6_4G",
                    "U5A_PLUS_3G",
                    "U17",
                    "TB-7304I",
                    "TB-7304X",
                    "Riga",
                    "Selfie",
                    "vkworld_S8");
        } else if (sdk == 26) {
            // A device name may appear in more than one SDK list, as CatS41 does; only the list
            // for the running level is loaded.
            Collections.addAll(
                    result,
                    "Expanse",
                    "brady_f",
                    "A3A_XL_4G",
                    "SHIFT6m",
                    "Hi9Air",
                    "V3_Viper",
                    "CatS41",
                    "BV9000Pro-F",
                    "CP-W5s",
                    "S55",
                    "M20_4G",
                    "CO2_sprout",
                    "WP2",
                    "K8",
                    "AS160",
                    "NE1",
                    "manning",
                    "marino_f",
                    "ES2_sprout",
                    "ES2N_sprout",
                    "CO2N_sprout",
                    "CUBOT_X18_Plus",
                    "Plume_L2",
                    "V0250WW",
                    "Doppio_SL558",
                    "BV8000Pro",
                    "VK7000",
                    "S99");
        } else if (sdk == 27) {
            Collections.addAll(
                    result,
                    "VFD720",
                    "LT_C2200",
                    "V0350WW",
                    "U3A_PLUS_4G",
                    "Plume_L1_Plus",
                    "VFD527",
                    "LeLift",
                    "ES2_sprout",
                    "ES2N_sprout",
                    "GM6_d_sprout",
                    "GM6_s_sprout",
                    "Infinix-X572",
                    "Infinix-X571",
                    "HWDUA-M",
                    "HWDRA-M",
                    "HWDRA-MG",
                    "TECNO-CA7",
                    "TECNO-CA8",
                    "NOA_N7",
                    "FRT",
                    "HWCAG-L6737M",
                    "U5A_PLUS_4G",
                    "VFD620",
                    "W_C200SN",
                    "iris65",
                    "Z50",
                    "S9",
                    "P639F10",
                    "A3A",
                    "cactus",
                    "cereus");
        }
        return result;
    }

    /**
     * Precondition: isChromeOs() is true. Otherwise the method reports through
     * AssertUtils.failUnreachable and, if that returns, gives 0 without caching anything.
     */
    public static int getChromeOsVersion() {
        if (!isChromeOs()) {
            AssertUtils.failUnreachable();
            return 0;
        }
        if (chromeOsVersion == null) {
            // Every malformed case throws IllegalArgumentException so that one handler sets the
            // fallback. The fallback 0 is cached like a real version, so a bad fingerprint is
            // parsed only once.
            try {
                if (Build.FINGERPRINT == null) {
                    throw new IllegalArgumentException();
                }
                // The fourth fingerprint segment has the form "R<version>-..."
                String[] parts = Build.FINGERPRINT.split("/");
                if (parts.length < 4) {
                    throw new IllegalArgumentException();
                }
                String versionPart = parts[3];
                if (!versionPart.startsWith("R")) {
                    throw new IllegalArgumentException();
                }
                int idx = versionPart.indexOf("-");
                if (idx < 0) {
                    throw new IllegalArgumentException();
                }
                // Example: parts[3] = "R80-12871.0.0" gives idx 3 and substring(1, 3) = "80", so
                // the version is 80. "R-1" gives an empty substring, which makes Integer.valueOf
                // throw NumberFormatException.
                chromeOsVersion = Integer.valueOf(versionPart.substring(1, idx));
            } catch (NumberFormatException e) {
                AssertUtils.debugLog("UNKNOWN CHROME OS FINGER PRINT 1");
                chromeOsVersion = 0;
            } catch (IllegalArgumentException e2) {
                e2.printStackTrace();
                AssertUtils.debugLog("UNKNOWN CHROME OS FINGER PRINT 2");
                chromeOsVersion = 0;
            }
        }
        return chromeOsVersion.intValue();
    }

    /**
     * True only on Xiaomi devices running SDK 28 or 29; every other manufacturer gets false at any
     * level.
     */
    public static boolean isPieOrAndroid10() {
        if (cachedX81To10 == null) {
            if (!isXiaomi()) {
                cachedX81To10 = false;
            } else {
                // Has no effect, because ignoreSdkLevel has an empty body.
                SdkVersions.ignoreSdkLevel(29);
                cachedX81To10 = Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT <= 29;
            }
        }
        return cachedX81To10.booleanValue();
    }

    /**
     * Returns the same answer, from the same cache, as isChromeOs.
     */
    public static boolean isChromeOsDevice() {
        return isChromeOs();
    }

    public static boolean isSamsungBeforeOreo() {
        if (cachedSamsungO8 == null) {
            // Reads Build.MANUFACTURER directly instead of the shared manufacturerId. A null
            // manufacturer gives false because the literal is the receiver of equalsIgnoreCase.
            cachedSamsungO8 = Boolean.valueOf(Build.VERSION.SDK_INT < 26 && "samsung".equalsIgnoreCase(Build.MANUFACTURER));
        }
        return cachedSamsungO8.booleanValue();
    }

    /**
     * True only on Xiaomi devices running SDK 26 through 28, so it overlaps isPieOrAndroid10 at
     * level 28.
     */
    public static boolean isOreoToPie() {
        if (cachedO81To9 == null) {
            if (!isXiaomi()) {
                cachedO81To9 = false;
            } else {
                cachedO81To9 = Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 28;
            }
        }
        return cachedO81To9.booleanValue();
    }

    /**
     * Fills manufacturerId at most once. Callers check the field before calling, and this method
     * checks it again, so repeated calls leave the first result in place.
     */
    private static void detectManufacturer() {
        if (manufacturerId == null) {
            // A null manufacturer would make toLowerCase throw, so it goes straight to the
            // catch-all code 100.
            if (Build.MANUFACTURER == null) {
                manufacturerId = 100;
                return;
            }
            String manufacturerLower = Build.MANUFACTURER.toLowerCase();
            // Each test compares the whole name, so HUAWEI matches Huawei, but a manufacturer
            // string with extra words falls through to 100.
            if ("samsung".equalsIgnoreCase(manufacturerLower)) {
                manufacturerId = 1;
            } else if ("huawei".equalsIgnoreCase(manufacturerLower)) {
                manufacturerId = 2;
            } else if ("xiaomi".equalsIgnoreCase(manufacturerLower)) {
                manufacturerId = 3;
            } else if ("lg".equalsIgnoreCase(manufacturerLower)) {
                manufacturerId = 5;
            } else if ("motorola".equalsIgnoreCase(manufacturerLower)) {
                manufacturerId = 6;
            } else if ("oppo".equalsIgnoreCase(manufacturerLower)) {
                manufacturerId = 7;
            } else if ("oneplus".equalsIgnoreCase(manufacturerLower)) {
                manufacturerId = 4;
            } else {
                manufacturerId = 100;
            }
        }
    }

    public static boolean isChromeOs() {
        if (cachedChromeOs == null) {
            // String.matches needs the whole name to match, with at least one character beside
            // "cheets": eve_cheets and cheets_x match, while plain cheets or a null DEVICE give
            // false.
            cachedChromeOs = Boolean.valueOf(Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+"));
        }
        return cachedChromeOs.booleanValue();
    }

    public static boolean isKnownDevice() {
        if (cachedKnownDevice == null) {
            // Looks up Build.DEVICE in the list for the running SDK level. A null device name is
            // not in the set, so it gives false.
            if (buildKnownDevices().contains(Build.DEVICE)) {
                cachedKnownDevice = true;
            } else {
                cachedKnownDevice = false;
            }
        }
        return cachedKnownDevice.booleanValue();
    }

    public static boolean supportsDocumentTree(Context context) {
        // A null context returns true without probing or caching, so a later call with a real
        // context still decides the cached value.
        if (context == null) {
            return true;
        }
        if (cachedDocumentTreeSupported == null) {
            // Only devices whose brand is Amlogic or Android are probed; every other brand is
            // taken to support the tree picker. The first probe result is kept for all later
            // calls, whatever context they pass.
            if ("Amlogic".equalsIgnoreCase(Build.BRAND) || "Android".equalsIgnoreCase(Build.BRAND)) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // The result is true only if something on the device can resolve the standard
                // ACTION_OPEN_DOCUMENT_TREE intent.
                cachedDocumentTreeSupported = Boolean.valueOf(AndroidUtils.canResolveIntent(context, intent));
            } else {
                cachedDocumentTreeSupported = true;
            }
        }
        return cachedDocumentTreeSupported.booleanValue();
    }

    public static boolean isHuawei() {
        // Each manufacturer check first fills manufacturerId if needed and then compares the code;
        // Huawei is 2.
        if (manufacturerId == null) {
            detectManufacturer();
        }
        return manufacturerId.intValue() == 2;
    }

    public static boolean isPx3Tablet() {
        // Case-insensitive match on the whole Build.MODEL string; it is not cached.
        return "px3 (1024x600 O)".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isLg() {
        if (manufacturerId == null) {
            detectManufacturer();
        }
        return manufacturerId.intValue() == 5;
    }

    public static boolean isOreo() {
        // Not cached; it reads SDK_INT on every call and is true only at level 26.
        return Build.VERSION.SDK_INT == 26;
    }

    public static boolean isSamsung() {
        if (manufacturerId == null) {
            detectManufacturer();
        }
        return manufacturerId.intValue() == 1;
    }

    /**
     * The result is computed from the given volume on each call. A volume with a null path yields
     * false.
     */
    public static boolean hasMetaFile(StorageVolume2 volume) {
        if (volume.getPath() == null) {
            return false;
        }
        // The path is formed by joining the volume root with the .MetaEcfsFile name. File.exists
        // is false both when the file is absent and when its existence cannot be checked.
        return new File(PathUtils.joinPath(volume.getPath(), ".MetaEcfsFile")).exists();
    }

    public static boolean isXiaomi() {
        // isPieOrAndroid10 and isOreoToPie both build on this check; Xiaomi is code 3.
        if (manufacturerId == null) {
            detectManufacturer();
        }
        return manufacturerId.intValue() == 3;
    }
}
