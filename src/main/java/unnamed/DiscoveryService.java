/*
 * Starts DNS-SD discovery at construction and resolves each found service, passing its address and
 * port to onFound. Resolve failures and a failed start are only logged, and lost services are not
 * reported.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.function.Consumer;

/** Finds "_chess._tcp" services on the local network and hands each resolved "host:port" to onFound. */
public final class DiscoveryService implements NsdManager.DiscoveryListener {
    private final NsdManager nsd;
    /**
     * Set by stop or by a failed start, so discovery is stopped at most once and never after a
     * start that failed.
     */
    private volatile boolean stopped;
    private final Consumer<String> onFound;

    public DiscoveryService(Context context, Consumer<String> onFound) {
        this.onFound = onFound;
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        nsd.discoverServices("_chess._tcp", NsdManager.PROTOCOL_DNS_SD, this);
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        nsd.stopServiceDiscovery(this);
    }

    public void onServiceFound(NsdServiceInfo service) {
        // Each found service gets its own resolve listener.
        nsd.resolveService(service, new NsdManager.ResolveListener() {
            public void onResolveFailed(NsdServiceInfo info, int error) {
                Log.write("NSD", "NSD не нашёл адрес: " + error);
            }

            public void onServiceResolved(NsdServiceInfo info) {
                // getHostAddress gives the textual IP, so the string is the IP, a colon, then the
                // port.
                onFound.accept(info.getHost().getHostAddress() + ":" + info.getPort());
            }
        });
    }

    public void onStartDiscoveryFailed(String type, int error) {
        stopped = true;
        Log.write("NSD", "Поиск NSD не запустился: " + error);
    }

    public void onStopDiscoveryFailed(String type, int error) {}
    public void onDiscoveryStarted(String type) {}
    public void onDiscoveryStopped(String type) {}
    public void onServiceLost(NsdServiceInfo service) {}
}
