/*
 * Binds each server map to Android's dropdown item layout and shows only its "Name" value, the key
 * that Config.parseServer fills.
 */
package telritix.soft.dev.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

public class SpinnerAdapter extends SimpleAdapter {
    public SpinnerAdapter(Context context, List<HashMap<String, String>> servers) {
        super(context, servers, android.R.layout.simple_spinner_dropdown_item, new String[]{"Name"}, new int[]{android.R.id.text1});
    }
}
