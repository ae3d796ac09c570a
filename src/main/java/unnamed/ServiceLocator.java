/*
 * Two static fields, null until set, with no synchronization.
 */
package unnamed;

/** The running LAN discovery and advertising, if any; connectNetworkGame stops both. */
public final class ServiceLocator {
    public static DiscoveryService discovery;
    public static Advertiser advertiser;
}
