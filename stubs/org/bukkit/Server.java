// Bukkit API stand-in.
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;

/**
 * Unlike Bukkit, where Server is an interface and the scheduler runs itself, this class is also
 * the scheduler and runs tasks only when tick is called.
 */
public class Server implements BukkitScheduler {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final List<World> worlds = List.of(new World("world"));
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;
    volatile Thread mainThread;
    private JavaPlugin plugin;
    private final CommandSender console = message -> System.out.println(ChatColor.stripColor(message));

    public Server(File folder) {
        this.folder = folder;
        System.setProperty("bstats.relocatecheck", "false");
        for (int i = 0; i < 9; i++) worlds.get(0).load(new Chunk(worlds.get(0), i / 3 - 1, i % 3 - 1, 0, false));
        Bukkit.setServer(this);
    }

    public JavaPlugin loadPlugin() throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(name, plugin)));
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * Only disables the plugin; queued tasks stay and nothing else stops.
     */
    public void shutdown() { plugin.setEnabled(false); }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.strip().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.replaceFirst("^/", "").toLowerCase()); }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return worlds; }
    public List<BukkitTask> getPendingTasks() { return List.copyOf(tasks); }
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, currentTick + Math.max(delay, 1), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        mainThread = Thread.currentThread();
        currentTick++;
        for (Task task : tasks) {
            if (task.next > currentTick || !tasks.contains(task)) continue;
            if (task.period > 0) task.next += task.period; else tasks.remove(task);
            task.runnable.run();
        }
    }

    private class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) { this.runnable = runnable; this.next = next; this.period = period; }

        public void cancel() { tasks.remove(this); }
    }
}
