// Stand-in for the sing-box binding (libbox), which can't be had here: only the members the app calls.
package io.nekohasekai.libbox;

public final class Libbox {
    public static final int CommandLog = 1;

    private static String basePath;

    private Libbox() {
    }

    public static synchronized void setup(String basePath, String workingPath, String tempPath, boolean isTVOS) {
        Libbox.basePath = basePath;
    }

    public static void redirectStderr(String path) throws Exception {
        new java.io.FileOutputStream(path, true).close();
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }
}
