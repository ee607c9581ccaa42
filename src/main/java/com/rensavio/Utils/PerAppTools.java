/*
 * Reads installed apps into InstalledPackage entries with their saved flag, saves flag changes,
 * and applies the flags to a VpnService.Builder when the tunnel is set up. Each flag is a boolean
 * preference keyed by PREF_PREFIX followed by the package name.
 */
package com.rensavio.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;

import com.rensavio.Entity.InstalledPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-app choice. Each app is kept in the preferences as checked (through the VPN) or not;
 * with nothing saved an app is checked.
 */
public class PerAppTools {
    private static final String PREF_PREFIX = "PERAPP_";

    public static List<InstalledPackage> getInstalledApps(Context context, boolean withSystemApps) {
        PackageManager packageManager = context.getPackageManager();
        List<InstalledPackage> apps = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // System apps are recognised by the FLAG_SYSTEM bit and skipped unless asked for.
            if (!withSystemApps && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            InstalledPackage app = new InstalledPackage();
            app.appname = info.loadLabel(packageManager).toString();
            app.packageName = info.packageName;
            app.checked = isChecked(context, info.packageName);
            apps.add(app);
        }
        return apps;
    }

    private static boolean isChecked(Context context, String packageName) {
        // Defaults to true, so a newly installed app goes through the VPN until unticked; a
        // package x.y is stored under "PERAPP_x.y".
        return SharedPreferenceHelper.getSharedPreferenceBoolean(context, PREF_PREFIX + packageName, true);
    }

    public static void setChecked(Context context, InstalledPackage app, boolean checked) {
        // The model and the preference are updated together, so the list and the stored choice
        // agree.
        app.checked = checked;
        SharedPreferenceHelper.setSharedPreferenceBoolean(context, PREF_PREFIX + app.packageName, checked);
    }

    /**
     * A builder takes either allowed or disallowed apps, and the app itself is disallowed already,
     * so each unchecked app is disallowed too.
     */
    public static void configurePerApp(Context context, VpnService.Builder builder) throws PackageManager.NameNotFoundException {
        // Reads the preferences for every installed app, system apps included, so a choice stays
        // in force even when the list screen hides system apps.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0))
            if (!isChecked(context, info.packageName))
                builder.addDisallowedApplication(info.packageName);
    }
}
