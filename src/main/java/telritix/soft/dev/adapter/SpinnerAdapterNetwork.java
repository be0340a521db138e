/*
 * Binds each network map to Android's dropdown item layout and shows its "COUNTRY" value, which
 * Config.parseNetworkAutoNew fills with the network name.
 */
package telritix.soft.dev.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

public class SpinnerAdapterNetwork extends SimpleAdapter {
    public SpinnerAdapterNetwork(Context context, List<HashMap<String, String>> networks) {
        super(context, networks, android.R.layout.simple_spinner_dropdown_item, new String[]{"COUNTRY"}, new int[]{android.R.id.text1});
    }
}
