// Stand-in for a Paper server, the host program: its root is the working directory; it loads plugins/*.jar
// and runs the commands typed on its console (standard input). No world, player or network.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    final CommandMap commandMap = new CommandMap();
    final PluginManager pluginManager = new PluginManager(commandMap);
    final BukkitScheduler scheduler = new BukkitScheduler();
    final CommandSender console;
    private final PrintStream out;
    private boolean running = true;

    public Server(PrintStream out) {
        this.out = out;
        console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println(message.replaceAll("§.", ""));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        commandMap.register("minecraft", new Command("stop") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                shutdown();
                return true;
            }
        });
        Bukkit.server = this;
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.shutdown();
    }

    /** Loads every plugins/*.jar and calls its onLoad, enables them, then runs the first tick. */
    public void start() {
        File folder = new File("plugins");
        folder.mkdirs();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                pluginManager.loadPlugin(jar).onLoad();
            } catch (Exception e) {
                out.println("Could not load " + jar.getName() + ": " + e.getMessage());
            }
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
        scheduler.tick();
    }

    /** Runs one console line; a line ending in Tab prints the completions of what comes before it. */
    public void console(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.endsWith("\t")) {
            out.println(String.join(" ", commandMap.tabComplete(console, command.substring(0, command.length() - 1))));
        } else if (!command.isBlank() && !commandMap.dispatch(console, command)) {
            out.println("Unknown command");
        }
        scheduler.tick();
    }

    /** Stops the server: every plug-in is disabled. */
    void shutdown() {
        if (!running) return;
        running = false;
        out.println("Stopping server");
        // Disables in load order, while Bukkit's plug-in manager disables plug-ins in reverse.
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
    }
}
