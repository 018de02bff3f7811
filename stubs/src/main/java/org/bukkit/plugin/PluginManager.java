// Stand-in for the Paper API's PluginManager: loads plug-in jars by their plugin.yml, enables and disables them.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<Plugin, List<String>> pluginCommands = new LinkedHashMap<>();
    private final CommandMap commandMap;

    public PluginManager(CommandMap commandMap) {
        this.commandMap = commandMap;
    }

    public Plugin[] getPlugins() {
        return pluginCommands.keySet().toArray(new Plugin[0]);
    }

    /** Loads the jar's main class in a class loader of its own; the plug-in is not enabled yet. */
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        FileConfiguration description;
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new IOException(file.getName() + " has no plugin.yml");
            description = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        String main = description.getString("main");
        if (name == null || main == null) throw new IOException(file.getName() + "'s plugin.yml needs a name and a main");

        ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
            // The jar's own classes come first, so that a plug-in's class is the one in its jar.
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(className)) {
                    Class<?> type = findLoadedClass(className);
                    if (type == null && !className.startsWith("org.bukkit.")) {
                        try {
                            type = findClass(className);
                        } catch (ClassNotFoundException notInJar) {
                            // The server's class loader has it.
                        }
                    }
                    return type != null ? type : super.loadClass(className, resolve);
                }
            }
        };
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, file);
        List<String> commands = new ArrayList<>();
        if (description.get("commands") instanceof Map<?, ?> section) {
            section.keySet().forEach(command -> commands.add(String.valueOf(command)));
        }
        pluginCommands.put(plugin, commands);
        return plugin;
    }

    /** Registers the plug-in's plugin.yml commands, then calls its onEnable. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (String command : pluginCommands.get(plugin)) {
            commandMap.register(plugin.getName().toLowerCase(Locale.ROOT), new PluginCommand(command, plugin));
        }
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Calls the plug-in's onDisable; its commands stay registered, as on Paper. */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
