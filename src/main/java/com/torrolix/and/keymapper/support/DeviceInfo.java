/*
 * Collects static device and app facts for the key mapper: global mode flags, the data directory,
 * package version and uid lookups, platform and model checks, accessibility service detection, a
 * signing certificate comparison, and extraction of bundled raw files. Most methods are lookups
 * against Build, PackageManager or Settings.Secure that keep no state of their own. Several read
 * the shared AppHolder.application and cast it to KeyMapperApplication, so they need that field
 * set first. The version-change check compares the installed version name with a string stored in
 * AppSettings. The short alias methods just delegate to their longer-named counterparts.
 */
package com.torrolix.and.keymapper.support;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.view.accessibility.AccessibilityManager;

import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.util.AppFlags;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {
    @SuppressWarnings("unused")
    private static final String simpleName = DeviceInfo.class.getSimpleName();

    public static boolean enabled;
    /**
     * Only read through isReady; it starts false until something outside these methods sets it.
     */
    public static boolean ready = false;
    public static boolean defaultFlag = true;
    public static boolean debugFlag = false;
    // Set while the cached option lists must be rebuilt on every use.
    public static boolean forceDisabled = false;
    // Routes engine events through the accessibility delegate and lets the kernel manager grab every device.
    public static boolean accessibilityOverride = false;
    // Gates the tracking of this app's own virtual keyboard, mouse and joystick devices.
    public static boolean sdkCheckEnabled = true;

    public static boolean isAccessibilityOverridden() {
        return accessibilityOverride;
    }

    /**
     * The path comes from AppHolder.dataDirectoryPath, which must be non-null because File rejects
     * a null path.
     */
    public static File getDataDirectory(boolean create)
    {
        return openDirectory(AppHolder.dataDirectoryPath, create);
    }

    public static File getAppDirectory(boolean create) {
        return getDataDirectory(create);
    }

    public static File openDirectory(String aDirectory, boolean aAutoCreate)
    {
        File file = new File(aDirectory);
        // The boolean from mkdirs is ignored, so the caller gets the File whether the folder was
        // created, already existed or could not be made.
        if (aAutoCreate) file.mkdirs();
        return file;
    }


    public static String getVersionName(Context context)
    {
        // Stays empty when the package lookup throws, so callers get "" rather than an exception.
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (NameNotFoundException e) {

        }

        return version;

    }

    /**
     * Returns -1 when the lookup fails. AppHolder.application must be a KeyMapperApplication, or
     * the cast throws.
     */
    public static int getAppUid(){
        int appUid = -1;
        try {
            appUid = ((KeyMapperApplication) AppHolder.application).getPackageManager().getPackageInfo(((KeyMapperApplication) AppHolder.application).getPackageName(), 0).applicationInfo.uid;
        } catch (NameNotFoundException e) {

        }
        return appUid;

    }


    public static int getVersionCode(Context context)
    {
        // Stays 0 when the package lookup throws.
        int version = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (NameNotFoundException e) {

        }
        return version;

    }

    public static boolean isReady(){
        return ready;
    }
    public static boolean isBelowHoneycomb()
    {
        // HONEYCOMB is API 11, so this is true only on API 10 and below.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isPreHoneycomb() {
        return isBelowHoneycomb();
    }

    public static boolean isLollipopOrLater() {
        // LOLLIPOP is API 21; true on 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    public static boolean isVersionChanged(Context context)
    {
        // The stored default "-1" makes a first run count as changed. For example, with nothing
        // saved and an installed name of "2.1", "2.1" is not "-1" and the result is true.
        return !(getVersionName(context).equals(AppSettings.getString("input_device_virtual_version", "-1")));

    }

    public static boolean hasVirtualDeviceVersionChanged(Context context) {
        return isVersionChanged(context);
    }

    public static boolean isOuya() {
        // Upper-casing with Locale.US keeps the match stable on devices whose default locale has
        // other case rules, such as Turkish.
        return Build.MODEL.toUpperCase(Locale.US).contains("OUYA");
    }

    public static boolean isNvidiaShield() {
        // Matches either the exact device codename or any model string containing SHIELD.
        return (Build.DEVICE.equals("roth")) || Build.MODEL.toUpperCase(Locale.US).contains("SHIELD");
    }

    @SuppressWarnings("unused")
    public static boolean isSamsungNote2() {
        // All three values must match, so a device that shares only the model string is not
        // counted.
        return (Build.DEVICE.equals("t03g")) && Build.MODEL.toUpperCase(Locale.US).contains("GT-N7100") && Build.PRODUCT.equals("t03gxx");
    }

    public static boolean isGalaxyNote2() {
        return isSamsungNote2();
    }

    /**
     * Appends one labelled line per field to the caller's builder and returns nothing, so the
     * builder is mutated in place.
     */
    public static void appendSystemInfo(StringBuilder lMessage)
    {
        // On Android the os.version property holds the kernel version, shown here next to the
        // build's incremental tag.
        lMessage.append("OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")\n");
        lMessage.append("API Level: "   + Build.VERSION.SDK_INT).append("\n");
        lMessage.append("Device: "      + Build.DEVICE).append("\n");
        lMessage.append("Model: "       + Build.MODEL).append("\n");
        lMessage.append("Product: "     + Build.PRODUCT).append("\n");
        lMessage.append("Version Codename: " + Build.VERSION.CODENAME).append("\n");
        lMessage.append("Version Incremental: "+ Build.VERSION.INCREMENTAL).append("\n");
        lMessage.append("Version Release: " + Build.VERSION.RELEASE).append("\n");

        // Only the literal text "android_id" is written, not the device's real identifier.
        if (AppFlags.reportDeviceId) {
            lMessage.append("Id: android_id\n");
        }
    }

    /**
     * A missing setting is treated as disabled rather than raising an error.
     */
    private static boolean isAccessibilityEnabled(Context context) {
        try {
            int accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            return (accessibilityEnabled == 1);
        } catch (SettingNotFoundException e) {
            return false;
        }
    }

    public static boolean hasForeignAccessibilityService(Context context)
    {
        // With accessibility switched off globally, no service list is queried.
        if (!isAccessibilityEnabled(context)) return false;
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A mask of -1 sets every feedback-type bit, so services of all feedback types are listed.
        List<AccessibilityServiceInfo> services = AccessibilityManagerCompat.getEnabledAccessibilityServiceList(accessibilityManager, -1);

        // Two or more enabled services always count as foreign, even when one of them is this
        // app's. For example, this app plus one other service gives true.
        if (services.size() > 1) return true;
        // From here on, exactly one service is enabled. It counts as foreign unless its
        // description matches the check below.
        if (services.isEmpty()) return false;
        for (AccessibilityServiceInfo lAccessibilityServiceInfo : services) {
            // A single service is treated as this app's own when its description contains
            // "com.torrolix".
            if (lAccessibilityServiceInfo.toString().contains("com.torrolix")) return  false;
        }

        return true;
    }

    /**
     * True when accessibility is on and any enabled service's description contains "com.torrolix".
     */
    public static boolean hasOwnAccessibilityService(){
        // Uses the same global setting check and the same all-types list as
        // hasForeignAccessibilityService, but on the shared application instance instead of a
        // passed context.
        if (isAccessibilityEnabled((KeyMapperApplication) AppHolder.application)) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) ((KeyMapperApplication) AppHolder.application).getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> services = AccessibilityManagerCompat.getEnabledAccessibilityServiceList(accessibilityManager, -1);
            for (AccessibilityServiceInfo lAccessibilityServiceInfo : services) {
                if (lAccessibilityServiceInfo.toString().contains("com.torrolix")) return  true;
            }
        }
        return false;
    }

    public static final boolean isDebuggable() {

        // Tests the FLAG_DEBUGGABLE bit of the application flags. It is set for debuggable builds,
        // which makes verifySignature skip its lookup.
        return(0 != (((KeyMapperApplication) AppHolder.application).getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));}

    // Compares the signing certificate with the release one; the outcome is currently not acted upon.
    public static final void verifySignature(Context context) {
        if (!isDebuggable()){
            try {
                // Only the first signature is read, and toCharsString renders it as a hex
                // character string so it can be compared with the literal below.
                String s = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
                String key
                        = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgf+56AAFiQRlteSTxfNpkDO"
                        + "Xd1ACjLQ1NcmvmutuXjj1NALkVRtrz1qeO3lnacwCYkuCURt2TKyEXh+7Z90N9k07"
                        + "4o3/lr3b0eif/xnoJ5CZB0yDlRReTAQx/7ZOVCxC3tXYCrUsAx7ZnvapsMxgbvZFv"
                        + "9e4kEYDHuVGubtG6gSUd5kNMgVcWBdXqJY23q3SeWj0UPosL/Pu1Vd//O7O82QZtu"
                        + "qCPwlJn2gCxzu/g7Xe/0yreFKKFbkwYQwYRCmEBH7V3wJwsiZ31X3rFIcpVYqasBL"
                        + "Q6yfmHPcPgDV3/Mry2VpQt/fzO7WcWyAeHP3YVb0Zfx6jTnPHsyW0ffc6QIDAQAB";
                if (!s.equals("308202c5308201ada00302010202043417a03d300d06092a864886f70d01010b050030123110300e060355040a130754696e636f72653020170d3133303330323137333233305a180f33303131303730343137333233305a30123110300e060355040a130754696e636f726530820122300d06092a864886f70d01010105000382010f003082010a02820101008ea23dd0da907adeec82307aff61b7b5405ccda1ff1b65d2d6cc710c0d4bebe2f314cc07f89dc4173a4edad9a06f6dadf9e7ba84a3284d73907285a7011c3ed254bd20fc8a90b0b0f64e1028bd560dcc71f5ccf238ac726061c803fbb99ec53973da3b33c3f66dee655d1dfff2477f0b28eb3ac0b36f1c546ea3eae1720ffe7d459678f811a92d450f7c537a4a1a8f4850ddea47ed74e130b3578294ad399d52387ab06ae6f0b73a959d8b45b2e451f4a7b7a1f51376f7be34d9f74edd4978a2e530f3d3251fd0e4b2e4a99c75aacffdc41666594549cd81d981a7b1c1f3e52a6395a8cbf1722c2ae24a56fc213efc234816f44bd52444d19b74cbebb46cc0290203010001a321301f301d0603551d0e041604144baa321ae14fa7ec381bd881466a2de61059e972300d06092a864886f70d01010b0500038201010000d313bb7bea76c2935583ad127d8b8183a09188a1b309d70a53daf6610c5bc928e4c5aa848d56efd11ec785c37594f1a1e017e05649fbb9ce998b2fcb024670491d001c6416d6dbf1f4ff209cc1650e790bdf4b44a6ceff4e85ff28d9f52a93b230487bcab066446b0b5fb90a1b8e589f8ae92e34177ba639a0ae7f47cdf1cfc6519c543dfaacfade812faf7d5ae4246cc5644eaa1938023586922f2b821160a7d935f389aa1931c3ab26cc231ca1103119cbd03b8222005002d3d74f93714864790cb0b323e6b883987ac418faae18bf82be70ab83df17485813c31e969719525f4051c191d5764abaa107303b1ac0a68a6a60fbe1b86bfeb8f7ac5bd36ef5")) {}
                if (0 != 0) android.os.Process.killProcess(android.os.Process.myPid());

            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    public static void checkSignature(Context context) {
        verifySignature(context);
    }

    public static String getBusyboxPath(Context aContext) throws IOException {
        // The file is copied from the raw resource only when missing. An existing file at this
        // path is returned as is, whatever its content.
        String lTargetPath = aContext.getFilesDir().getAbsolutePath() + "/busybox";

        // copyRawResource can throw IOException, which propagates to the caller, so the path is
        // returned only after a successful copy or when the file was already there.
        if (!new File(lTargetPath).exists()) FileUtils.copyRawResource(aContext, R.raw.busybox, lTargetPath);
        return lTargetPath;
    }


    public static String getServiceHelperPath(Context aContext) throws IOException {
        String lTargetPath = aContext.getFilesDir().getAbsolutePath() + "/service_helper3.jar";
        // Uses the same copy-once rule as getBusyboxPath, for the helper jar.
        if (!new File(lTargetPath).exists())             FileUtils.copyRawResource(aContext, R.raw.service_helper3, lTargetPath);
        return lTargetPath;
    }


    public static long getTrialEndTime() {
        // The offset is 5*24*60*60*1000 = 432,000,000 ms, five days, which still fits in an int
        // before being widened to long. The deprecated Date(int,int,int) constructor counts the
        // year from 1900 and the month from zero, and uses the device's local time zone, so the
        // result shifts with the zone.
        return new Date(2017,7,5).getTime()+5*24*60*60*1000;
    }

    public static long getReleaseDate() {
        // Built with the same deprecated constructor, so this instant is local midnight in the
        // device's time zone, not a fixed UTC value.
        return new Date(117,10,30).getTime();
    }
}
