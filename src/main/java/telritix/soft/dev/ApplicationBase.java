/*
 * Builds, once per process, the shared handles that the rest of the app reaches through static
 * getters: the application context, the private "telritix" preferences, the default preferences
 * and one Config. Android runs onCreate, and so init, before any activity or service of the
 * process, so the getters return null only to code that runs before that.
 */
package telritix.soft.dev;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import telritix.soft.dev.model.Config;

public class ApplicationBase extends Application {
    private static Context context;
    private static Config utils;
    private static SharedPreferences sp;
    private static SharedPreferences defsp;

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
    }

    public void init(Context c) {
        // The application context, not c itself, goes into the static field, so a passed-in
        // activity is never kept alive by it.
        context = c.getApplicationContext();
        sp = context.getSharedPreferences("telritix", Context.MODE_PRIVATE);
        defsp = PreferenceManager.getDefaultSharedPreferences(context);
        utils = new Config();
        // the update paths compare the server's version with this one: a fresh install starts at 0
        if (!sp.contains("CurrentConfigVersion")) {
            sp.edit().putString("CurrentConfigVersion", "0").commit();
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Config getUtils() {
        return utils;
    }

    public static SharedPreferences getSharedPreferences() {
        return sp;
    }

    public static SharedPreferences getDefSharedPreferences() {
        return defsp;
    }
}
