// Stand-in server console: runs the plug-in; see the README.
package stub;

import java.io.*;
import java.util.Arrays;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockRedstoneEvent;

public class Console {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
        mainThread.submit(server::loadPlugin).get();
        mainThread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().matches("/?stop"); ) {
            String command = line;
            mainThread.submit(() -> run(server, command)).get();
        }
        mainThread.submit(server::shutdown).get();
        System.exit(0);
    }

    public static void run(Server server, String line) {
        String[] words = line.strip().split(" +");
        World world = server.getWorlds().get(0);
        try {
            switch (words[0]) {
                case "complete" -> {
                    String[] typed = line.split("complete ", 2)[1].split(" ", -1);
                    System.out.println(server.getPluginCommand(typed[0]).tabComplete(server.getConsoleSender(), typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
                }
                case "join" -> world.getPlayers().add(new Player(words[1], new Location(world, number(words[2]), 64, number(words[3]))));
                case "as" -> server.dispatchCommand(world.getPlayers().stream().filter(p -> p.getName().equals(words[1])).findAny().get(), line.strip().split(" +", 3)[2]);
                case "load" -> world.load(new Chunk(world, number(words[1]), number(words[2]), words.length > 3 ? number(words[3]) : 0, words.length > 4));
                case "redstone" -> {
                    Block block = new Block(new Location(world, number(words[1]), number(words[2]), number(words[3])), Material.valueOf(words[4]));
                    BlockRedstoneEvent event = new BlockRedstoneEvent(block, number(words[5]), number(words[6]));
                    server.getPluginManager().callEvent(event);
                    System.out.println("Current: " + event.getNewCurrent());
                }
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot run " + line + ": " + e);
        }
    }

    private static int number(String text) { return Integer.parseInt(text); }
}
