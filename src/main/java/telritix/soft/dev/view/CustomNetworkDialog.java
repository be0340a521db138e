/*
 * Builds a non-cancelable dialog with two fields prefilled from the "telritix" preferences. OK
 * saves both texts exactly as typed and sets custom_payload_key, which makes PayloadRoute use
 * them. Cancel leaves the stored values alone and turns the home screen's switch off. The caller
 * still has to show the built dialog.
 */
package telritix.soft.dev.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import telritix.soft.dev.ApplicationBase;
import telritix.soft.dev.fragment.HomeFragment;

// a custom payload and proxy (host:port) that Connect uses instead of the network's
public class CustomNetworkDialog extends AlertDialog.Builder {

    public CustomNetworkDialog(Context context) {
        super(context);
        final SharedPreferences sp = ApplicationBase.getSharedPreferences();
        final EditText payload = new EditText(context);
        final EditText proxy = new EditText(context);
        payload.setHint("Payload");
        payload.setText(sp.getString("CustomPayload", ""));
        proxy.setHint("Proxy host:port");
        proxy.setText(sp.getString("CustomProxy", ""));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(payload);
        layout.addView(proxy);
        // With setCancelable(false), Back cannot close the dialog, so one of the two button
        // actions always runs.
        setTitle("Custom Payload").setView(layout).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> sp.edit().putString("CustomPayload", payload.getText().toString())
                        .putString("CustomProxy", proxy.getText().toString()).putBoolean("custom_payload_key", true).commit())
                // turns the switch off as a user does, so that HomeFragment gives the network back
                .setNegativeButton("Cancel", (dialog, which) -> HomeFragment.switchButton.toggle(false));
    }
}
