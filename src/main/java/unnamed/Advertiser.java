/*
 * Registers a DNS-SD service under the given name and port as soon as it is built, and withdraws
 * it on stop. The stopped flag lets stop run at most once. A failed registration also sets
 * stopped, so stop then skips unregistering a listener whose registration never succeeded.
 * Registration failures are only logged.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** Announces a hosted game on the local network as a "_chess._tcp" service. */
public final class Advertiser implements NsdManager.RegistrationListener {
    private final NsdManager nsd;
    private volatile boolean stopped;

    public Advertiser(Context context, String label, int port) {
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(label);
        info.setServiceType("_chess._tcp");
        info.setPort(port);
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, this);
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        nsd.unregisterService(this);
    }

    public void onRegistrationFailed(NsdServiceInfo info, int error) {
        stopped = true;
        Log.write("NSD", "Регистрация NSD не удалась: " + error);
    }

    public void onUnregistrationFailed(NsdServiceInfo info, int error) {}
    public void onServiceRegistered(NsdServiceInfo info) {}
    public void onServiceUnregistered(NsdServiceInfo info) {}
}
