// Stand-in for the Paper API's BukkitScheduler: tasks wait for the server's next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Runnable> tasks = new ArrayList<>();

    public void runTask(Plugin plugin, Runnable task) {
        // The plugin is ignored; Bukkit rejects disabled plugins.
        tasks.add(task);
    }

    /** Called by the stand-in server: runs the tasks queued before this tick. */
    public void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
    }
}
