/*
 * Test setup shared by the Robolectric tests, built as a chain of static steps. servers starts,
 * once per JVM, a local backend that serves a config file, an SSH server and a CONNECT proxy.
 * serve writes the config the backend returns, and install prepares the app's preferences, VPN
 * permission and VpnTunnelService binding. home runs both and then logs in to reach the home
 * screen. The remaining helpers read the UI and preferences, and until pumps the main looper while
 * background threads answer.
 */
package telritix.soft.dev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backend.UpdateServer;
import telritix.soft.dev.activity.Login;
import telritix.soft.dev.service.OreoService;
import telritix.soft.dev.service.VpnTunnelService;

// Plays the app's host and its world: the backend stand-in, an SSH server (user/pass) and an HTTP proxy on 127.0.0.1.
public class Host {
    /**
     * The temp file that the backend reads on every request and that serve overwrites.
     */
    static File config;
    /**
     * It is non-null once servers has run, which makes it the guard against starting everything
     * twice.
     */
    static String url;
    /**
     * Both ports are read back after the servers bind and are substituted into the config.
     */
    static int sshPort, proxyPort;

    static void servers() throws Exception {
        // The servers and threads are never stopped, so later tests in the same JVM reuse them.
        if (url != null) {
            return;
        }
        config = File.createTempFile("config", ".json");
        config.deleteOnExit();
        // Port 0 lets the backend take a free port, which is read back on the next line.
        HttpServer backend = UpdateServer.start(0, config, new File("src/test/resources/pins.txt"));
        url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // The host key is generated, and the password check accepts only user with pass.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals("pass"));
        sshd.start();
        sshPort = sshd.getPort();
        // Backlog 50, bound to the loopback address only.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        proxyPort = proxy.getLocalPort();
        // The accept loop runs on its own thread and ends only when accept throws; each client
        // gets a thread that runs tunnel.
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    // the HTTP proxy: takes CONNECT host:port, answers 200, then carries the bytes both ways
    private static void tunnel(Socket client) {
        // Try-with-resources on an alias closes the client socket however the tunnel ends.
        try (Socket closed = client) {
            StringBuilder request = new StringBuilder();
            // Bytes are read one at a time up to the blank line that ends the headers, so nothing
            // after them is consumed; end of stream before that returns without a reply.
            for (int c; !request.toString().endsWith("\r\n\r\n"); request.append((char) c)) {
                if ((c = client.getInputStream().read()) < 0) {
                    return;
                }
            }
            // Example: CONNECT localhost:5555 HTTP/1.1 gives localhost and 5555 as the target host
            // and port.
            String[] target = request.toString().split(" ")[1].split(":");
            Socket server = new Socket(target[0], Integer.parseInt(target[1]));
            // The 200 is written only after the upstream socket has opened, so a failed connect
            // ends with no reply.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // Server-to-client runs on a new thread while this thread copies client-to-server, and
            // each pipe closes both sockets when its direction ends, which also ends the other.
            new Thread(() -> pipe(server, client)).start();
            pipe(client, server);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (Socket in = from; Socket out = to) {
            // transferTo copies until the from socket reaches end of stream.
            in.getInputStream().transferTo(out.getOutputStream());
        } catch (IOException e) {
            // one side closed
        }
    }

    // the config that the backend serves from now on
    static void serve(int version, boolean categories) throws Exception {
        // Starting the servers first makes sure url and the ports are set before they are
        // substituted.
        servers();
        // Example: serve(2, false) writes 2 for ${version} and false for ${categories}, and points
        // ${url}, ${ssh} and ${proxy} at the local servers.
        String json = new String(Files.readAllBytes(Paths.get("src/test/resources/config.json")))
                .replace("${version}", "" + version).replace("${categories}", "" + categories).replace("${url}", url)
                .replace("${ssh}", "" + sshPort).replace("${proxy}", "" + proxyPort);
        // The backend reads the file on each request, so the next config fetch sees this content.
        Files.write(config.toPath(), json.getBytes());
    }

    // a fresh install pointed at the backend, as a user does in the settings, whose VPN permission is granted;
    // binding VpnTunnelService gives its binder
    static void install() throws Exception {
        servers();
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted.
        ShadowVpnService.setPrepareResult(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("custom_update_url", url).commit();
        // Robolectric does not bind services by itself, so any bind for this component gets the
        // onBind result of a VpnTunnelService set up here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VpnTunnelService.class),
                Robolectric.setupService(VpnTunnelService.class).onBind(null));
    }

    // runs the main looper until the condition holds: Volley and the service answer from other threads
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 2000 rounds of one idle and a 10 ms sleep, about 20 s; the first
        // round always idles before the condition is checked, so a condition that is always true
        // pumps the looper exactly once.
        for (int i = 0; i < 2000 && (i == 0 || !condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the last round, so one met during the final
        // idle still passes; otherwise the log page text goes into the error.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out; log: " + log());
        }
    }

    static ActivityController<Login> launch() {
        return Robolectric.buildActivity(Login.class).setup();
    }

    // Login with this PIN; returns what it starts
    static Intent login(String pin) {
        Login login = launch().get();
        ((EditText) login.findViewById(R.id.pinInput)).setText(pin);
        login.findViewById(R.id.loginButton).performClick();
        // This is null when the login starts nothing, as with an empty PIN.
        return shadowOf(login).getNextStartedActivity();
    }

    static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // logs in with PIN 1234; the first home applies the served config and reopens itself, and the host destroys it
    static MainActivity home(boolean categories) throws Exception {
        install();
        serve(2, categories);
        // isFinishing is polled through until, because the config arrives from a background
        // thread.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, login("1234")).setup();
        until(first.get()::isFinishing);
        // Nothing else drives this activity's lifecycle, so the host tears it down, and its next
        // started activity becomes the home that is returned.
        first.pause().stop().destroy();
        MainActivity main = open(shadowOf(first.get()).getNextStartedActivity());
        // Starts recorded so far are dropped, so a test that reads the next started service sees
        // only its own.
        shadowOf(main).clearStartedServices();
        return main;
    }

    // Connect, then the host runs the service that it started
    static ServiceController<OreoService> connect(MainActivity main) {
        main.findViewById(R.id.mReconnectButton).performClick();
        Intent start = shadowOf(main).getNextStartedService();
        // The button must have recorded a START intent; the service is then created and given that
        // intent with flags 0 and start id 1.
        assertEquals("START", start.getAction());
        return Robolectric.buildService(OreoService.class, start).create().startCommand(0, 1);
    }

    // the lines of the log page
    static String log() {
        // Page 1 of the static pager is the log ListView, and each adapter item becomes one line.
        Adapter lines = ((ListView) MainActivity.mPager.getChildAt(1)).getAdapter();
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < lines.getCount(); i++) {
            log.append(lines.getItem(i)).append('\n');
        }
        return log.toString();
    }

    /**
     * The app's own preferences, which hold NetName, xUser and xPass, unlike the default ones
     * returned by defsp.
     */
    static SharedPreferences sp() {
        return ApplicationBase.getSharedPreferences();
    }

    static SharedPreferences defsp() {
        return ApplicationBase.getDefSharedPreferences();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String started(Activity activity) {
        // Each call consumes the next recorded start and gives its short class name, such as
        // .MainActivity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    // the TextView below root that shows this text
    static TextView find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is returned, or null when there is none; TextView matches by
        // substring, ignoring case.
        return found.isEmpty() ? null : (TextView) found.get(0);
    }
}
