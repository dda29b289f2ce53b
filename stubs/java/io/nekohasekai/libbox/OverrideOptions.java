// Stand-in for the sing-box binding (libbox), which can't be had here: the start overrides (none are set).
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
