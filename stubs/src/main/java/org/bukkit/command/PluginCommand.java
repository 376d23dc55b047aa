// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): a plug-in's command, run through its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        try {
            return executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new RuntimeException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName(), ex);
        }
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** What the completer, or else an executor that completes, offers for the last argument; null when neither is set or the plug-in is disabled. */
    public java.util.List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter from = completer != null ? completer : executor instanceof TabCompleter ? (TabCompleter) executor : null;
        return from == null || !owningPlugin.isEnabled() ? null : from.onTabComplete(sender, this, alias, args);
    }
}
