/*
 * Robolectric tests of the login screen and of the home screen's buttons and menus, each starting
 * from Host.home or Host.launch. They check what the app shows or starts by reading TextViews,
 * toasts, the latest dialog or popup, and the next activity or service that the shadows recorded.
 * The log test presses Connect, but no test here runs the service it starts.
 */
package telritix.soft.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import telritix.soft.dev.activity.Login;
import telritix.soft.dev.common.PreferenceUtils;
import telritix.soft.dev.fragment.LogFragment;

// Login, home and its buttons
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void loginOpensHome() throws Exception {
        MainActivity main = Host.home(false);
        assertEquals("Disconnected", Host.text(main, R.id.vpnstatus));
        // PIN 1234 is a line in the pins file that the backend reads; the expiry is still blank
        // because the account lookup answers later, as Start waits for.
        assertEquals("Your Pin: 1234", Host.text(main, R.id.pin));
        assertEquals("Expire: ", Host.text(main, R.id.validity));
        assertEquals("V: 1 | Build: 2 | AV: 35", Host.text(main, R.id.versioncode));
        assertEquals("PRIVATE", ((Spinner) main.findViewById(R.id.serverTypeSpin)).getItemAtPosition(2));
    }

    @Test
    public void emptyPinIsRefusedAndAGivenOneIsKept() throws Exception {
        Login login = Host.launch().get();
        // With the PIN field empty the button only shows a toast, so no activity start is
        // recorded.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Please enter your PIN", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // After one accepted login, a fresh Login goes straight to MainActivity, which shows that
        // the PIN is kept.
        Host.login("1234");
        assertEquals(".MainActivity", Host.started(Host.launch().get()));
    }

    @Test
    public void logOutAsksForThePinAgain() throws Exception {
        MainActivity main = Host.home(false);
        main.findViewById(R.id.logout).performClick();
        assertEquals(".activity.Login", Host.started(main));
        // Logging out sets the first-time flag back to yes, and the next Login shows the PIN field
        // again.
        assertEquals("yes", PreferenceUtils.getfirsttimescan(main));
        assertNotNull(Host.launch().get().findViewById(R.id.pinInput));
    }

    @Test
    public void clearStopsTheServiceAndReopensHome() throws Exception {
        MainActivity main = Host.home(false);
        main.findViewById(R.id.clearCash).performClick();
        // Clear sends STOP to the service and then starts MainActivity again.
        assertEquals("STOP", shadowOf(main).getNextStoppedService().getAction());
        assertEquals(".MainActivity", Host.started(main));
    }

    @Test
    public void exitAsksFirstAndCancelCloses() throws Exception {
        MainActivity main = Host.home(false);
        main.findViewById(R.id.exit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(Host.find(dialog.getWindow().getDecorView(), "Do you want to minimize or exit?"));
        // The neutral button is the one that cancels; the wait lets the dismissal run on the
        // looper.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.until(() -> !dialog.isShowing());
    }

    @Test
    public void aboutShowsVersionAndCopyright() throws Exception {
        MainActivity main = Host.home(false);
        main.findViewById(R.id.about).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(Host.find(dialog.getWindow().getDecorView(), "Version 1.0"));
        assertNotNull(Host.find(dialog.getWindow().getDecorView(), "Acme Apps Group"));
        ((android.view.View) Host.find(dialog.getWindow().getDecorView(), "Copyrights").getParent()).performClick();
        // Only the prefix of the toast is checked, so the rest of the line may vary.
        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("Copyrights \u00a9 20"));
    }

    @Test
    public void moreMenuOffersItsFourItems() throws Exception {
        MainActivity main = Host.home(false);
        main.findViewById(R.id.moreMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The popup must hold four items, and its logout item, sent through the popup's listener,
        // must act like the logout button.
        assertEquals(4, menu.size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.logout));
        assertEquals(".activity.Login", Host.started(main));
    }

    @Test
    public void logPageShowsOnConnectCleared() throws Exception {
        MainActivity main = Host.home(false);
        // With auto_logs_key on, Connect must switch the pager to page 1, the log page.
        Host.defsp().edit().putBoolean("auto_logs_key", true).commit();
        // A line added before Connect must be gone afterwards, which shows that the log is cleared
        // on connect.
        LogFragment.addLog("old line");
        main.findViewById(R.id.mReconnectButton).performClick();
        assertEquals(1, MainActivity.mPager.getCurrentItem());
        LogFragment.addLog("new line");
        // A condition that is always true makes until idle the looper exactly once, so the adapter
        // shows the new line.
        Host.until(() -> true);
        ListView log = (ListView) MainActivity.mPager.getChildAt(1);
        assertEquals(1, log.getCount());
        assertEquals("new line", log.getItemAtPosition(0));
    }
}
