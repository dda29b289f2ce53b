// Stand-in for the sing-box binding (libbox), which can't be had here: a batch of the core's log entries.
package io.nekohasekai.libbox;

public interface LogIterator {
    boolean hasNext();

    LogEntry next();
}
