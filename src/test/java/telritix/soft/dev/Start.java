/*
 * A single walk-through test that prints each stage instead of asserting. It shows the login
 * screen, the home screen after Host.home, the home again once the account expiry has arrived, a
 * Connect on the third network with its STOP, and then the log page. Host provides the servers and
 * the looper pumping, while show and items read the status texts and the spinner entries.
 */
package telritix.soft.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import telritix.soft.dev.activity.Login;
import telritix.soft.dev.common.PreferenceUtils;
import telritix.soft.dev.service.OreoService;

// The README's start: the app in its host, Robolectric, against the backend stand-in, a local SSH server and a proxy.
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Each entry is rendered through the adapter's getView, so the text printed is what the
     * spinner would display, joined with commas.
     */
    private static String items(Activity activity, int id) {
        Spinner spinner = activity.findViewById(id);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText());
        }
        return items.toString();
    }

    private static void show(Activity main) {
        System.out.println("  status: " + Host.text(main, R.id.vpnstatus) + " | " + Host.text(main, R.id.pin) + " | "
                + Host.text(main, R.id.validity) + " | " + Host.text(main, R.id.versioncode));
        System.out.println("  types: " + items(main, R.id.serverTypeSpin) + "\n  servers: " + items(main, R.id.serverSpin)
                + "\n  networks: " + items(main, R.id.networkSpin));
    }

    @Test
    public void start() throws Exception {
        Login login = Host.launch().get();
        System.out.println("Login shows: " + login.findViewById(R.id.pinInput).getClass().getSimpleName() + " (PIN), "
                + Host.text(login, R.id.loginButton) + "; PIN 1234 given");
        MainActivity main = Host.home(false);
        System.out.println("Home applied the config from " + Host.url + " (" + ShadowToast.getTextOfLatestToast() + ") and reopened:");
        show(main);
        // Five seconds of looper time let delayed work run, and the wait then holds until the
        // expiry has been saved.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Host.until(() -> !PreferenceUtils.getExpireDate(main).isEmpty());
        // The expiry is shown by opening a new MainActivity from the same intent, not by reading
        // the current one again.
        MainActivity home = Host.open(main.getIntent());
        System.out.println("5 s later the account API gave the expiry; home again:");
        show(home);
        // Clearing the recorded starts makes the START that Host.connect reads come from its own
        // click.
        shadowOf(home).clearStartedServices();
        ((Spinner) home.findViewById(R.id.networkSpin)).setSelection(2);
        // One pump of the looper lets the selection callback store NetName.
        Host.until(() -> true);
        System.out.println("Network " + Host.sp().getString("NetName", "") + " chosen; Connect:");
        ServiceController<OreoService> service = Host.connect(home);
        // The wait ends on any status that does not start with Connecting, so a failure ends it
        // too.
        Host.until(() -> !Host.text(home, R.id.vpnstatus).startsWith("Connecting"));
        System.out.println("  status: " + Host.text(home, R.id.vpnstatus) + ", button: " + Host.text(home, R.id.mReconnectButton));
        home.findViewById(R.id.mReconnectButton).performClick();
        // The STOP click only records an intent, so the service controller is destroyed by hand.
        service.destroy();
        Host.until(() -> true);
        System.out.println("STOP; status: " + Host.text(home, R.id.vpnstatus));
        System.out.println("Log page:\n" + Host.log());
    }
}
