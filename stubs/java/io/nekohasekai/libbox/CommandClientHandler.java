// Stand-in for the sing-box binding (libbox), which can't be had here: the callbacks of a command client.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void writeLogs(LogIterator messageList);
}
