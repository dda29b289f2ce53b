// Stand-in for the sing-box binding (libbox), which can't be had here. It keeps what a caller can observe
// (started, the service running, the config handed in, the TUN it asked the platform for) and proxies nothing.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records start, a running service, the last config and the TUN descriptor; startOrReloadService
 * needs start() first and asks the platform for a TUN only when an inbound has type tun.
 */
public final class CommandServer {
    private final PlatformInterface platform;
    private boolean started;
    private boolean serviceRunning;
    private String config;
    private int tunFd = -1;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) throw new Exception("command server not started");
        String trimmed = configContent == null ? "" : configContent.trim();
        // Checks only JSON-object shape, unlike sing-box, which also validates the config's
        // options.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            throw new Exception("decode config: not a JSON object");
        }
        JSONObject tun = tunInbound(new JSONObject(trimmed));
        tunFd = -1;
        if (tun != null) tunFd = platform.openTun(tunOptions(tun));
        config = configContent;
        serviceRunning = true;
    }

    public synchronized void closeService() {
        serviceRunning = false;
        config = null;
        tunFd = -1;
    }

    private static JSONObject tunInbound(JSONObject config) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) return inbound;
        }
        return null;
    }

    private static TunOptions tunOptions(JSONObject tun) {
        List<String> addresses = new ArrayList<>();
        JSONArray list = tun.optJSONArray("address");
        for (int i = 0; list != null && i < list.length(); i++) addresses.add(list.optString(i));
        return new TunOptions(addresses, tun.optInt("mtu", 9000), tun.optBoolean("auto_route"));
    }

    public synchronized void close() {
        closeService();
        started = false;
    }
}
