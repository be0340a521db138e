/*
 * Robolectric tests that drive MainActivity through the Host helper's home, open, serve and until
 * calls. They check the config update at start and on the update button, the server and network
 * spinners, and the PIN's expiry. Host.until polls a condition, so each assertion runs only after
 * work on other threads, such as network replies, has finished.
 */
package telritix.soft.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import telritix.soft.dev.common.PreferenceUtils;
import telritix.soft.dev.db.DataBaseHelper;

// The config from the backend stand-in, the server and network lists, the account data
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void newerConfigIsAppliedAtStartAnEqualOneOnlyStored() throws Exception {
        MainActivity main = Host.home(false);
        assertEquals("Update Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", Host.sp().getString("CurrentConfigVersion", ""));
        assertEquals("user", Host.sp().getString("xUser", ""));
        assertEquals(Host.url + "auth?pin=", Host.defsp().getString("auth_api", ""));
        // Once applied, the database row holds the encrypted config.
        assertFalse(new DataBaseHelper(main).getData().isEmpty());
        Host.serve(2, true);
        MainActivity again = Host.open(main.getIntent());
        Host.until(() -> PreferenceUtils.getAllData(again).contains("\"Categories\": true"));
        assertFalse(Host.sp().getBoolean("Categorie", true));
        assertFalse(again.isFinishing());
    }

    @Test
    public void updateButtonShowsTheNotesOfANewerConfig() throws Exception {
        MainActivity main = Host.home(false);
        main.findViewById(R.id.update).performClick();
        Host.until(() -> "Already have Updated".equals(ShadowToast.getTextOfLatestToast()));
        Host.serve(3, true);
        // Turns server_show off in the served file so that the new version hides the server list.
        Files.write(Host.config.toPath(), new String(Files.readAllBytes(Host.config.toPath()))
                .replace("\"server_show\": \"true\"", "\"server_show\": \"false\"").getBytes());
        main.findViewById(R.id.update).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NEW UPDATE", shadowOf(dialog).getTitle());
        assertEquals("Servers of two types\nThree networks\n", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> "3".equals(Host.sp().getString("CurrentConfigVersion", "")));
        assertTrue(Host.sp().getBoolean("Categorie", false));
        // Applying the update starts a new activity; it is opened here to check the applied
        // settings.
        MainActivity again = Host.open(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, again.findViewById(R.id.serverSpinCardView).getVisibility());
    }

    @Test
    public void serverTypeFiltersTheServersAndTheChoiceIsStored() throws Exception {
        MainActivity main = Host.home(false);
        Spinner servers = main.findViewById(R.id.serverSpin);
        assertEquals(2, servers.getCount());
        ((Spinner) main.findViewById(R.id.serverTypeSpin)).setSelection(1);
        Host.until(() -> "US 1".equals(Host.sp().getString("ServerName", "")));
        assertEquals(2, servers.getCount());
        servers.setSelection(1);
        Host.until(() -> "US 2".equals(Host.sp().getString("ServerName", "")));
        // Connect picks a server at random only when the chosen one is the first of its type
        for (int i = 0; i < 10; i++) {
            main.findViewById(R.id.mReconnectButton).performClick();
            assertEquals("US 2", Host.sp().getString("ServerName", ""));
        }
    }

    @Test
    public void categoriesListAllServersAndHideTheTypes() throws Exception {
        MainActivity main = Host.home(true);
        assertEquals(4, ((Spinner) main.findViewById(R.id.serverSpin)).getCount());
        assertEquals(View.GONE, main.findViewById(R.id.serverTypeSpinCardView).getVisibility());
    }

    @Test
    public void networksAreSortedAndTheShownOneIsStored() throws Exception {
        MainActivity main = Host.home(false);
        Spinner networks = main.findViewById(R.id.networkSpin);
        assertEquals("Net A", ((Map<?, ?>) networks.getItemAtPosition(0)).get("COUNTRY"));
        assertEquals(R.id.mode_2, Host.sp().getInt("VPNMod", 0));
        networks.setSelection(1);
        Host.until(() -> "Net B".equals(Host.sp().getString("NetName", "")));
        assertEquals("127.0.0.1:" + Host.proxyPort, Host.sp().getString("CustomSquid", ""));
        assertEquals(R.id.mode_1, Host.sp().getInt("VPNMod", 0));
        assertEquals(1, ((Spinner) Host.open(main.getIntent()).findViewById(R.id.networkSpin)).getSelectedItemPosition());
    }

    @Test
    public void homeShowsTheExpiryOfThePin() throws Exception {
        MainActivity main = Host.home(false);
        // Idling the main looper lets Volley deliver the reply to Api before the expiry is polled.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Host.until(() -> !PreferenceUtils.getExpireDate(main).isEmpty());
        // The reopened home screen shows the stored expiry after the text "Expire: ".
        assertEquals("Expire: 2027-12-31", Host.text(Host.open(main.getIntent()), R.id.validity));
    }
}
