/*
 * Integration tests for PluginControl that build real plugin jars on disk, start the Server class
 * in the working directory, type console lines into it and check the printed text, plugin states,
 * moved jars and saved YAML. compileSample compiles one small plugin class once, and
 * newServerFolder rebuilds plugins/ and config/ from scratch before every test. start() must run
 * before run(), and both reset the shared output buffer, so each run() returns only what that one
 * line printed. A restart is "stop" followed by start(), which creates a new Server that reloads
 * everything from disk.
 */
package com.example.plugincontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test runs the stand-in server in the tests' working directory, with PluginControl and Sample in plugins/. */
class PluginControlPluginTest {
    /**
     * The plugin sets its greeting in onLoad and sends it back for any of its commands, so "Hello
     * from Extra" proves that Extra's jar was loaded and its command reaches it; sampleJar reuses
     * this one class under different plugin names.
     */
    private static final String SAMPLE_SOURCE = "package sample;\n"
            + "public class Sample extends org.bukkit.plugin.java.JavaPlugin {\n"
            + "    private String greeting;\n"
            + "    @Override\n"
            + "    public void onLoad() {\n"
            + "        greeting = \"Hello from \" + getName();\n"
            + "    }\n"
            + "    @Override\n"
            + "    public boolean onCommand(org.bukkit.command.CommandSender sender, org.bukkit.command.Command command,\n"
            + "            String label, String[] args) {\n"
            + "        sender.sendMessage(greeting);\n"
            + "        return true;\n"
            + "    }\n"
            + "}\n";
    /**
     * Relative paths resolve against the working directory, which is also the root the Server
     * uses.
     */
    private static final File CONFIG = new File("plugins/PluginControl/config.yml");
    private static final File STASH = new File("plugins/disabled-by-plugincontrol");
    /**
     * Folder holding PluginControl's compiled class and its plugin.yml and config.yml resources;
     * resolve() is called on it, so it must be a directory, not a jar.
     */
    private static Path classes;
    /**
     * Bytecode compiled once and packed into every sample jar.
     */
    private static byte[] sampleClass;

    /**
     * Every Server writes here; start and run empty it after reading.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeAll
    static void compileSample() throws Exception {
        classes = Path.of(PluginControlPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path folder = Files.createTempDirectory("sample");
        Path source = Files.writeString(folder.resolve("Sample.java"), SAMPLE_SOURCE);
        // Null streams make javac use the standard streams; a non-zero result means a compile
        // error, which fails the whole class during setup.
        int result = ToolProvider.getSystemJavaCompiler()
                .run(null, null, null, "-cp", classes.toString(), "-d", folder.toString(), source.toString());
        assertEquals(0, result);
        // With -d, javac writes the class under its package path, so package sample gives
        // sample/Sample.class.
        sampleClass = Files.readAllBytes(folder.resolve("sample/Sample.class"));
    }

    @BeforeEach
    void newServerFolder() throws IOException {
        // Removes the previous test's files; config/ is included because tests write
        // paper-global.yml and Outside.jar there.
        for (String name : List.of("plugins", "config")) {
            if (!new File(name).exists()) continue;
            try (Stream<Path> paths = Files.walk(Path.of(name))) {
                // Reverse order puts each path's children before the path itself, so files are
                // deleted before their folders, since File.delete fails on a non-empty folder.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // The entry name must follow the package path for the plug-in class loader's findClass to
        // locate the class.
        String main = "com/example/plugincontrol/PluginControlPlugin.class";
        jar(new File("plugins/PluginControl.jar"), Map.of("plugin.yml", Files.readAllBytes(classes.resolve("plugin.yml")),
                "config.yml", Files.readAllBytes(classes.resolve("config.yml")), main, Files.readAllBytes(classes.resolve(main))));
        // Each test therefore starts with Sample present in plugins/ and nothing in the stash.
        sampleJar(new File("plugins/Sample.jar"), "Sample");
    }

    @Test
    void startSavesDefaultsAndDisablesListedPlugins() throws IOException {
        start();
        assertTrue(plugin("PluginControl").isEnabled());
        assertTrue(STASH.isDirectory());
        assertEquals(List.of(), config().getStringList("disabled-plugins"));
        assertEquals("restart", config().getString("server-reset.command"));

        // Restart with a config that lists Sample in mixed case and PluginControl itself; the
        // saved list becomes ["sample"], so names are lowercased and PluginControl drops itself.
        run("stop");
        Files.writeString(CONFIG.toPath(), "disabled-plugins: [Sample, PluginControl]\n");
        start();
        assertFalse(plugin("Sample").isEnabled());
        // The Server's PluginManager keeps a disabled plug-in's commands registered, so this
        // proves PluginControl removed the command from the command map.
        assertEquals("Unknown command\n", run("sample"));
        assertTrue(new File(STASH, "Sample.jar").isFile());
        assertFalse(new File("plugins/Sample.jar").exists());
        assertEquals(List.of("sample"), config().getStringList("disabled-plugins"));
        assertEquals("restart", config().getString("server-reset.command"));
    }

    @Test
    void listShowsActiveInactiveAndStashedPlugins() throws IOException {
        // Placed in the stash before start, so Other is never loaded and shows as "not loaded".
        sampleJar(new File(STASH, "Other.jar"), "Other");
        start();
        run("plugincontrol disable Sample");
        String list = run("plugincontrol list");
        // A bare /plugincontrol prints the same text as list.
        assertEquals(list, run("plugincontrol"));
        assertTrue(list.contains("- PluginControl [active]\n"), list);
        assertTrue(list.contains("- Sample [inactive] disabled on startup\n"), list);
        assertTrue(list.contains("- Other [inactive] not loaded\n"), list);
    }

    @Test
    void statusOfLoadedAndUnknownPlugins() {
        start();
        // The lookup ignores case: "sample" reports Sample.
        assertEquals("Sample: active\n", run("plugincontrol status sample"));
        assertEquals("Nothing is not loaded.\n", run("plugincontrol status Nothing"));
        assertEquals("Use /plugincontrol status <plugin>\n", run("plugincontrol status"));
    }

    @Test
    void disableStopsPluginAndStashesItsJar() throws IOException {
        start();
        // PluginControl leaves itself out of the candidates, so only Sample is offered.
        assertEquals("Enabled plugins you can disable:\n- Sample\nUse /plugincontrol disable <plugin>\n",
                run("plugincontrol disable"));
        // Only the first line is fixed; more text follows it.
        assertTrue(run("plugincontrol disable sample").startsWith("Disabled Sample and saved it as inactive.\n"));
        assertFalse(plugin("Sample").isEnabled());
        assertEquals("Unknown command\n", run("sample"));
        assertTrue(new File(STASH, "Sample.jar").isFile());
        assertEquals(List.of("sample"), config().getStringList("disabled-plugins"));
        assertEquals("PluginControl cannot disable itself.\n", run("plugincontrol disable PluginControl"));
        assertTrue(plugin("PluginControl").isEnabled());
    }

    @Test
    void enableRestoresLoadedAndStashedPlugins() {
        start();
        run("plugincontrol disable Sample");
        assertEquals("Disabled plugins you can enable:\n- Sample\nUse /plugincontrol enable <plugin>\n",
                run("plugincontrol enable"));
        assertEquals("Enabled Sample and saved it as active.\n", run("plugincontrol enable Sample"));
        assertEquals("Hello from Sample\n", run("sample"));
        assertTrue(new File("plugins/Sample.jar").isFile());

        // After a restart the config no longer lists Sample, so it stays enabled; disabling it
        // while running stashes its jar, so the next start never loads it and plugin() returns
        // null.
        run("stop");
        start();
        assertTrue(plugin("Sample").isEnabled());
        run("plugincontrol disable Sample");
        run("stop");
        start();
        assertNull(plugin("Sample"));
        // Enabling a plugin that was never loaded must load it from the stash and move the jar
        // back to plugins/.
        assertEquals("Enabled Sample and saved it as active.\n", run("plugincontrol enable Sample"));
        assertEquals("Hello from Sample\n", run("sample"));
        assertTrue(new File("plugins/Sample.jar").isFile());
        assertEquals(List.of(), config().getStringList("disabled-plugins"));
    }

    @Test
    void loadTakesOnlyJarsInPluginsFolder() throws IOException {
        start();
        // Both jars appear after start, so only load can bring them in.
        sampleJar(new File("plugins/Extra.jar"), "Extra");
        sampleJar(new File("config/Outside.jar"), "Outside");
        assertEquals("Loaded and enabled Extra.\n", run("plugincontrol load Extra.jar"));
        assertEquals("Hello from Extra\n", run("extra"));
        assertEquals("Use a jar filename from the plugins folder.\n", run("plugincontrol load Extra"));
        assertEquals("That jar was not found in the plugins folder.\n", run("plugincontrol load Missing.jar"));
        // A path that leaves plugins/ gets the same answer as a missing jar, and Outside stays
        // unloaded.
        assertEquals("That jar was not found in the plugins folder.\n", run("plugincontrol load ../config/Outside.jar"));
        assertNull(plugin("Outside"));
    }

    @Test
    void stunsWritesPaperGlobalConfig() throws IOException {
        new File("config").mkdirs();
        // The stun key starts at top level; enabling moves it under unsupported-settings, removes
        // the top-level copy and keeps the other keys, e.g. _version 29 and the existing
        // end-crystal setting.
        Files.writeString(Path.of("config/paper-global.yml"), "_version: 29\n"
                + "skip-vanilla-damage-tick-when-shield-blocked: false\n"
                + "unsupported-settings:\n  fix-invulnerable-end-crystal-exploit: true\n");
        start();
        String stunPath = "unsupported-settings.skip-vanilla-damage-tick-when-shield-blocked";
        assertEquals("Stuns will enable after the server restarts.\n", run("stuns enable"));
        FileConfiguration paper = YamlConfiguration.loadConfiguration(new File("config/paper-global.yml"));
        assertTrue(paper.getBoolean(stunPath, false));
        assertNull(paper.get("skip-vanilla-damage-tick-when-shield-blocked"));
        assertEquals("29", paper.getString("_version"));
        assertTrue(paper.getBoolean("unsupported-settings.fix-invulnerable-end-crystal-exploit", false));
        assertEquals("Stuns are on in Paper config.\n", run("stuns status"));

        // "off" is taken as disable, while "maybe" gets the usage line.
        assertEquals("Stuns will disable after the server restarts.\n", run("stuns off"));
        paper = YamlConfiguration.loadConfiguration(new File("config/paper-global.yml"));
        assertFalse(paper.getBoolean(stunPath, true));
        assertEquals("Stuns are off in Paper config.\n", run("stuns status"));
        assertEquals("Use /stuns <enable|disable|status>\n", run("stuns maybe"));
    }

    @Test
    void serverResetStopsServer() {
        start();
        assertEquals("Use /serverreset\n", run("serverreset now"));
        // Both lines arrive in one run() because Server.console ticks the scheduler after
        // dispatch, so even a stop queued with runTask runs before the buffer is read.
        assertEquals("Server reset requested by CONSOLE.\nStopping server\n", run("serverreset"));
        assertFalse(plugin("PluginControl").isEnabled());
    }

    @Test
    void tabCompletesCommandsAndPlugins() {
        start();
        // A trailing tab completes an empty last word, so every choice is listed; serverreset has
        // none, which gives a blank line.
        assertEquals("list status enable disable load\n", run("plugincontrol \t"));
        assertEquals("enable disable status\n", run("stuns \t"));
        assertEquals("\n", run("serverreset \t"));
        assertEquals("Sample\n", run("plugincontrol disable \t"));
        assertEquals("PluginControl.jar Sample.jar\n", run("plugincontrol load \t"));
        run("plugincontrol disable Sample");
        // The prefix "s" matches Sample regardless of case.
        assertEquals("Sample\n", run("plugincontrol enable s\t"));
    }

    @Test
    void senderWithoutPermissionIsRefused() {
        start();
        List<String> messages = new ArrayList<>();
        // A sender with no permissions whose messages are collected raw, so colour codes are kept,
        // unlike on the console, which strips them.
        CommandSender player = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                messages.add(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return false;
            }

            @Override
            public String getName() {
                return "Steve";
            }
        };
        for (String command : List.of("plugincontrol disable Sample", "stuns enable", "serverreset")) {
            Bukkit.dispatchCommand(player, command);
            // ChatColor.RED prints as "§c", which is why the refusal starts with it.
            assertEquals(List.of("§cYou do not have permission to use PluginControl."), messages);
            messages.clear();
            // Completion is refused as well, returning an empty list.
            assertEquals(List.of(), Bukkit.getCommandMap().tabComplete(player, command.split(" ")[0] + " "));
        }
        assertTrue(plugin("Sample").isEnabled());
        // No paper-global.yml exists in this test, and the refused stuns command did not create
        // one.
        assertFalse(new File("config/paper-global.yml").exists());
        assertTrue(plugin("PluginControl").isEnabled());
    }

    private void start() {
        // Each new Server sets Bukkit.server, so the static Bukkit calls in the tests reach the
        // most recent server; autoflush makes every println visible at once.
        server = new Server(new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
        // Drops the start-up output, so the next run() returns only its own lines.
        output.reset();
    }

    private String run(String line) {
        server.console(line);
        String printed = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return printed;
    }

    /**
     * Matches the exact name; null means no jar was loaded under that name, as opposed to loaded
     * but disabled.
     */
    private static Plugin plugin(String name) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getName().equals(name)) return plugin;
        }
        return null;
    }

    /**
     * Reread from disk each time, so asserts see what PluginControl saved.
     */
    private static FileConfiguration config() {
        return YamlConfiguration.loadConfiguration(CONFIG);
    }

    private static void sampleJar(File file, String name) throws IOException {
        // Declares one command, the lowercased name; for example, "Extra" gets the command
        // "extra".
        String description = "name: " + name + "\nmain: sample.Sample\nversion: 1\ncommands:\n  "
                + name.toLowerCase(Locale.ROOT) + ": {}\n";
        jar(file, Map.of("plugin.yml", description.getBytes(StandardCharsets.UTF_8), "sample/Sample.class", sampleClass));
    }

    private static void jar(File file, Map<String, byte[]> entries) throws IOException {
        // Creates plugins/, the stash or config/ as needed after the wipe.
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath()); JarOutputStream jar = new JarOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
    }
}
