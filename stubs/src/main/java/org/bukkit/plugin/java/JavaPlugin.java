// Stand-in for the Paper API's JavaPlugin: a plug-in loaded from its jar, its config in plugins/<name>/config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File file;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the stand-in PluginManager when it loads the plug-in's jar. */
    public final void init(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** Called by the stand-in PluginManager: runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    /** This plug-in's command of that name, as registered under its plugin.yml name. */
    public PluginCommand getCommand(String command) {
        Command found = Bukkit.getCommandMap().getCommand(name + ":" + command);
        return found instanceof PluginCommand ? (PluginCommand) found : null;
    }

    public FileConfiguration getConfig() {
        // Reads only the file on disk. Bukkit also takes the jar's config.yml as defaults.
        if (config == null) config = YamlConfiguration.loadConfiguration(configFile());
        return config;
    }

    /** Copies config.yml out of the plug-in's jar unless the server already has one. */
    public void saveDefaultConfig() {
        File target = configFile();
        if (target.exists()) return;
        target.getParentFile().mkdirs();
        try (JarFile jar = new JarFile(file)) {
            Files.copy(jar.getInputStream(jar.getEntry("config.yml")), target.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            getLogger().severe("Could not save " + configFile() + ": " + e.getMessage());
        }
    }

    private File configFile() {
        return new File(new File("plugins", name), "config.yml");
    }
}
