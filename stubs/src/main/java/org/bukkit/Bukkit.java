// Stand-in for the Paper API's Bukkit: static calls on the one running stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static CommandMap getCommandMap() {
        return server.commandMap;
    }

    /** No network here, so no player is ever online. */
    public static Collection<Player> getOnlinePlayers() {
        return Collections.emptyList();
    }

    /** The stand-in server has no worlds to save. */
    public static List<World> getWorlds() {
        return Collections.emptyList();
    }

    public static void broadcastMessage(String message) {
        server.console.sendMessage(message);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.commandMap.dispatch(sender, commandLine);
    }

    public static void shutdown() {
        server.shutdown();
    }
}
