/*
 * Robolectric tests that drive the home screen through a real connection, each starting from
 * Host.home. A test picks a network or mode, presses the reconnect button, and then runs the
 * OreoService that the press started, through Host.connect. Success is read from the vpnstatus
 * text and from the log page lines that Host.log gathers, which the local SSH server and proxy
 * produce. The helper connected ends every connection the same way: it waits for Connected,
 * presses the button again, expects STOP, and destroys the service itself.
 */
package telritix.soft.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import telritix.soft.dev.fragment.HomeFragment;
import telritix.soft.dev.service.OreoService;

// Connect and stop through the SSH tunnel, custom payload, VPN mode, settings
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    // Net C: mode_1, through the proxy at the server's IP and DefSquidPort
    private static MainActivity homeOnNetC() throws Exception {
        // Selecting position 2 only takes effect once the main looper runs the selection callback,
        // so until pumps the looper until NetName in the app preferences reads Net C.
        MainActivity main = Host.home(false);
        ((Spinner) main.findViewById(R.id.networkSpin)).setSelection(2);
        Host.until(() -> "Net C".equals(Host.sp().getString("NetName", "")));
        return main;
    }

    /**
     * After Connected, five seconds of main-looper time let delayed posts run before the same
     * button is pressed again, and that second press must record a STOP intent.
     */
    private static void connected(MainActivity main, ServiceController<OreoService> service) throws Exception {
        Host.until(() -> Host.text(main, R.id.vpnstatus).equals("Connected"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        main.findViewById(R.id.mReconnectButton).performClick();
        assertEquals("STOP", shadowOf(main).getNextStoppedService().getAction());
        // A STOP intent is only recorded by Robolectric and does not end the controller built in
        // Host.connect, so the wait for Disconnected depends on destroying it here.
        service.destroy();
        Host.until(() -> Host.text(main, R.id.vpnstatus).equals("Disconnected"));
    }

    @Test
    public void connectsThroughTheProxyAndStops() throws Exception {
        MainActivity main = homeOnNetC();
        connected(main, Host.connect(main));
        // The proxy answers a CONNECT with HTTP/1.1 200, so this reply in the log shows that the
        // tunnel went through the proxy.
        assertTrue(Host.log().contains("Reply: HTTP/1.1 200"));
    }

    @Test
    public void wrongPasswordEndsDisconnectedWithTheError() throws Exception {
        MainActivity main = homeOnNetC();
        // xPass is the password preference, and Host's SSH server accepts only user with pass, so
        // authentication must fail.
        Host.sp().edit().putString("xPass", "wrong").commit();
        Host.connect(main);
        Host.until(() -> Host.log().contains("Error: Auth fail"));
        assertEquals("Disconnected", Host.text(main, R.id.vpnstatus));
        // The failure must also leave the static isRunning flag down, not only change the status
        // text.
        assertFalse(OreoService.isRunning);
    }

    @Test
    public void emptyUsernameStartsNothing() throws Exception {
        MainActivity main = Host.home(false);
        // With an empty username the button must stop at a toast before any service start is
        // recorded.
        Host.sp().edit().putString("xUser", "").commit();
        main.findViewById(R.id.mReconnectButton).performClick();
        assertEquals("Username Empty!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void customPayloadAndProxyAreUsedUntilSwitchedOff() throws Exception {
        MainActivity main = homeOnNetC();
        // The first toggle opens the custom-settings dialog, whose custom view holds a group with
        // the payload field first and the proxy host:port field second.
        HomeFragment.switchButton.toggle(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("CONNECT [host_port] HTTP/1.1[crlf][crlf]");
        ((EditText) fields.getChildAt(1)).setText("localhost:" + Host.proxyPort);
        // Confirming sets custom_payload_key, and the wait lets the looper run the save before the
        // connection starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> Host.sp().getBoolean("custom_payload_key", false));
        connected(main, Host.connect(main));
        // The log names the custom proxy, the local one on proxyPort, rather than Net C's own
        // address.
        assertTrue(Host.log().contains("Connecting to localhost:" + Host.proxyPort));
        // A second toggle clears the key at once, with no dialog and no wait.
        HomeFragment.switchButton.toggle(false);
        assertFalse(Host.sp().getBoolean("custom_payload_key", true));
    }

    @Test
    public void vpnModeThreeConnectsWithoutPayload() throws Exception {
        MainActivity main = homeOnNetC();
        // Menu item 1 opens the VPN-mode dialog; choosing mode_3 stores that radio id itself as
        // VPNMod and hides the CustomSet row.
        shadowOf(main).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mode_3).performClick();
        assertEquals(R.id.mode_3, Host.sp().getInt("VPNMod", 0));
        assertEquals(View.GONE, main.findViewById(R.id.CustomSet).getVisibility());
        connected(main, Host.connect(main));
        // Mode 3 sends no payload, so no Payload sent line may appear.
        assertFalse(Host.log().contains("Payload sent"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mode_1).performClick();
        // Picking mode_1 in the same, still latest, dialog shows CustomSet again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.CustomSet).getVisibility());
    }

    @Test
    public void settingsEditTheKeysTheAppReads() throws Exception {
        MainActivity main = Host.home(false);
        // Menu item 2 only records an intent for SettingActivity, so the test builds the activity
        // from that intent itself.
        shadowOf(main).clickMenuItem(2);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditTextPreference) settings.findPreference("custom_update_url")).setText("http://localhost:1/");
        // Setting the preference's text writes to the default preferences, the same store where
        // Host.install puts the backend URL.
        assertEquals("http://localhost:1/", Host.defsp().getString("custom_update_url", ""));
        // These two checks pin the defaults: automatic logs off and automatic log clearing on.
        assertFalse(((CheckBoxPreference) settings.findPreference("auto_logs_key")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("auto_clear_logs_key")).isChecked());
    }
}
