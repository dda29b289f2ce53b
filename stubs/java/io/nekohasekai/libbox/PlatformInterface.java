// Stand-in for the sing-box binding (libbox), which can't be had here: the platform the service is to the core.
// The core asks it for the TUN when its config has a tun inbound.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    /** Opens the TUN that {@code options} describe and hands over its descriptor. */
    int openTun(TunOptions options) throws Exception;
}
