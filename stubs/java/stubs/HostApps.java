/*
 * Stand-in for the apps installed on the phone, in Robolectric's package manager: each gets a
 * package, a label and one launcher activity. The Pi app is package com.blockchainvault,
 * label "Pi".
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

public final class HostApps {
    public static final String PI = "com.blockchainvault";

    private HostApps() {}

    public static void installPi(Context ctx) {
        install(ctx, PI, "Pi");
    }

    /** Installs a package with the given label and one launcher activity, PKG.MainActivity. */
    public static ComponentName install(Context ctx, String pkg, String label) {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // Each app here gets exactly one launcher activity named after its package; no version,
        // signature or other components are set, unlike a real installed package.
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        return main;
    }
}
