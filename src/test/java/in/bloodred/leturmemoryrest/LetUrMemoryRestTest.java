package in.bloodred.leturmemoryrest;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Pattern;
import org.bukkit.Server;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import stub.Console;
import stub.ModrinthApi;

class LetUrMemoryRestTest {
    /**
     * A wire at block 0,0,0 going from 0 to 15; Console then prints the event's current, so
     * Current: 0 shows the wire was cut.
     */
    static final String WIRE = "redstone 0 0 0 REDSTONE_WIRE 0 15";
    static final String CLEANUP = "memory:\n  ram-warning-threshold: 0\n  ram-critical-threshold: %d\n  skip-when-ram-usage-is-in-percentage: %d\n"
            + "logs:\n  enabled: %b\ndynamic-adjustment:\n  enabled: false\n";
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir Path dir;
    Server server;
    HttpServer modrinth;

    @AfterEach
    void stop() { server.shutdown(); modrinth.stop(0); }

    /**
     * Appends the update-checker URL; with no versions published it points at a socket that
     * accepts connections but never answers, for the error case.
     */
    void start(String config, String project, String... published) throws Exception {
        if (server != null) stop();
        modrinth = ModrinthApi.start(0, "leturmemoryrest", published);
        var silent = new ServerSocket(0); // never answers
        int port = published.length > 0 ? modrinth.getAddress().getPort() : silent.getLocalPort();
        Files.createDirectories(config().getParent());
        Files.writeString(config(), config + "\nupdate-checker:\n  api-url: http://127.0.0.1:" + port + "/v2/project/" + project + "/version");
        out.reset();
        System.setOut(new PrintStream(out, true));
        server = new Server(dir.toFile());
        assertTimeoutPreemptively(Duration.ofSeconds(5), server::loadPlugin);
        silent.close();
    }

    /**
     * Waits, without ticking, until the update check reports 1.0 as up to date, so that output is
     * in before the test goes on.
     */
    void start(String config) throws Exception { start(config, "leturmemoryrest", "1.0"); waitWithoutTicking("up to date"); }
    Path config() { return dir.resolve("plugins/LetUrMemoryRest/config.yml"); }
    void type(String... lines) { for (String line : lines) Console.run(server, line); }
    /**
     * Limit -1 keeps trailing empty parts, so parts minus one counts the matches: "aXbX" split on
     * X gives a, b and empty, hence 2.
     */
    int count(String text) { return out.toString().split(Pattern.quote(text), -1).length - 1; }

    void waitWithoutTicking(String text) throws InterruptedException { for (int i = 0; i < 500 && count(text) == 0; i++) Thread.sleep(10); }

    void await(String text, int times) throws InterruptedException {
        // Ticks, then sleeps 10 ms, for at most 500 rounds, then fails showing the whole output.
        for (int i = 0; i < 500 && count(text) < times; i++, Thread.sleep(10)) server.tick();
        assertTrue(count(text) >= times, text + " not in:\n" + out);
    }

    void await(String text) throws InterruptedException { await(text, 1); }

    static boolean workerRunning() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(f -> f.getMethodName().equals("processTaskQueue"));
    }

    @Test
    void enableStartsTheJobsAndDisableEndsTheWorker() throws Exception {
        start("");
        assertTrue(Files.exists(dir.resolve("plugins/bStats/config.yml")) && workerRunning());
        assertEquals(4, server.getPendingTasks().size());
        // The second shutdown in stop() does nothing, since setEnabled ignores an unchanged state.
        server.shutdown();
        Thread.sleep(200);
        assertFalse(workerRunning());
    }

    @Test
    void status() throws Exception {
        start("");
        type("leturmemoryrest status");
        assertTrue(out.toString().matches("(?s).*RAM Usage: \\d+[.,]\\d\\d%\\RLoaded Chunks: 9\\R.*"));
    }

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        start("redstone:\n  max-per-area: 1\n  slow-down-chance: 0\n");
        type(WIRE);
        // Only the file changes here; the running plugin keeps the limit of 1 until reload, so the
        // next wire is cut to 0.
        Files.writeString(config(), Files.readString(config()).replace("max-per-area: 1", "max-per-area: 2"));
        type(WIRE, "/leturmemoryrest reload", WIRE);
        await("Current: 15\nCurrent: 0\n[LetUrMemoryRest] Configuration reloaded.\nCurrent: 15\n");
    }

    @Test
    void resetWritesTheDefaultConfig() throws Exception {
        start("redstone:\n  max-per-area: 1\n");
        type("leturmemoryrest reset");
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(config()));
    }

    @Test
    void freeSavesTheWorlds() throws Exception {
        start("");
        // The stub World refuses saves except on the thread that last ticked, and nothing has
        // ticked yet, so the save line can only come from a task run by await's ticks.
        type("leturmemoryrest free");
        await("Saved the world world");
        await("Aggressive cleanup performed.");
    }

    @Test
    void wrongUseGetsTheUsageOrNoPermission() throws Exception {
        start("redstone:\n  max-per-area: 1\n");
        // The console holds every permission and alex none: two usage lines, three denials.
        type("leturmemoryrest", "leturmemoryrest nothing", "join alex 0 0", "as alex leturmemoryrest reload", "as alex leturmemoryrest reset", "as alex leturmemoryrest free");
        assertEquals(2, count("Usage: /leturmemoryrest <reload|reset|status|free>"));
        assertEquals(3, count("[to alex] [LetUrMemoryRest] You don't have permission to use this command."));
        assertTrue(Files.readString(config()).contains("max-per-area: 1"));
    }

    @Test
    void tabCompletesTheSubCommands() throws Exception {
        start("");
        // The trailing space makes the last args {reload, ""}, two of them, so nothing is offered.
        type("complete leturmemoryrest re", "complete leturmemoryrest s", "complete leturmemoryrest reload ");
        await("[reload, reset]\n[status]\n[]\n");
    }

    @Test
    void memoryCleanupFollowsTheThresholds() throws Exception {
        start(CLEANUP.formatted(100, 0, true));
        await("Performance warning");
        assertEquals(0, count("critical"));
        await("RAM usage is high! Initiating standard cleanup.\n[LetUrMemoryRest] Memory cleanup performed.");
        start(CLEANUP.formatted(0, 0, true));
        await("Server RAM usage is critical!");
        await("Performance warning");
        type("leturmemoryrest free");
        await("Aggressive cleanup performed.", 2);
        assertEquals(0, count("Adjusted"));
        // A skip percentage of 100, or logs switched off, must each keep the cleanup message out.
        for (String config : new String[] {CLEANUP.formatted(100, 100, true), CLEANUP.formatted(100, 0, false)}) {
            start(config);
            await("Performance warning");
            assertEquals(0, count("Memory cleanup performed."));
        }
    }

    @Test
    void inactiveChunksAreUnloaded() throws Exception {
        start("logs:\n  more-detailed: true\n");
        // Besides the nine startup chunks this adds a forced one, one inhabited for 1201 ticks and
        // chunk 7,7 holding alex, so three of the twelve must stay loaded.
        type("load 5 5 0 force", "load 6 6 1201", "load 7 7", "join alex 115 112");
        await("Unloaded inactive chunk at 1, 1 in world");
        assertEquals(9, count("Unloaded inactive chunk"));
    }

    @Test
    void performanceMonitorHalvesTheIntervalsPastCritical() throws Exception {
        start("chunk:\n  unload-inactive: false\nmemory:\n  ram-warning-threshold: 0\n  ram-critical-threshold: 0\n");
        server.tick();
        waitWithoutTicking("Aggressive cleanup performed.");
        await("Adjusted task intervals for better performance.");
        assertTrue(out.toString().matches("(?s).*Performance warning - RAM Usage: \\d+[.,]\\d\\d%.*"));
        assertEquals(4, server.getPendingTasks().size()); // three timers, one world save
    }

    @Test
    void redstoneIsThrottledPerLocation() throws Exception {
        start("redstone:\n  max-per-area: 2\n  slow-down-chance: 0\n");
        // Limit 2 at 0,0,0 gives 15, 15, 0; the wire at 1,0,0 and the button keep 15.
        type(WIRE, WIRE, WIRE, "redstone 1 0 0 REDSTONE_WIRE 0 15", "redstone 0 0 0 STONE_BUTTON 0 15");
        await("Current: 15\nCurrent: 15\nCurrent: 0\nCurrent: 15\nCurrent: 15\n");
        server.tick();
        // After one tick, wires are retried for up to about five seconds until exactly one more
        // passes.
        for (int i = 0; i < 500 && count("Current: 15") < 5; i++, Thread.sleep(10)) type(WIRE);
        assertEquals(5, count("Current: 15"));
        start("redstone:\n  slow-down-chance: 100\n");
        type(WIRE);
        await("Current: 0");
        start("redstone:\n  slower: false\n  slow-down-chance: 100\n");
        type(WIRE);
        await("Current: 15");
    }

    @Test
    void updateCheckTellsNewerSameMissingAndUnreachable() throws Exception {
        start("", "leturmemoryrest", "9.9", "1.0");
        waitWithoutTicking("Download the latest version");
        assertTrue(out.toString().contains("available: 9.9\n[INFO] [LetUrMemoryRest] You are currently running version: 1.0"));
        start("", "leturmemoryrest", "1.0");
        await("LetUrMemoryRest is up to date!");
        // The fake API answers only the leturmemoryrest path, so other gets a 404.
        start("", "other", "1.0");
        await("Failed to check for updates. Status code: 404");
        start("", "leturmemoryrest");
        await("Error checking for updates");
    }
}
