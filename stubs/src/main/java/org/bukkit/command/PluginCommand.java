package org.bukkit.command;

/** Stand-in for Paper's PluginCommand: a command of plugin.yml, run by its executor. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Paper, there is no permission check and no usage message when the executor
        // returns false.
        return executor.onCommand(sender, this, label, args);
    }
}
