// Stand-in for the sing-box binding (libbox), which can't be had here: what a command client subscribes to.
package io.nekohasekai.libbox;

public final class CommandClientOptions {
    private int command;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }
}
