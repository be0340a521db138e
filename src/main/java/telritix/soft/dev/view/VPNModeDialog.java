/*
 * Lets the user pick the tunnel route from the radio buttons of the vpn_mode layout, preselecting
 * the stored VPNMod, or mode_1 if none is stored. Each change is saved at once and HomeFragment is
 * refreshed, so OK only closes the dialog, and the choice stays even if the dialog is dismissed.
 */
package telritix.soft.dev.view;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.RadioGroup;

import telritix.soft.dev.ApplicationBase;
import telritix.soft.dev.R;
import telritix.soft.dev.fragment.HomeFragment;

public class VPNModeDialog extends AlertDialog.Builder {

    public VPNModeDialog(Context context) {
        super(context);
        RadioGroup modes = (RadioGroup) LayoutInflater.from(context).inflate(R.layout.vpn_mode, null);
        // VPNMod holds the view id of the checked radio button, which OreoService compares with
        // R.id.mode_1 to R.id.mode_3.
        modes.check(ApplicationBase.getSharedPreferences().getInt("VPNMod", R.id.mode_1));
        modes.setOnCheckedChangeListener((group, checkedId) -> {
            ApplicationBase.getSharedPreferences().edit().putInt("VPNMod", checkedId).commit();
            HomeFragment.vpnmode_refresh();
        });
        setTitle("VPN Mode").setView(modes).setPositiveButton("OK", null);
    }
}
