package codes.castled.gpexpansion.command;

import codes.castled.gpexpansion.GPExpansionPlugin;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /claim command: one sub-command per claim screen or action.
 */
public final class ClaimCommand implements CommandExecutor {

    private final GPExpansionPlugin plugin;

    public ClaimCommand(GPExpansionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "general.player-only");
            return true;
        }
        return run(player, command.getName(), label, args);
    }

    /** Runs a sub-command as the player, also when a menu button stands for it. */
    public boolean run(Player player, String command, String label, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            default -> plugin.getMessages().send(player, "claim.usage", "{label}", label);
        }
        return true;
    }
}
