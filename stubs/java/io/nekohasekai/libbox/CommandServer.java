// Stand-in for the sing-box binding (libbox), which can't be had here. It keeps what a caller can observe
// (started, the service running, the config handed in) and proxies nothing.
package io.nekohasekai.libbox;

public final class CommandServer {
    private boolean started;
    private boolean serviceRunning;
    private String config;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server not started");
        String trimmed = configContent == null ? "" : configContent.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            throw new Exception("decode config: not a JSON object");
        }
        config = configContent;
        serviceRunning = true;
    }

    public synchronized void closeService() {
        serviceRunning = false;
        config = null;
    }

    public synchronized void close() {
        closeService();
        started = false;
    }
}
