// Stand-in for the sing-box binding (libbox), which can't be had here: what the tun inbound of the config asks of
// the TUN (its addresses with their prefixes, the MTU, whether all traffic is routed into it).
package io.nekohasekai.libbox;

import java.util.List;

public final class TunOptions {
    private final List<String> addresses;
    private final int mtu;
    private final boolean autoRoute;

    TunOptions(List<String> addresses, int mtu, boolean autoRoute) {
        this.addresses = addresses;
        this.mtu = mtu;
        this.autoRoute = autoRoute;
    }

    /** Each address as "address/prefix". */
    public List<String> getAddresses() {
        return addresses;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }
}
