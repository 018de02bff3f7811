/*
 * Lets holders of plugincontrol.admin list, disable, enable and load plugins on a running
 * Bukkit/Paper server, switch one Paper shield-stun setting, and trigger a server reset. Disabling
 * a plugin adds its lowercased name to the disabled-plugins config list, pulls its commands out of
 * the server command map by reflection, and moves its jar into plugins/disabled-by-plugincontrol
 * so it is not loaded at the next start. Enabling reverses these steps: it moves the jar back,
 * loads it when needed, and re-registers the stored commands. On startup, onEnable prepares the
 * config and folder, then schedules applyDisabledPlugins, which disables every listed plugin that
 * is still enabled.
 */
package com.example.plugincontrol;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as executor and tab completer for the plugincontrol, stuns and serverreset
 * commands and routes each call by the command's registered name.
 */
public final class PluginControlPlugin extends JavaPlugin implements TabExecutor {
    /**
     * Config key whose string list holds names of plugins to keep disabled. Entries are stored
     * lowercased and sorted.
     */
    private static final String DISABLED_PLUGINS_PATH = "disabled-plugins";
    private static final String SERVER_RESET_COMMAND_PATH = "server-reset.command";
    /**
     * Nested key written into paper-global.yml; the stun value is read only from this path.
     */
    private static final String PAPER_STUN_PATH = "unsupported-settings.skip-vanilla-damage-tick-when-shield-blocked";
    /**
     * Top-level form of the same key; it is deleted whenever the nested key is written, so only
     * one copy remains in the file.
     */
    private static final String LEGACY_PAPER_STUN_PATH = "skip-vanilla-damage-tick-when-shield-blocked";
    /**
     * Subfolder created inside the plugins folder; jars moved here are outside the folder the
     * server scans for plugins.
     */
    private static final String DISABLED_JARS_FOLDER = "disabled-by-plugincontrol";

    /**
     * Lowercased plugin name mapped to the Command objects taken out of the command map when that
     * plugin was disabled. The map is kept only in memory; restorePluginCommands removes an entry
     * when it re-registers it.
     */
    private final Map<String, List<Command>> hiddenPluginCommands = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists. The addDefault, copyDefaults and
        // saveConfig calls then add any missing keys to the file.
        saveDefaultConfig();
        getConfig().addDefault(DISABLED_PLUGINS_PATH, Collections.emptyList());
        getConfig().addDefault(SERVER_RESET_COMMAND_PATH, "restart");
        getConfig().options().copyDefaults(true);
        saveConfig();
        // Runs before anything reads the list, so an entry naming this plugin is never applied.
        removeSelfFromDisabledList();
        // The folder is created up front; the move code also creates it when it is missing.
        createDisabledPluginFolder();

        registerCommand("plugincontrol");
        registerCommand("stuns");
        registerCommand("serverreset");
        // Deferred to the scheduler so the list is applied to plugins that enable after this one,
        // not only to those already enabled.
        Bukkit.getScheduler().runTask(this, this::applyDisabledPlugins);
        getLogger().info("PluginControl enabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check covers all three commands before any routing happens.
        if (!sender.hasPermission("plugincontrol.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use PluginControl.");
            return true;
        }

        // Routing uses the registered command name rather than the typed label, so aliases reach
        // the same branch.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if (commandName.equals("stuns")) {
            return handleStuns(sender, args);
        }
        if (commandName.equals("serverreset")) {
            return handleServerReset(sender, args);
        }

        // A bare /plugincontrol behaves like "list".
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            sendPluginList(sender);
            sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol <enable|disable|status|load> <plugin>");
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("status")) {
            if (args.length != 2) {
                sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol status <plugin>");
                return true;
            }
            sendPluginStatus(sender, args[1]);
            return true;
        }

        // "off" is accepted as a synonym. With no plugin name the sender gets the list of
        // candidates instead of an error.
        if (action.equals("disable") || action.equals("off")) {
            if (args.length == 1) {
                sendEnabledPluginChoices(sender);
                sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol disable <plugin>");
                return true;
            }
            if (args.length != 2) {
                sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol disable <plugin>");
                return true;
            }
            return disableControlledPlugin(sender, args[1]);
        }

        // "on" is accepted as a synonym. With no plugin name the candidates come from the disabled
        // list, the inactive plugins and the stored jars.
        if (action.equals("enable") || action.equals("on")) {
            if (args.length == 1) {
                sendDisabledPluginChoices(sender);
                sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol enable <plugin>");
                return true;
            }
            if (args.length != 2) {
                sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol enable <plugin>");
                return true;
            }
            return enableControlledPlugin(sender, args[1]);
        }

        // Takes a jar file name, not a plugin name; loadControlledPlugin checks it.
        if (action.equals("load")) {
            if (args.length != 2) {
                sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol load <jar-file>");
                return true;
            }
            return loadControlledPlugin(sender, args[1]);
        }

        // Unknown actions still return true, so Bukkit does not also print the plugin.yml usage
        // text.
        sender.sendMessage(ChatColor.YELLOW + "Use /plugincontrol <list|status|enable|disable|load>");
        return true;
    }

    /**
     * getCommand returns null for a name not declared in plugin.yml; that command is then left
     * without an executor.
     */
    private void registerCommand(String name) {
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no suggestions rather than the server's default
        // player-name completion.
        if (!sender.hasPermission("plugincontrol.admin")) return Collections.emptyList();
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if (commandName.equals("stuns")) {
            // Offers the words listed here as first-argument completions. The "on" and "off"
            // synonyms work but are not offered.
            if (args.length == 1) return matching(args[0], Arrays.asList("enable", "disable", "status"));
            return Collections.emptyList();
        }
        if (commandName.equals("serverreset")) return Collections.emptyList();
        // Second-argument suggestions are chosen by action. The synonyms "on" and "off" get none,
        // because only the full words are matched.
        if (args.length == 1) return matching(args[0], Arrays.asList("list", "status", "enable", "disable", "load"));
        if (args.length == 2 && args[0].equalsIgnoreCase("status")) return matching(args[1], pluginAndDisabledJarNames());
        if (args.length == 2 && args[0].equalsIgnoreCase("enable")) return matching(args[1], disabledPluginChoiceNames());
        if (args.length == 2 && args[0].equalsIgnoreCase("disable")) return matching(args[1], enabledPluginChoiceNames());
        if (args.length == 2 && args[0].equalsIgnoreCase("load")) return matching(args[1], pluginJarNames());
        return Collections.emptyList();
    }

    private boolean handleStuns(CommandSender sender, String[] args) {
        // Any argument count other than one prints the value saved in the file, which takes effect
        // only after a restart.
        if (args.length != 1) {
            sender.sendMessage(ChatColor.YELLOW + "Stuns are currently set to "
                    + (isPaperStunEnabled() ? "enable on restart" : "disable on restart") + ".");
            sender.sendMessage(ChatColor.YELLOW + "Use /stuns <enable|disable|status>");
            return true;
        }

        // Reads the file on each call, so this reports the saved value, not the one the running
        // server loaded.
        if (args[0].equalsIgnoreCase("status")) {
            sender.sendMessage(ChatColor.YELLOW + "Stuns are "
                    + (isPaperStunEnabled() ? ChatColor.GREEN + "on" : ChatColor.RED + "off")
                    + ChatColor.YELLOW + " in Paper config.");
            return true;
        }

        if (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("on")) {
            // On a failed save, setPaperStunEnabled has already told the sender, so no success
            // message is sent.
            if (!setPaperStunEnabled(sender, true)) return true;
            sender.sendMessage(ChatColor.GREEN + "Stuns will enable after the server restarts.");
            return true;
        }

        if (args[0].equalsIgnoreCase("disable") || args[0].equalsIgnoreCase("off")) {
            if (!setPaperStunEnabled(sender, false)) return true;
            sender.sendMessage(ChatColor.GREEN + "Stuns will disable after the server restarts.");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "Use /stuns <enable|disable|status>");
        return true;
    }

    /**
     * Any argument is rejected, so a reset cannot be started by mistake with extra words.
     */
    private boolean handleServerReset(CommandSender sender, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(ChatColor.YELLOW + "Use /serverreset");
            return true;
        }

        // Player data, worlds and this plugin's config are saved before the configured command
        // runs, so a restart or stop loses little.
        Bukkit.broadcastMessage(ChatColor.RED + "Server reset requested by " + sender.getName() + ".");
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.saveData();
        }
        for (World world : Bukkit.getWorlds()) {
            world.save();
        }
        saveConfig();

        // The command is read from config without a leading slash and is run as the console.
        String command = getConfig().getString(SERVER_RESET_COMMAND_PATH, "restart");
        // Falls back to a plain shutdown when the command is blank or dispatchCommand returns
        // false because no command matched.
        if (command == null || command.trim().isEmpty() || !Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
            Bukkit.shutdown();
        }
        return true;
    }

    private boolean isPaperStunEnabled() {
        // A missing file loads as an empty configuration, so the result is false until the key is
        // written.
        FileConfiguration config = YamlConfiguration.loadConfiguration(paperGlobalConfigFile());
        return config.getBoolean(PAPER_STUN_PATH, false);
    }

    private boolean setPaperStunEnabled(CommandSender sender, boolean enabled) {
        File file = paperGlobalConfigFile();
        File parent = file.getParentFile();
        // The config directory is created when missing so that the save below can write the file.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // Loading the current file first keeps the other Paper settings. Only the two stun keys
        // change.
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(PAPER_STUN_PATH, enabled);
        // Setting a key to null removes it from the YAML tree.
        config.set(LEGACY_PAPER_STUN_PATH, null);
        try {
            config.save(file);
            return true;
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "Could not save Paper config: " + file.getPath());
            getLogger().warning("Could not save Paper config " + file.getPath() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Relative to the server's working directory: config/paper-global.yml.
     */
    private File paperGlobalConfigFile() {
        return new File("config", "paper-global.yml");
    }

    private void sendPluginList(CommandSender sender) {
        // Read once before the loop. Names are compared in lowercase form.
        Set<String> disabled = disabledPluginNames();
        sender.sendMessage(ChatColor.GREEN + "Plugins:");
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String status = plugin.isEnabled() ? ChatColor.GREEN + "active" : ChatColor.RED + "inactive";
            String tag = disabled.contains(normalizePluginName(plugin.getName()))
                    ? ChatColor.GRAY + " disabled on startup" : "";
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + plugin.getName()
                    + ChatColor.GRAY + " [" + status + ChatColor.GRAY + "]" + tag);
        }
        // Jars stored in the disabled folder are also listed. A name is shown only when no loaded
        // plugin has it (case-insensitive), so each plugin appears once.
        for (String jarName : disabledJarPluginNames()) {
            if (findPlugin(jarName) == null) {
                sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + jarName
                        + ChatColor.GRAY + " [" + ChatColor.RED + "inactive" + ChatColor.GRAY + "] not loaded");
            }
        }
    }

    private void sendEnabledPluginChoices(CommandSender sender) {
        List<String> choices = enabledPluginChoiceNames();
        sender.sendMessage(ChatColor.GREEN + "Enabled plugins you can disable:");
        if (choices.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "- none");
            return;
        }
        for (String choice : choices) {
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + choice);
        }
    }

    private void sendDisabledPluginChoices(CommandSender sender) {
        List<String> choices = disabledPluginChoiceNames();
        sender.sendMessage(ChatColor.GREEN + "Disabled plugins you can enable:");
        if (choices.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "- none");
            return;
        }
        for (String choice : choices) {
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + choice);
        }
    }

    private void sendPluginStatus(CommandSender sender, String requestedName) {
        Plugin plugin = findPlugin(requestedName);
        // The startup flag comes from the requested text lowercased, so it holds whether or not
        // the plugin is loaded.
        boolean disabledOnStartup = disabledPluginNames().contains(normalizePluginName(requestedName));
        if (plugin == null) {
            // For a plugin that is not loaded, checks whether a stored jar matches by its
            // plugin.yml name or file base name.
            File disabledJar = findDisabledPluginJar(requestedName);
            sender.sendMessage(ChatColor.YELLOW + requestedName + " is not loaded"
                    + (disabledOnStartup ? " and is disabled on startup" : "")
                    + (disabledJar == null ? "." : " with its jar stored outside the plugins folder."));
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + plugin.getName() + ": "
                + (plugin.isEnabled() ? ChatColor.GREEN + "active" : ChatColor.RED + "inactive")
                + ChatColor.YELLOW + (disabledOnStartup ? " (disabled on startup)" : ""));
    }

    /**
     * Records the plugin as disabled, then takes it down at once when it is running. A name that
     * matches no loaded plugin is still recorded, so a plugin that is not loaded can be kept off.
     */
    private boolean disableControlledPlugin(CommandSender sender, String requestedName) {
        Plugin plugin = findPlugin(requestedName);
        // The protection check also runs by name alone, because plugin is null when nothing is
        // loaded under requestedName.
        if (isProtectedPlugin(plugin, requestedName)) {
            sender.sendMessage(ChatColor.RED + "PluginControl cannot disable itself.");
            return true;
        }

        Set<String> disabled = disabledPluginNames();
        // Uses the loaded plugin's real name when there is one; for example, "worldedit" typed
        // against a plugin named "WorldEdit" is saved as "worldedit".
        String savedName = normalizePluginName(plugin == null ? requestedName : plugin.getName());
        disabled.add(savedName);
        saveDisabledPluginNames(disabled);

        // Commands are hidden while the plugin is still registered, then the plugin is disabled,
        // and only then is its jar moved.
        if (plugin != null && plugin.isEnabled()) {
            try {
                hidePluginCommands(plugin);
                Bukkit.getPluginManager().disablePlugin(plugin);
                boolean jarMoved = movePluginJarToDisabledFolder(sender, plugin);
                sender.sendMessage(ChatColor.GREEN + "Disabled " + plugin.getName() + " and saved it as inactive.");
                if (jarMoved) {
                    sender.sendMessage(ChatColor.GREEN + plugin.getName()
                            + " will not load after restart, so it will not use server RAM.");
                }
            } catch (RuntimeException e) {
                disabled.remove(savedName);
                saveDisabledPluginNames(disabled);
                sender.sendMessage(ChatColor.RED + "Could not disable " + plugin.getName() + ": " + e.getMessage());
                getLogger().warning("Could not disable " + plugin.getName() + ": " + e.getMessage());
            }
        } else {
            // Reached when the plugin is not loaded or is already disabled; only the saved list
            // changed.
            sender.sendMessage(ChatColor.GREEN + requestedName + " will stay disabled on startup.");
        }
        return true;
    }

    private boolean enableControlledPlugin(CommandSender sender, String requestedName) {
        Set<String> disabled = disabledPluginNames();
        Plugin plugin = findPlugin(requestedName);
        String savedName = normalizePluginName(plugin == null ? requestedName : plugin.getName());
        // Removes the name first, so even when nothing can be loaded the plugin is no longer kept
        // off on startup.
        disabled.remove(savedName);
        saveDisabledPluginNames(disabled);

        // Runs for loaded plugins too, because a plugin disabled at runtime has its jar sitting in
        // the disabled folder.
        File jarFile = restoreDisabledPluginJar(sender, requestedName);
        if (plugin == null) {
            if (jarFile == null) {
                sender.sendMessage(ChatColor.YELLOW + requestedName + " was removed from the disabled list, but it is not loaded.");
                return true;
            }
            try {
                // PluginManager.loadPlugin reads the jar's plugin.yml and registers the plugin
                // without enabling it. Invalid jars throw and are reported below.
                plugin = Bukkit.getPluginManager().loadPlugin(jarFile);
            } catch (Exception e) {
                sender.sendMessage(ChatColor.RED + "Moved the jar back, but could not load " + requestedName + ": " + e.getMessage());
                getLogger().warning("Could not load restored plugin " + requestedName + ": " + e.getMessage());
                return true;
            }
            if (plugin == null) {
                sender.sendMessage(ChatColor.RED + "Moved the jar back, but Paper could not load " + requestedName + ".");
                return true;
            }
            // onLoad is called here to follow the load-then-enable order the server uses at
            // startup.
            plugin.onLoad();
            // The plugin.yml name can differ from the text that was typed. For example,
            // "worldedit-7" matching file worldedit-7.jar loads as "WorldEdit", so the real name
            // is also removed.
            disabled.remove(normalizePluginName(plugin.getName()));
            saveDisabledPluginNames(disabled);
        }

        // Checked after loading because only now is the real plugin name known.
        if (isProtectedPlugin(plugin, plugin.getName())) {
            sender.sendMessage(ChatColor.RED + "PluginControl is always active.");
            return true;
        }

        if (!plugin.isEnabled()) {
            Bukkit.getPluginManager().enablePlugin(plugin);
        }
        // Runs after enablePlugin, so the commands come back with the plugin already running.
        restorePluginCommands(plugin);
        sender.sendMessage(ChatColor.GREEN + "Enabled " + plugin.getName() + " and saved it as active.");
        return true;
    }

    private boolean loadControlledPlugin(CommandSender sender, String requestedJar) {
        // Only names ending in .jar (any case) are accepted.
        if (!requestedJar.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            sender.sendMessage(ChatColor.RED + "Use a jar filename from the plugins folder.");
            return true;
        }

        try {
            // Canonical paths resolve ".." and symbolic links. The prefix test with a trailing
            // separator accepts only files under the plugins folder, at any depth. For example,
            // "../other.jar" resolves outside it and is refused.
            File pluginsFolder = new File("plugins").getCanonicalFile();
            File jarFile = new File(pluginsFolder, requestedJar).getCanonicalFile();
            if (!jarFile.getPath().startsWith(pluginsFolder.getPath() + File.separator) || !jarFile.isFile()) {
                sender.sendMessage(ChatColor.RED + "That jar was not found in the plugins folder.");
                return true;
            }

            // Loads by file, so the plugin name comes from the jar's plugin.yml rather than from
            // the typed file name.
            Plugin plugin = Bukkit.getPluginManager().loadPlugin(jarFile);
            if (plugin == null) {
                sender.sendMessage(ChatColor.RED + "Could not load that plugin.");
                return true;
            }
            plugin.onLoad();

            // The plugin.yml name is removed from the disabled list so that the next start does
            // not disable the plugin again.
            Set<String> disabled = disabledPluginNames();
            disabled.remove(normalizePluginName(plugin.getName()));
            saveDisabledPluginNames(disabled);
            Bukkit.getPluginManager().enablePlugin(plugin);
            restorePluginCommands(plugin);
            sender.sendMessage(ChatColor.GREEN + "Loaded and enabled " + plugin.getName() + ".");
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Could not load plugin: " + e.getMessage());
            getLogger().warning("Could not load plugin " + requestedJar + ": " + e.getMessage());
        }
        return true;
    }

    /**
     * Runs once from the scheduled task. Every listed plugin that is still enabled is handled the
     * way disableControlledPlugin handles it, with messages sent to the console.
     */
    private void applyDisabledPlugins() {
        Set<String> disabled = disabledPluginNames();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Skips this plugin even if a matching name is somehow still in the list.
            if (isProtectedPlugin(plugin, plugin.getName())) continue;
            if (disabled.contains(normalizePluginName(plugin.getName())) && plugin.isEnabled()) {
                // Each plugin has its own try block, so one failure does not stop the rest of the
                // list.
                try {
                    hidePluginCommands(plugin);
                    Bukkit.getPluginManager().disablePlugin(plugin);
                    movePluginJarToDisabledFolder(Bukkit.getConsoleSender(), plugin);
                } catch (RuntimeException e) {
                    getLogger().warning("Could not disable " + plugin.getName() + " on startup: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Removes every PluginCommand owned by the plugin from the live knownCommands map and keeps
     * the objects for restorePluginCommands. Returns early without changes if either reflective
     * lookup fails.
     */
    private void hidePluginCommands(Plugin plugin) {
        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            getLogger().warning("Could not access command map to hide commands for " + plugin.getName() + ".");
            return;
        }
        Map<String, Command> commands = knownCommands(commandMap);
        if (commands == null) {
            getLogger().warning("Could not access command map to hide commands for " + plugin.getName() + ".");
            return;
        }

        // An identity set because one Command object sits under several keys, such as its name,
        // its aliases and "plugin:name". The set stores each object once, while removedNames keeps
        // every key.
        Set<Command> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> removedNames = new ArrayList<>();
        for (Map.Entry<String, Command> entry : new ArrayList<>(commands.entrySet())) {
            Command command = entry.getValue();
            // Only PluginCommand instances owned by this plugin match. Commands the plugin
            // registered through other Command types stay.
            if (command instanceof PluginCommand && ((PluginCommand) command).getPlugin().equals(plugin)) {
                removed.add(command);
                removedNames.add(entry.getKey());
            }
        }
        // Nothing is stored for a plugin without commands, so a later restore finds no entry and
        // does nothing.
        if (removed.isEmpty()) return;

        // Replaces any earlier entry for the same plugin name.
        hiddenPluginCommands.put(normalizePluginName(plugin.getName()), new ArrayList<>(removed));
        for (Command command : removed) {
            try {
                // unregister clears the command's link to the map. Lookup keys are dropped
                // separately by the loop below, and a failure here skips only that one command.
                command.unregister(commandMap);
            } catch (RuntimeException e) {
                getLogger().warning("Could not unregister command " + command.getName()
                        + " for " + plugin.getName() + ": " + e.getMessage());
            }
        }
        for (String name : removedNames) {
            commands.remove(name);
        }
        // Called once after all removals, so clients receive an updated command list.
        refreshPlayerCommands();
    }

    private void restorePluginCommands(Plugin plugin) {
        // The entry is taken out of the map before the command map is fetched, so the stored
        // commands are not kept when that fetch fails.
        List<Command> removed = hiddenPluginCommands.remove(normalizePluginName(plugin.getName()));
        if (removed == null || removed.isEmpty()) return;

        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            getLogger().warning("Could not access command map to restore commands for " + plugin.getName() + ".");
            return;
        }
        for (Command command : removed) {
            // register adds the command under its name and aliases plus a "prefix:name" key, using
            // the plugin's lowercased name as the prefix.
            commandMap.register(plugin.getName().toLowerCase(Locale.ROOT), command);
        }
        refreshPlayerCommands();
    }

    /**
     * Finds the server's CommandMap by reflection. First a static Bukkit.getCommandMap is tried,
     * then a getCommandMap method on the server object. Returns null when neither yields a
     * CommandMap.
     */
    private CommandMap commandMap() {
        try {
            // getMethod throws NoSuchMethodException when the API lacks this method, and that case
            // falls through to the second attempt.
            Object value = Bukkit.class.getMethod("getCommandMap").invoke(null);
            if (value instanceof CommandMap) return (CommandMap) value;
        } catch (ReflectiveOperationException ignored) {
            // Fall back to the server's getCommandMap below.
        }
        try {
            Object value = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            return value instanceof CommandMap ? (CommandMap) value : null;
        } catch (ReflectiveOperationException e) {
            getLogger().warning("Could not read command map: " + e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Command> knownCommands(CommandMap commandMap) {
        try {
            Field field = findField(commandMap.getClass(), "knownCommands");
            if (field == null) {
                getLogger().warning("Could not find knownCommands field on " + commandMap.getClass().getName() + ".");
                return null;
            }
            // setAccessible is required because the field is not public.
            field.setAccessible(true);
            Object value = field.get(commandMap);
            return value instanceof Map ? (Map<String, Command>) value : null;
        } catch (ReflectiveOperationException e) {
            getLogger().warning("Could not read knownCommands: " + e.getMessage());
            return null;
        }
    }

    /**
     * getDeclaredField sees only fields declared on one class, so the search climbs superclasses
     * until getSuperclass returns null.
     */
    private Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * updateCommands, when a player class has it, resends the command tree so removed or restored
     * commands show up in client completion. The first reflective failure ends the loop, and the
     * remaining players are not refreshed.
     */
    private void refreshPlayerCommands() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                player.getClass().getMethod("updateCommands").invoke(player);
            } catch (ReflectiveOperationException ignored) {
                return;
            }
        }
    }

    /**
     * Case-insensitive exact match on the plugin name; the first match in the plugin manager's
     * order wins.
     */
    private Plugin findPlugin(String requestedName) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getName().equalsIgnoreCase(requestedName)) return plugin;
        }
        return null;
    }

    /**
     * Rebuilt from config on every call, with blank entries skipped and names lowercased, so
     * entries differing only in case collapse into one. Callers edit the returned set and pass it
     * to saveDisabledPluginNames.
     */
    private Set<String> disabledPluginNames() {
        Set<String> disabled = new HashSet<>();
        for (String name : getConfig().getStringList(DISABLED_PLUGINS_PATH)) {
            if (name != null && !name.trim().isEmpty()) {
                disabled.add(normalizePluginName(name));
            }
        }
        return disabled;
    }

    /**
     * Sorting case-insensitively keeps the YAML list in a stable order. Each call writes
     * config.yml to disk.
     */
    private void saveDisabledPluginNames(Set<String> disabled) {
        List<String> values = new ArrayList<>(disabled);
        values.sort(String::compareToIgnoreCase);
        getConfig().set(DISABLED_PLUGINS_PATH, values);
        saveConfig();
    }

    private void removeSelfFromDisabledList() {
        Set<String> disabled = disabledPluginNames();
        // Uses the looser name test, so entries such as "Plugin-Control" are removed as well.
        boolean changed = disabled.removeIf(this::isProtectedPluginName);
        if (changed) saveDisabledPluginNames(disabled);
    }

    private void createDisabledPluginFolder() {
        try {
            File folder = disabledPluginJarFolder();
            if (!folder.exists() && !folder.mkdirs()) {
                getLogger().warning("Could not create " + folder.getPath() + ".");
            }
        } catch (IOException e) {
            getLogger().warning("Could not create disabled plugin folder: " + e.getMessage());
        }
    }

    /**
     * A plugin counts as protected when it is this plugin or when the given name reduces to
     * "plugincontrol".
     */
    private boolean isProtectedPlugin(Plugin plugin, String requestedName) {
        return (plugin != null && plugin.equals(this)) || isProtectedPluginName(requestedName);
    }

    /**
     * Lowercases and strips hyphens, underscores and spaces before comparing. For example,
     * "Plugin_Control" becomes "plugincontrol" and is protected. A null name is never protected.
     */
    private boolean isProtectedPluginName(String requestedName) {
        if (requestedName == null) return false;
        String normalized = requestedName.toLowerCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "");
        return normalized.equals("plugincontrol");
    }

    private List<String> pluginNames() {
        List<String> names = new ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) names.add(plugin.getName());
        return names;
    }

    /**
     * Loaded plugin names come first, then stored jar names. A lowercase seen-set drops any name
     * already listed.
     */
    private List<String> pluginAndDisabledJarNames() {
        Set<String> normalizedSeen = new HashSet<>();
        List<String> names = new ArrayList<>();
        for (String name : pluginNames()) {
            if (normalizedSeen.add(normalizePluginName(name))) names.add(name);
        }
        for (String name : disabledJarPluginNames()) {
            if (normalizedSeen.add(normalizePluginName(name))) names.add(name);
        }
        return names;
    }

    /**
     * Excludes this plugin, so it never appears among the choices to disable.
     */
    private List<String> enabledPluginChoiceNames() {
        List<String> names = new ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.isEnabled() && !isProtectedPlugin(plugin, plugin.getName())) {
                names.add(plugin.getName());
            }
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    /**
     * Gathers inactive plugins, enabled plugins still on the disabled list, and jars in the
     * disabled folder, without repeats by lowercase name, then sorts the result.
     */
    private List<String> disabledPluginChoiceNames() {
        Set<String> normalizedSeen = new HashSet<>();
        List<String> names = new ArrayList<>();
        Set<String> disabledNames = disabledPluginNames();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if ((!plugin.isEnabled() || disabledNames.contains(normalizePluginName(plugin.getName())))
                    && normalizedSeen.add(normalizePluginName(plugin.getName()))) {
                names.add(plugin.getName());
            }
        }
        for (String name : disabledJarPluginNames()) {
            if (normalizedSeen.add(normalizePluginName(name))) names.add(name);
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    private List<String> pluginJarNames() {
        List<String> names = new ArrayList<>();
        // Scans only the top level of the plugins folder. listFiles returns null when the folder
        // is missing or unreadable, giving an empty list.
        File[] jars = new File("plugins").listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) return names;
        for (File jar : jars) names.add(jar.getName());
        return names;
    }

    /**
     * Returns true only when the jar was moved; every other outcome sends a warning to the sender
     * and returns false.
     */
    private boolean movePluginJarToDisabledFolder(CommandSender sender, Plugin plugin) {
        File sourceJar = pluginJarFile(plugin);
        if (sourceJar == null || !sourceJar.isFile()) {
            sender.sendMessage(ChatColor.YELLOW + "Could not find the jar for " + plugin.getName()
                    + "; it may still load after restart.");
            return false;
        }

        try {
            File pluginsFolder = new File("plugins").getCanonicalFile();
            File canonicalSource = sourceJar.getCanonicalFile();
            // Only jars sitting directly in the plugins folder are moved; a jar in any other
            // directory stays where it is.
            if (!canonicalSource.getParentFile().equals(pluginsFolder)) {
                sender.sendMessage(ChatColor.YELLOW + plugin.getName()
                        + " is not in the plugins folder, so its jar was not moved.");
                return false;
            }

            File disabledFolder = disabledPluginJarFolder();
            if (!disabledFolder.exists()) {
                disabledFolder.mkdirs();
            }

            // REPLACE_EXISTING overwrites a jar of the same file name already stored in the
            // disabled folder.
            File destination = new File(disabledFolder, canonicalSource.getName()).getCanonicalFile();
            Files.move(canonicalSource.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            sender.sendMessage(ChatColor.YELLOW + "Disabled now, but could not move the jar out of plugins: "
                    + e.getMessage());
            getLogger().warning("Could not move jar for " + plugin.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Moves the matching stored jar back into the plugins folder and returns its new location.
     * Returns null when no jar matches or the move fails.
     */
    private File restoreDisabledPluginJar(CommandSender sender, String requestedName) {
        File sourceJar = findDisabledPluginJar(requestedName);
        if (sourceJar == null) return null;

        try {
            File pluginsFolder = new File("plugins").getCanonicalFile();
            if (!pluginsFolder.exists()) {
                pluginsFolder.mkdirs();
            }

            // Keeps the stored file name, replacing any jar of that name already in plugins.
            File destination = new File(pluginsFolder, sourceJar.getName()).getCanonicalFile();
            Files.move(sourceJar.getCanonicalFile().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return destination;
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "Could not move " + sourceJar.getName()
                    + " back into plugins: " + e.getMessage());
            getLogger().warning("Could not restore disabled jar " + sourceJar.getName() + ": " + e.getMessage());
            return null;
        }
    }

    private File pluginJarFile(Plugin plugin) {
        try {
            // The code source of the plugin's main class gives the location of its jar. new
            // File(URI) throws IllegalArgumentException for a URI that is not a file URI.
            URI sourceUri = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
            return new File(sourceUri).getCanonicalFile();
        } catch (IOException | IllegalArgumentException | URISyntaxException | SecurityException e) {
            getLogger().warning("Could not find jar for " + plugin.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Canonical paths let callers compare it directly with other canonical files.
     */
    private File disabledPluginJarFolder() throws IOException {
        File pluginsFolder = new File("plugins").getCanonicalFile();
        return new File(pluginsFolder, DISABLED_JARS_FOLDER).getCanonicalFile();
    }

    /**
     * A jar matches when either its plugin.yml name or its file base name equals the request
     * ignoring case. For example, WorldEdit-7.jar naming "WorldEdit" matches both "worldedit" and
     * "worldedit-7". When several jars match, the first one in listFiles order is returned.
     */
    private File findDisabledPluginJar(String requestedName) {
        try {
            File[] jars = disabledPluginJarFolder().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
            if (jars == null) return null;

            String normalizedRequested = normalizePluginName(requestedName);
            for (File jar : jars) {
                String jarPluginName = pluginNameFromJar(jar);
                // The filter guarantees a four-character ".jar" suffix, which this strips.
                String fileBaseName = jar.getName().substring(0, jar.getName().length() - 4);
                if (normalizePluginName(jarPluginName).equals(normalizedRequested)
                        || normalizePluginName(fileBaseName).equals(normalizedRequested)) {
                    return jar;
                }
            }
        } catch (IOException e) {
            getLogger().warning("Could not read disabled plugin folder: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads a display name from each stored jar with pluginNameFromJar, then sorts the names.
     * Returns an empty list when the folder is missing or unreadable.
     */
    private List<String> disabledJarPluginNames() {
        List<String> names = new ArrayList<>();
        try {
            File[] jars = disabledPluginJarFolder().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
            if (jars == null) return names;
            for (File jar : jars) names.add(pluginNameFromJar(jar));
        } catch (IOException e) {
            getLogger().warning("Could not list disabled plugin jars: " + e.getMessage());
        }
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    /**
     * Returns the name field from the jar's plugin.yml. When there is no plugin.yml, the name is
     * blank or missing, or reading fails, it falls back to the file name without ".jar".
     */
    private String pluginNameFromJar(File jar) {
        try (JarFile jarFile = new JarFile(jar)) {
            JarEntry entry = jarFile.getJarEntry("plugin.yml");
            if (entry == null) return jar.getName().substring(0, jar.getName().length() - 4);

            try (InputStreamReader reader = new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8)) {
                FileConfiguration config = YamlConfiguration.loadConfiguration(reader);
                String name = config.getString("name");
                return name == null || name.trim().isEmpty()
                        ? jar.getName().substring(0, jar.getName().length() - 4)
                        : name;
            }
        } catch (IOException e) {
            getLogger().warning("Could not read plugin.yml from " + jar.getName() + ": " + e.getMessage());
            return jar.getName().substring(0, jar.getName().length() - 4);
        }
    }

    /**
     * Case-insensitive prefix filter that keeps each option's original spelling. An empty start
     * matches every option.
     */
    private List<String> matching(String start, List<String> options) {
        String lower = start.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) matches.add(option);
        }
        return matches;
    }

    /**
     * Only lowercases the name, unlike isProtectedPluginName, which also strips separators.
     * "My-Plugin" and "myplugin" remain different keys here.
     */
    private String normalizePluginName(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

}
