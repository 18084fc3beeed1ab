/*
 * Suggests reload, reset, status and free for the first argument by lowercase prefix, so "RE"
 * gives [reload, reset]; any other argument count gives an empty list.
 */
package in.bloodred.leturmemoryrest;

import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class LetUrMemoryRestTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Stream.of("reload", "reset", "status", "free")
                .filter(subCommand -> args.length == 1 && subCommand.startsWith(args[0].toLowerCase()))
                .toList();
    }
}
