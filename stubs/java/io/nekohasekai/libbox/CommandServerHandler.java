// Stand-in for the sing-box binding (libbox), which can't be had here: the service's side of the command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload();

    void postServiceClose();
}
