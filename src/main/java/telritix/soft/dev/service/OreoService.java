/*
 * Runs the SSH login on a background thread, started by any intent other than STOP while nothing
 * is running. It tears the session down in onDestroy, which STOP and a failed connect both reach
 * through stopSelf. isRunning marks the service busy from the start command on, while isSSHRunning
 * is set only after a successful login; both are static so other screens can read them. Each state
 * change is logged to LogFragment and announced to the registered listeners through tell.
 */
package telritix.soft.dev.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import telritix.soft.dev.ApplicationBase;
import telritix.soft.dev.R;
import telritix.soft.dev.fragment.LogFragment;
import telritix.soft.dev.model.StatusChangeListener;

// START opens the SSH tunnel to the stored server through the route of sp VPNMod; STOP or the end of the service closes it
public class OreoService extends Service {
    /**
     * Set before the worker thread starts, so a second start command during a connect does
     * nothing.
     */
    public static boolean isRunning = false;
    public static boolean isSSHRunning = false;
    /**
     * Static and unsynchronized: add and remove listeners on the main thread, where tell loops
     * over the list, or that loop can throw ConcurrentModificationException.
     */
    private static final ArrayList<StatusChangeListener> listeners = new ArrayList<>();
    /**
     * Read when the service is constructed. The Application, and so init, already exists by then,
     * because Android creates it before any service.
     */
    private final SharedPreferences sp = ApplicationBase.getSharedPreferences();
    private Session session;

    public static void addOnStatusChangedListener(StatusChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeOnStatusChangedListener(StatusChangeListener listener) {
        listeners.remove(listener);
    }

    // the listeners touch views: they hear of each change on the main thread
    private static void tell(final String status) {
        // isRunning is copied when the status is sent, not when the post runs, so listeners see
        // the flag that went with this status.
        final boolean running = isRunning;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusChangeListener listener : listeners) {
                listener.onStatusChanged(status, running);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a start request.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
        } else if (!isRunning) {
            isRunning = true;
            tell("Connecting...");
            // The SSH login can block for up to 30 seconds, so it runs off the main thread.
            new Thread(this::connect).start();
        }
        return START_NOT_STICKY;
    }

    private void connect() {
        try {
            String host = sp.getString("ServerIP", "");
            // A non-numeric ServerPort throws NumberFormatException, which the catch handles like
            // any connection error.
            int port = Integer.parseInt(sp.getString("ServerPort", "22"));
            String user = sp.getString("xUser", "");
            session = new JSch().getSession(user, host, port);
            session.setPassword(sp.getString("xPass", ""));
            session.setConfig("StrictHostKeyChecking", "no");
            // Only mode_3 lets JSch open its own socket straight to the server; mode_1 and mode_2
            // go through PayloadRoute. A VPNMod that was never stored counts as mode_1.
            if (sp.getInt("VPNMod", R.id.mode_1) != R.id.mode_3) {
                session.setProxy(new PayloadRoute());
            }
            LogFragment.addLog("SSH login to " + host + ":" + port + " as " + user);
            // JSch uses the 30000 ms as its connect timeout and passes it to PayloadRoute.connect
            // as the socket timeout.
            session.connect(30000);
            isSSHRunning = true;
            LogFragment.addLog("Connected");
            tell("Connected");
        } catch (Exception e) {
            LogFragment.addLog("Error: " + e.getMessage());
            // Clearing isRunning before stopSelf makes onDestroy skip its own "Disconnected" log
            // line, since the error is already logged. Listeners still hear "Disconnected" twice,
            // once here and once in onDestroy.
            isRunning = false;
            tell("Disconnected");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // session is null if the service stops before connect reaches getSession.
        if (session != null) {
            session.disconnect();
        }
        if (isRunning) {
            LogFragment.addLog("Disconnected");
        }
        isRunning = false;
        isSSHRunning = false;
        tell("Disconnected");
        super.onDestroy();
    }

    // mode_1 goes through the proxy (the network's or the custom one, else the server at DefSquidPort), mode_2 straight
    // to the server; the payload is sent and the reply read up to its blank line before SSH takes the socket
    private class PayloadRoute implements Proxy {
        /**
         * JSch uses this same connected socket through the stream getters after the payload
         * exchange; it exists only once connect has run.
         */
        private Socket socket;

        @Override
        public void connect(SocketFactory factory, String host, int port, int timeout) throws Exception {
            // custom_payload_key picks the CustomProxy and CustomPayload pair saved by
            // CustomNetworkDialog; otherwise the network's CustomSquid and Payload stored by
            // Config are used.
            boolean custom = sp.getBoolean("custom_payload_key", false);
            String proxy = sp.getString(custom ? "CustomProxy" : "CustomSquid", "");
            // In mode_2 the address becomes the SSH server itself: host h and port 22 give "h:22".
            if (sp.getInt("VPNMod", R.id.mode_1) == R.id.mode_2) {
                proxy = host + ":" + port;
            } else if (proxy.isEmpty()) {
                proxy = host + ":" + sp.getString("DefSquidPort", "8080");
            }
            LogFragment.addLog("Connecting to " + proxy);
            // The last colon splits host from port, so "h:8080" gives host "h" and port 8080. A
            // value with no colon makes substring throw StringIndexOutOfBoundsException.
            int colon = proxy.lastIndexOf(':');
            socket = new Socket();
            socket.connect(new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1))), timeout);
            // [host_port] is replaced before [host] so its text is not split apart. With host h
            // and port 22, "CONNECT [host_port] HTTP/1.1[crlf][crlf]" becomes "CONNECT h:22
            // HTTP/1.1\r\n\r\n".
            String payload = sp.getString(custom ? "CustomPayload" : "Payload", "").replace("[host_port]", host + ":" + port)
                    .replace("[host]", host).replace("[port]", String.valueOf(port)).replace("[crlf]", "\r\n");
            socket.getOutputStream().write(payload.getBytes());
            LogFragment.addLog("Payload sent");
            StringBuilder reply = new StringBuilder();
            InputStream in = socket.getInputStream();
            // Reads one byte at a time so that nothing after the blank line is consumed; those
            // bytes belong to the SSH handshake that JSch reads next from the same stream. Either
            // CRLF or bare LF endings end the reply, and its status line is never checked.
            while (!reply.toString().endsWith("\r\n\r\n") && !reply.toString().endsWith("\n\n")) {
                int c = in.read();
                if (c < 0) {
                    throw new IOException("the connection closed before the reply ended");
                }
                // Each byte is cast to a char, so non-ASCII bytes show up as Latin-1 characters in
                // the log.
                reply.append((char) c);
            }
            LogFragment.addLog("Reply: " + reply.toString().trim());
        }

        @Override
        public InputStream getInputStream() {
            try {
                return socket.getInputStream();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public Socket getSocket() {
            return socket;
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
