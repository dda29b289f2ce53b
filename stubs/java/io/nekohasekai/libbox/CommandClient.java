// Stand-in for the sing-box binding (libbox), which can't be had here: the client side of the command
// server (the service reads the core's log through it). It keeps whether it is connected.
package io.nekohasekai.libbox;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private boolean connected;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public synchronized void connect() throws Exception {
        if (connected) return;
        connected = true;
        handler.connected();
    }

    public synchronized void disconnect() throws Exception {
        if (!connected) return;
        connected = false;
        handler.disconnected(null);
    }
}
