/*
 * Fetches account data for the stored PIN with one Volley GET and stores the expire field of the
 * JSON reply through PreferenceUtils.
 */
package telritix.soft.dev.activity;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import telritix.soft.dev.ApplicationBase;
import telritix.soft.dev.common.PreferenceUtils;

public class Api {

    // asks the account API for the expiry of the PIN's account and keeps it for the home screen
    public static void getDataForAll(final Context context) {
        // The URL is the auth_api setting with the PIN appended: a base ending in "pin=" and PIN
        // 1234 give "...pin=1234". An unset setting leaves only the PIN.
        String link = ApplicationBase.getDefSharedPreferences().getString("auth_api", "") + PreferenceUtils.getscanuname(context);
        // A new request queue is made on every call. Volley runs both callbacks on the main
        // thread, and any error is dropped without a trace.
        Volley.newRequestQueue(context).add(new StringRequest(Request.Method.GET, link, response -> {
            try {
                PreferenceUtils.setExpireDate(context, new JSONObject(response).getString("expire"));
            } catch (Exception e) {
                // an unknown PIN or another answer leaves the stored expiry as it is
            }
        }, error -> {
        }));
    }
}
