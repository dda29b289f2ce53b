// Stand-in for the sing-box binding (libbox), which can't be had here: the platform the service is to the core.
package io.nekohasekai.libbox;

public interface PlatformInterface {
}
