/*
 * Reads the app's own versionName from the PackageManager, using the context that ApplicationBase
 * stored.
 */
package telritix.soft.dev.util;

import android.content.Context;

import telritix.soft.dev.ApplicationBase;

public class Utils {
    // the versionName that the manifest gives
    public static String vb() {
        Context context = ApplicationBase.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
