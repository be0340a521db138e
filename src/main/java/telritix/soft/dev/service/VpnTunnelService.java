/*
 * Returns a LocalBinder for every bind, so a component bound in the same process gets this service
 * instance directly through getService.
 */
package telritix.soft.dev.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

// The VpnService that HomeFragment binds to. The device's VPN interface into the tunnel is not built here.
public class VpnTunnelService extends VpnService {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public VpnTunnelService getService() {
            return VpnTunnelService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
