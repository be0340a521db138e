/*
 * Keeps per-user state as strings in the private "user" preferences file, apart from the
 * "telritix" file that ApplicationBase holds. Each getter and setter pair reads and writes one key
 * with a fixed default. Writes use commit, so the value is on disk when a setter returns, and the
 * calling thread blocks until then.
 */
package telritix.soft.dev.common;

import android.content.Context;
import android.content.SharedPreferences;

import telritix.soft.dev.util.Constraints;
import telritix.soft.dev.util.XxTea;

public class PreferenceUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    private static void set(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getscanuname(Context context) {
        // An empty string when no PIN was saved; Api then requests the bare auth_api URL.
        return get(context, "scanuname", "");
    }

    public static void setscanuname(Context context, String pin) {
        set(context, "scanuname", pin);
    }

    public static String getfirsttimescan(Context context) {
        // Defaults to "yes", so Login keeps showing the form until setfirsttimescan stores "no".
        return get(context, "firsttimescan", "yes");
    }

    public static void setfirsttimescan(Context context, String value) {
        set(context, "firsttimescan", value);
    }

    // the config is kept as the server sends it, encrypted; readers get the JSON
    public static String getAllData(Context context) {
        // setAllData must be given the Base64 ciphertext, not JSON, because this getter always
        // decrypts it with the key from Constraints.
        return XxTea.decryptBase64StringToString(get(context, "AllData", ""), new Constraints().confpass);
    }

    public static void setAllData(Context context, String data) {
        set(context, "AllData", data);
    }

    public static String getNetworkSpinSelectedValue(Context context) {
        // The default is the text "null", not a null reference, so callers always get a string,
        // even before any choice is made.
        return get(context, "NetworkSpinSelectedValue", "null");
    }

    public static void setNetworkSpinSelectedValue(Context context, String name) {
        set(context, "NetworkSpinSelectedValue", name);
    }

    public static String getExpireDate(Context context) {
        return get(context, "ExpireDate", "");
    }

    public static void setExpireDate(Context context, String date) {
        set(context, "ExpireDate", date);
    }
}
