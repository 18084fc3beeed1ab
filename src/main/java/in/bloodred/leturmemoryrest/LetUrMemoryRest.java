/*
 * Keeps a Bukkit server's heap in check by running garbage collection, saving worlds and unloading
 * idle chunks, and throttles redstone by cancelling some current changes. Repeating Bukkit timers
 * fire on the main thread, and each one only offers a job to a shared blocking queue. A single
 * worker thread drains that queue in order and runs the memory checks off the main thread; any job
 * that touches worlds or chunks is handed back to the main thread. A background thread checks the
 * Modrinth API once at startup for a newer version, and the /leturmemoryrest command can reload,
 * reset, inspect or force a cleanup.
 */
package in.bloodred.leturmemoryrest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class LetUrMemoryRest extends JavaPlugin implements Listener {

    private FileConfiguration config;
    /**
     * FIFO queue shared by the timer callbacks (producers) and the single worker thread
     * (consumer), so queued jobs run one at a time in the order they were offered.
     */
    private BlockingQueue<Runnable> taskQueue;
    private ExecutorService executorService;
    private MemoryMXBean memoryMXBean;
    private boolean isPluginEnabled = true;
    private Logger logger;
    /**
     * Count of redstone changes per block location since the last clear. The redstone handler
     * writes to it and the worker thread clears it, so it needs a concurrent map.
     */
    private Map<Location, Integer> redstoneActivityMap = new ConcurrentHashMap<>();
    /**
     * Handles to the timers currently running, so a reschedule can cancel them first. Access is
     * synchronized because setupTasks runs from the command handler and also from the worker
     * thread through adjustTaskIntervals.
     */
    private final List<BukkitTask> scheduledTasks = new ArrayList<>();

    // Configurable values
    private int memoryCleanupInterval;
    private boolean logsEnabled;
    private boolean moreDetailedLogs;
    private double skipWhenRamUsageIsInPercentage;
    private int maxRedstonePerArea;
    private boolean slowerRedstone;
    private double ramWarningThreshold;
    private double ramCriticalThreshold;
    private boolean unloadInactiveChunks;
    private int chunkUnloadDelayInTicks;
    private boolean dynamicAdjustmentEnabled;
    private int aggressiveCleanupThreshold;
    private int chunkUnloadFrequency;
    private double slowDownChance;
    private String modrinthApiUrl;

    // Constants
    private static final String PREFIX = "&8[&6&lLetUrMemoryRest&r&8] &r";
    private static final String MODRINTH_PROJECT_ID = "leturmemoryrest";
    private static final String MODRINTH_API_URL = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_ID + "/version";

    // HTTP Client for update checking
    private CloseableHttpClient httpClient;
    private ObjectMapper objectMapper;

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Load configuration
        loadConfig();

        // Initialize MemoryMXBean
        memoryMXBean = ManagementFactory.getMemoryMXBean();

        // Start scheduled tasks
        setupTasks();

        // Register event listener
        getServer().getPluginManager().registerEvents(this, this);

        // Register tab completer
        getCommand("leturmemoryrest").setTabCompleter(new LetUrMemoryRestTabCompleter());

        // Initialize task queue and executor service
        taskQueue = new LinkedBlockingQueue<>();
        // One thread only, so memory checks never overlap and the field updates they make in
        // adjustTaskIntervals are not raced by another worker.
        executorService = Executors.newSingleThreadExecutor();
        // The submitted loop occupies the only executor thread until shutdownNow interrupts it in
        // onDisable.
        executorService.submit(this::processTaskQueue);

        // Initialize logger
        logger = getLogger();

        int pluginId = 22587;
        // The numeric id is passed as given to the bStats Metrics constructor.
        Metrics metrics = new Metrics(this, pluginId);

        metrics.addCustomChart(new SimplePie("chart_id", () -> "My value"));

        // Initialize HTTP client and ObjectMapper
        httpClient = HttpClients.createDefault();
        objectMapper = new ObjectMapper();

        getLogger().info("");

        // Check for updates
        CompletableFuture.runAsync(this::checkForUpdates);
    }

    @Override
    public void onDisable() {
        try {
            httpClient.close();
        } catch (IOException e) {
            getLogger().warning("LetUrMemoryRest failed to close updation checker");
        }
        // Interrupts the worker, whose blocking take then throws InterruptedException, which ends
        // the queue loop.
        executorService.shutdownNow();
    }

    /**
     * Reads config.yml straight from the data folder rather than through getConfig, so the fields
     * always reflect the file on disk. Each second argument is the value used when that key is
     * missing.
     */
    private void loadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        memoryCleanupInterval = config.getInt("memory.cleanup-interval", 600);
        logsEnabled = config.getBoolean("logs.enabled", true);
        moreDetailedLogs = config.getBoolean("logs.more-detailed", false);
        skipWhenRamUsageIsInPercentage = config.getDouble("memory.skip-when-ram-usage-is-in-percentage", 0.0);
        maxRedstonePerArea = config.getInt("redstone.max-per-area", 100);
        slowerRedstone = config.getBoolean("redstone.slower", true);
        ramWarningThreshold = config.getDouble("memory.ram-warning-threshold", 75.0);
        ramCriticalThreshold = config.getDouble("memory.ram-critical-threshold", 90.0);
        unloadInactiveChunks = config.getBoolean("chunk.unload-inactive", true);
        chunkUnloadDelayInTicks = config.getInt("chunk.unload-delay-in-ticks", 6000);
        dynamicAdjustmentEnabled = config.getBoolean("dynamic-adjustment.enabled", true);
        aggressiveCleanupThreshold = config.getInt("memory.aggressive-cleanup-threshold", 85);
        chunkUnloadFrequency = config.getInt("memory.chunk-unload-frequency", 1200);
        slowDownChance = config.getDouble("redstone.slow-down-chance", 30.0);
        modrinthApiUrl = config.getString("update-checker.api-url", MODRINTH_API_URL);
    }

    private void processTaskQueue() {
        // The loop exits once the interrupt flag is set. Re-setting it in the InterruptedException
        // catch is what stops it, because take clears the flag when it throws.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Runnable task = taskQueue.take();
                task.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                getLogger().warning("A queued task failed: " + e);
            }
        }
    }

    /**
     * Safe to call repeatedly: existing timers are cancelled and cleared before new ones are
     * created from the current interval fields, so a reload or an interval change never leaves
     * duplicate timers.
     */
    private void setupTasks() {
        // Cancel previously scheduled timers so rescheduling replaces them
        synchronized (scheduledTasks) {
            scheduledTasks.forEach(BukkitTask::cancel);
            scheduledTasks.clear();
        }

        // Schedule memory cleanup tasks based on configured interval
        scheduleTask(this::performMemoryCleanup, memoryCleanupInterval);

        // Schedule chunk unloading task if enabled
        if (unloadInactiveChunks) {
            scheduleTask(this::unloadInactiveChunks, chunkUnloadDelayInTicks);
        }

        // Schedule performance monitoring task
        scheduleTask(this::monitorServerPerformance, 1200); // Every minute

        // Schedule redstone activity map clearing task
        scheduleTask(this::clearRedstoneActivityMap, 1200); // Every minute
    }

    /**
     * The timer starts with zero delay and repeats every interval ticks (20 ticks is one second,
     * so 1200 is one minute). Its body runs on the main thread and only offers the job to the
     * queue, leaving the real work to the worker thread.
     */
    private void scheduleTask(Runnable task, int interval) {
        BukkitTask scheduled = new BukkitRunnable() {
            @Override
            public void run() {
                taskQueue.offer(task);
            }
        }.runTaskTimer(this, 0L, interval);
        synchronized (scheduledTasks) {
            scheduledTasks.add(scheduled);
        }
    }

    private void enqueueTask(Runnable task) {
        taskQueue.offer(task);
    }

    /**
     * The timer queues this method, and it queues the real check again, so each cycle takes two
     * turns of the worker loop.
     */
    private void performMemoryCleanup() {
        enqueueTask(() -> {
            if (!isPluginEnabled) return;

            double ramUsagePercentage = getRamUsagePercentage();
            if (ramUsagePercentage > ramCriticalThreshold) {
                sendColoredMessage(Bukkit.getConsoleSender(), PREFIX + ChatColor.RED + "Server RAM usage is critical! Initiating aggressive cleanup.");
                // The critical branch does not return. After queueing the aggressive cleanup,
                // execution still reaches the skip check and System.gc below.
                performAggressiveCleanup();
            } else if (ramUsagePercentage > ramWarningThreshold) {
                sendColoredMessage(Bukkit.getConsoleSender(), PREFIX + ChatColor.YELLOW + "Server RAM usage is high! Initiating standard cleanup.");
            }

            // Skips GC only when usage is at or below this percentage. With the default 0.0, that
            // is only when usage is zero, so GC runs on almost every cycle.
            if (ramUsagePercentage <= skipWhenRamUsageIsInPercentage) {
                return;
            }

            System.gc();

            if (logsEnabled) {
                sendColoredMessage(Bukkit.getConsoleSender(), PREFIX + ChatColor.GREEN + "Memory cleanup performed.");
            }
        });
    }

    private void performAggressiveCleanup() {
        enqueueTask(() -> {
            System.gc();
            System.runFinalization();

            // World saving is sent back to the main thread because this body runs on the worker
            // thread.
            Bukkit.getScheduler().runTask(this, () -> Bukkit.getWorlds().forEach(world -> {
                world.save();
            }));

            if (logsEnabled) {
                sendColoredMessage(Bukkit.getConsoleSender(), PREFIX + ChatColor.GOLD + "Aggressive cleanup performed.");
            }
        });
    }

    /**
     * Heap used divided by heap max, times 100. For example, 3 GiB used of a 4 GiB max gives 75.0,
     * which is not above the default warning threshold of 75.0 because the comparisons use strict
     * greater-than.
     */
    private double getRamUsagePercentage() {
        MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();
        long usedMemory = memoryUsage.getUsed();
        long maxMemory = memoryUsage.getMax();
        return (double) usedMemory / maxMemory * 100;
    }

    /**
     * Runs on the worker thread, so the chunk scan is scheduled as a one-shot task on the main
     * thread.
     */
    private void unloadInactiveChunks() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (World world : Bukkit.getWorlds()) {
                    for (Chunk chunk : world.getLoadedChunks()) {
                        // Force-loaded chunks and chunks that isChunkActive reports as active are
                        // never unloaded. unload(true) saves the chunk first.
                        if (!chunk.isForceLoaded() && !isChunkActive(chunk)) {
                            chunk.unload(true);
                            if (logsEnabled && moreDetailedLogs) {
                                sendColoredMessage(Bukkit.getConsoleSender(), PREFIX + ChatColor.AQUA + "Unloaded inactive chunk at " + chunk.getX() + ", " + chunk.getZ() + " in " + world.getName());
                            }
                        }
                    }
                }
            }
        }.runTask(this);
    }

    /**
     * A chunk counts as active if its cumulative inhabited time in ticks exceeds
     * chunkUnloadFrequency, or if any player in its world is standing in it.
     */
    private boolean isChunkActive(Chunk chunk) {
        return chunk.getInhabitedTime() > chunkUnloadFrequency ||
                chunk.getWorld().getPlayers().stream().anyMatch(p -> isPlayerInChunk(p, chunk));
    }

    private boolean isPlayerInChunk(Player player, Chunk chunk) {
        Location loc = player.getLocation();
        // Shifting right by 4 is floor division by 16, which also holds for negative coordinates.
        // For example, block x -1 gives chunk -1 and block x 31 gives chunk 1.
        int chunkX = loc.getBlockX() >> 4;
        int chunkZ = loc.getBlockZ() >> 4;
        return chunk.getX() == chunkX && chunk.getZ() == chunkZ;
    }

    private void monitorServerPerformance() {
        enqueueTask(() -> {
            double ramUsage = getRamUsagePercentage();
            // Dynamic adjustment is only reached above the warning threshold, and
            // adjustTaskIntervals itself acts only above the critical threshold.
            if (ramUsage > ramWarningThreshold) {
                sendColoredMessage(Bukkit.getConsoleSender(), PREFIX + ChatColor.YELLOW + "Performance warning - RAM Usage: " + String.format("%.2f%%", ramUsage));
                if (dynamicAdjustmentEnabled) {
                    adjustTaskIntervals(ramUsage);
                }
            }
        });
    }

    /**
     * Each call above the critical threshold halves both intervals, down to a floor. With
     * defaults, cleanup goes 600 → 300 → 150 → 100 ticks and chunk unload delay goes 6000 → 3000 →
     * 1500 → 1000. The change lasts until a reload or reset reads the config again.
     */
    private void adjustTaskIntervals(double ramUsage) {
        if (ramUsage > ramCriticalThreshold) {
            memoryCleanupInterval = Math.max(memoryCleanupInterval / 2, 100);
            chunkUnloadDelayInTicks = Math.max(chunkUnloadDelayInTicks / 2, 1000);
            setupTasks(); // Reschedule tasks with new intervals
            sendColoredMessage(Bukkit.getConsoleSender(), PREFIX + ChatColor.GOLD + "Adjusted task intervals for better performance.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRedstone(BlockRedstoneEvent event) {
        if (slowerRedstone) {
            Block block = event.getBlock();

            // Check if the block is a button
            if (block.getType().name().endsWith("_BUTTON")) {
                return; // Allow behavior for buttons
            }

            Location loc = block.getLocation();
            int currentActivity = redstoneActivityMap.getOrDefault(loc, 0);

            // Once a location reaches the limit, each further change there is suppressed by
            // keeping the old current, until the one-minute clear empties the map.
            if (currentActivity >= maxRedstonePerArea) {
                event.setNewCurrent(event.getOldCurrent());
                return;
            }

            // The read-then-put pair is not atomic. It is only called from event handling, which
            // Bukkit dispatches on the main thread.
            redstoneActivityMap.put(loc, currentActivity + 1);

            // The chance is a percentage turned into a probability. The default 30.0 becomes 0.3,
            // so about three in ten counted changes keep their old current.
            if (Math.random() < (slowDownChance / 100)) {
                event.setNewCurrent(event.getOldCurrent());
            }
        }
    }

    private void clearRedstoneActivityMap() {
        redstoneActivityMap.clear();
    }

    private void sendColoredMessage(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Exactly one argument is accepted. Any other count or an unknown word falls through to
        // the usage message, and the method still returns true so Bukkit does not print its own
        // usage.
        if (command.getName().equalsIgnoreCase("leturmemoryrest")) {
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("reload")) {
                    if (sender.hasPermission("leturmemoryrest.reload")) {
                        // Refreshes Bukkit's cached config. loadConfig then rereads the file into
                        // the fields, and setupTasks rebuilds the timers with the new intervals.
                        reloadConfig();
                        loadConfig();
                        setupTasks(); // Reschedule tasks with new intervals
                        sendColoredMessage(sender, PREFIX + "&aConfiguration reloaded.");
                    } else {
                        sendColoredMessage(sender, PREFIX + "&cYou don't have permission to use this command.");
                    }
                    return true;
                } else if (args[0].equalsIgnoreCase("reset")) {
                    if (sender.hasPermission("leturmemoryrest.reset")) {
                        File configFile = new File(getDataFolder(), "config.yml");
                        if (configFile.exists()) {
                            // Deleting the file first lets saveDefaultConfig, which does not
                            // overwrite an existing file, write the bundled default again.
                            configFile.delete();
                        }
                        saveDefaultConfig();
                        loadConfig();
                        setupTasks();
                        sendColoredMessage(sender, PREFIX + "&aConfiguration reset to default.");
                    } else {
                        sendColoredMessage(sender, PREFIX + "&cYou don't have permission to use this command.");
                    }
                    return true;
                } else if (args[0].equalsIgnoreCase("status")) {
                    // Status has no permission check, so any sender can read RAM usage and the
                    // total number of loaded chunks across all worlds.
                    sendColoredMessage(sender, PREFIX + "&6Current Status:");
                    sendColoredMessage(sender, "&7RAM Usage: &f" + String.format("%.2f%%", getRamUsagePercentage()));
                    sendColoredMessage(sender, "&7Loaded Chunks: &f" +
                            Bukkit.getWorlds().stream().mapToInt(world -> world.getLoadedChunks().length).sum());
                    return true;
                } else if (args[0].equalsIgnoreCase("free")) {
                    if (sender.hasPermission("leturmemoryrest.free")) {
                        // Only queues the cleanup. The reply below is sent before the worker has
                        // actually run it.
                        performAggressiveCleanup();
                        sendColoredMessage(sender, PREFIX + "&aPerformed garbage collection and aggressive cleanup.");
                    } else {
                        sendColoredMessage(sender, PREFIX + "&cYou don't have permission to use this command.");
                    }
                    return true;
                }
            }
            sendColoredMessage(sender, PREFIX + "&eUsage: /leturmemoryrest <reload|reset|status|free>");
            return true;
        }
        return false;
    }

    /**
     * Runs on the common ForkJoin pool through CompletableFuture.runAsync, so the network call
     * never blocks server startup.
     */
    private void checkForUpdates() {
        HttpGet request = new HttpGet(modrinthApiUrl);
        request.setHeader("Accept", "application/json");

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                String responseBody = EntityUtils.toString(response.getEntity());
                JsonNode versions = objectMapper.readTree(responseBody);
                // Takes the first entry of the returned version array as the latest release.
                JsonNode latestVersion = versions.get(0);
                String latestVersionNumber = latestVersion.get("version_number").asText();

                // This is a plain string equality test, so any difference, including a remote
                // version older than the local one, is reported as a new version.
                if (!getDescription().getVersion().equals(latestVersionNumber)) {
                    getLogger().info("A new version of LetUrMemoryRest is available: " + latestVersionNumber);
                    getLogger().info("You are currently running version: " + getDescription().getVersion());
                    getLogger().info("Download the latest version from: https://modrinth.com/plugin/leturmemoryrest");
                } else {
                    getLogger().info("LetUrMemoryRest is up to date!");
                }
            } else {
                getLogger().warning("Failed to check for updates. Status code: " + statusCode);
            }
        } catch (JsonProcessingException e) {
            getLogger().warning("Error parsing update check response: " + e.getMessage());
        } catch (IOException e) {
            getLogger().warning("Error checking for updates: " + e.getMessage());
        }
    }
}
