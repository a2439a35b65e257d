/*
 * Builds the identity the app presents to its server: a device id, a key and an MD5 hash derived
 * from it, plus version, device and affiliation details. The constructor gathers package and build
 * data, loads the affiliation, then calls resolveDeviceId. resolveDeviceId keeps a stored id or
 * walks an ordered list of id sources, and the algorithm field remembers how far down the list it
 * has got. saveDeviceId persists the result. nextAttempt drops a refused id and moves on to the
 * next source, so successive failures try successive sources.
 */
package com.evsanor.pressreader.android.core.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Holder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DeviceIdentifier {
    /**
     * Raw identifier from the source named by algorithm, with the package name appended when the
     * config asks for it.
     */
    public String deviceId;
    /**
     * The device id with an android_ prefix; it is the input to deviceHash.
     */
    public String deviceKey;
    /**
     * 32 lowercase hex characters of the MD5 of a fixed prefix plus deviceKey.
     */
    public String deviceHash;
    public final String manufacturer;
    public final String model;
    public final String packageName;
    /**
     * Stays 0 when the package info cannot be read.
     */
    public int versionCode;
    public final String versionName;
    public final String versionInfo;
    public final String networkOperator;
    public final String serviceName;
    public final String codeBaseVersion;
    /**
     * Index of the id source: 1 telephony, 2 build serial, 3 secure settings id, 4 Wi-Fi MAC, 5
     * random UUID.
     */
    public int algorithm = 0;
    public String affiliation;
    // The algorithm a fresh install starts from (see resolveDeviceId)
    public static final int defaultAlgorithm = 1;
    // Device ids refused by the server in this run (see nextAttempt)
    public int failedAttempts;
    // Where a web sign-in returns to: this app's deep link
    public final String returnHost;
    private final Context context;
    public final AppPreferences prefs;
    private final boolean useUnderscore;
    private final boolean appendDot;
    private final String userAgent;

    public DeviceIdentifier(Context context) {
        this.context = context;
        this.prefs = PressReaderApplication.instance.getSettings();

        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        packageName = context.getPackageName();
        useUnderscore = false;

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if(info != null) {
            versionName = info.versionName;
            versionCode = info.versionCode;
        } else {
            // Without package info the code base version stands in for versionName.
            versionName = context.getString(R.string.code_base_version);
        }

        networkOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        serviceName = context.getString(R.string.service_name);
        // Default affiliation; loadAffiliation may replace it with a saved or discovered value.
        affiliation = context.getString(R.string.affiliation_postloaded);
        codeBaseVersion = context.getString(R.string.code_base_version);
        returnHost = context.getString(R.string.scheme) + "://" + context.getString(R.string.deeplink_host);

        loadAffiliation(context);

        algorithm = prefs.getDefaultPrefs().getInt("DeviceId.Algorithm", 1);
        // Must be set before resolveDeviceId, which calls computeDeviceHash, which reads it.
        appendDot = PressReaderApplication.instance.getAppConfig().isUserIdPackageAppend();

        resolveDeviceId();

        // Built after resolveDeviceId from build and package data only, so it does not change when
        // the device id changes.
        userAgent = String.format("PressReader/%s (Android %s; %s/%s) %s/%s",
                codeBaseVersion,
                Build.VERSION.RELEASE,
                manufacturer,
                model,
                packageName,
                versionName);
        // Locale.US keeps the version code in ASCII digits.
        versionInfo = String.format(Locale.US, "%s/%s\n%s", versionName, versionCode, packageName);
    }

    public final int deviceIdHashCode() {
        // 0 when no id is resolved, for example after clearDeviceId.
        if(deviceId == null)
            return 0;
        return deviceId.hashCode();
    }

    private void computeDeviceHash() {
        // The containment check keeps the package name from being appended again when the id comes
        // back from preferences already suffixed.
        if (!deviceId.contains(packageName)) {
            if(useUnderscore)
                deviceId = deviceId + "_" + packageName;
            if (appendDot)
                deviceId = deviceId + "." + packageName;
        }

        deviceKey = "android_" + deviceId;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(("DEVICE_HASH_SALT" + deviceKey).getBytes());
            byte[] len = md5.digest();
            // BigInteger drops leading zero digits, so the hex string can be shorter than 32
            // characters; for example, a digest whose first byte is 0x0a prints 31 digits and gets
            // one '0' prepended.
            String temp = new BigInteger( 1, len ).toString(16);
            int size = len.length * 2;
            if (temp.length() == size)
                deviceHash = temp;
            else {
                final StringBuilder resultBuilder = new StringBuilder(size);
                for (int i = size - temp.length(); i > 0; i--) {
                    resultBuilder.append( '0' );
                }
                resultBuilder.append(temp);
                deviceHash = resultBuilder.toString();
            }
        } catch( NoSuchAlgorithmException e ) {
            // Without MD5, deviceHash keeps whatever value it had before.
            Log.e(DeviceIdentifier.class.getName(), "MD5 algorythm is not supported", e);
        }
    }

    public final int resolveDeviceId() {
        final Context context = this.context;
        // A valid stored id wins, and the algorithm loaded from preferences stays as it is.
        deviceId = prefs.getDefaultPrefs().getString("DeviceId.Value", null);
        if (deviceId != null && isValidId()) {
            computeDeviceHash();
            return algorithm;
        }

        // The telephony id is tried only when no source has been tried yet (algorithm 0 or less).
        // The device must have telephony, and on Marshmallow and later the phone-state permission
        // must be granted.
        if (algorithm <= 0 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || this.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            try {
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                algorithm = 1;
                if (isValidId()) {
                    computeDeviceHash();
                    return algorithm;
                }
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Each step records its algorithm before validating, so a later call starts after it. For
        // example, with algorithm 1 and no stored id, the serial is tried; if it reads unknown,
        // the secure settings id is tried with algorithm 3.
        if (algorithm < 2) {
            deviceId = Build.SERIAL;
            algorithm = 2;
            if (isValidId()) {
                computeDeviceHash();
                return algorithm;
            }
        }

        if (algorithm < 3) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            algorithm = 3;

            if (isValidId()) {
                computeDeviceHash();
                return algorithm;
            }
        }

        // The Wi-Fi MAC source is used only below Marshmallow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && algorithm < 4) {
            deviceId = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress();
            algorithm = 4;

            if (isValidId()) {
                computeDeviceHash();
                return algorithm;
            }
        }

        // At algorithm 5 each call makes a new UUID, so repeated nextAttempt calls keep producing
        // fresh ids.
        if (algorithm <= 5) {
            deviceId = UUID.randomUUID().toString();
            algorithm = 5;
        }

        // A UUID is accepted without the validity check.
        computeDeviceHash();
        return algorithm;
    }


    public final void saveDeviceId() {
        // resolveDeviceId never writes preferences, so a new id is kept across runs only after
        // this call.
        prefs.getDefaultPrefs().edit()
                .putString("DeviceId.Value", deviceId)
                .putInt("DeviceId.Algorithm", algorithm)
                .apply();
    }

    /**
     * The server refused the device id: the stored one is dropped and the next source (algorithm)
     * gives a new one. Returns the number of refused ids so far.
     */
    public final int nextAttempt() {
        failedAttempts++;
        // apply() updates the in-memory preferences at once. Without this removal, resolveDeviceId
        // would reread the refused id and return it again.
        prefs.getDefaultPrefs().edit().remove("DeviceId.Value").apply();
        resolveDeviceId();
        return failedAttempts;
    }

    public final void clearDeviceId() {
        // Only the fields are reset. The stored id stays in preferences, so a later
        // resolveDeviceId still returns it if it is valid; otherwise the search starts again from
        // the telephony source.
        deviceId = null;
        algorithm = 0;
    }

    private boolean isValidId() {
        if (deviceId == null)
            return false;
        // Zeros become spaces before trimming, so an id of only zeros is empty and therefore
        // invalid. Likewise 0unknown0 trims to unknown, which is rejected in any case.
        String temp = deviceId.replace('0', ' ').trim();
        return !(temp.isEmpty() || "unknown".equalsIgnoreCase(temp));
    }

    private void loadAffiliation(final Context context) {
        // Holder gives the anonymous filter below a value it can change, since a captured local
        // cannot be reassigned.
        final Holder<String> holder = new Holder<>(prefs.getDefaultPrefs().getString("savedAffiliation", null));
        if (TextUtils.isEmpty(holder.value)) {
            try {
                final PackageManager pm = context.getPackageManager();
                final ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 32768);

                // Only an updated system app is searched for an affiliation in the system app
                // folder; a plain system app gets the preloaded string instead.
                boolean isUpdatedSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                if (isUpdatedSystemApp) {
                    // shipped with system image
                    File systemDir = new File("/system/app");
                    // The filter visits each entry of the folder, reads the affiliation string
                    // from the resources of the archive with this package name, and stores it in
                    // the holder. It accepts an entry only when that read threw, so the returned
                    // array lists just those entries.
                    String[] systemAppDirs = systemDir.list(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String name) {
                            // Once the holder has a value, later entries are skipped, so the first
                            // match wins.
                            File apk = TextUtils.isEmpty(holder.value) ? findSystemApk(dir, name) : null;
                            if (apk != null) {
                                PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                                if (pi != null && pi.packageName.equals(context.getPackageName())) {
                                    try {
                                        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
                                        pi.applicationInfo.publicSourceDir = pi.applicationInfo.sourceDir;
                                        Resources res = pm.getResourcesForApplication(pi.applicationInfo);
                                        holder.value = res.getString(res.getIdentifier("affiliation_postloaded", "string", pi.packageName));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    });

                    // Fallback for the entries listed above: read the first line of an affiliation
                    // text asset from each archive until one is found.
                    if (TextUtils.isEmpty(holder.value)) {
                        ZipFile archiveFile = null;
                        BufferedReader reader = null;
                        try {
                            for (String dirName : systemAppDirs) {
                                // Any failure here, including a missing archive or an unreadable
                                // folder, is caught by the outer catch, which ends the scan with
                                // the holder unchanged.
                                String pathname = findSystemApk(systemDir, dirName).getAbsolutePath();

                                // look for the affiliation asset inside the apk
                                BufferedReader zr = null;
                                ZipFile zf = null;
                                try {
                                    zf = new ZipFile(pathname);
                                    ZipEntry entry = zf.getEntry("assets/affiliation_system.txt");
                                    if (entry != null)
                                        zr = new BufferedReader(new InputStreamReader(zf.getInputStream(entry)));

                                    if (zr != null) {
                                        holder.value = zr.readLine();
                                        // On success the archive and reader are handed to the
                                        // outer variables. The inner finally then leaves the
                                        // archive open, and the outer finally closes it.
                                        archiveFile = zf;
                                        reader = zr;
                                        break;
                                    }
                                } finally {
                                    if (zr != null) {
                                        try {
                                            zr.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                    if (zf != null && archiveFile != zf) {
                                        try {
                                            zf.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                }
                            }
                            if (archiveFile != null) {
                                try {
                                    archiveFile.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                } else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    affiliation = context.getString(R.string.affiliation_preloaded);
                }
                // Only a discovered value is saved, so later runs read it from preferences and
                // skip the scan. The preloaded affiliation is worked out again on every run.
                if (!TextUtils.isEmpty(holder.value)) {
                    affiliation = holder.value;
                    prefs.getDefaultPrefs().edit()
                            .putString("savedAffiliation", affiliation)
                            .apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            affiliation = holder.value;
    }

    // A system app is either an archive directly in the folder or an archive inside its own subdirectory.
    private static File findSystemApk(File dir, String name) {
        // A name ending in .apk is returned as is, without checking that it exists.
        File file = new File(dir, name);
        if (name.endsWith(".apk"))
            return file;
        File[] apks = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String n) {
                return n.endsWith(".apk");
            }
        });
        // listFiles returns null for a non-directory, so such an entry yields null. When a
        // subdirectory holds several archives, the first one listed is taken, and listing order is
        // not guaranteed.
        return apks != null && apks.length > 0 ? apks[0] : null;
    }
}
