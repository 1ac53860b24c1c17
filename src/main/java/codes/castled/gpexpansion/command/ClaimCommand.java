package codes.castled.gpexpansion.command;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;
import codes.castled.gpexpansion.gui.FlagsGUI;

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
    private final GPBridge gp = new GPBridge();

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
            case "flags" -> openFlags(player);
            case "options" -> openOptions(player);
            default -> plugin.getMessages().send(player, "claim.usage", "{label}", label);
        }
        return true;
    }

    /** Opens the options of the claim the player stands in. */
    private void openOptions(Player player) {
        Object claim = gp.getClaimAt(player.getLocation(), player).orElse(null);
        if (claim == null) {
            plugin.getMessages().send(player, "claim.not-in-claim");
        } else {
            plugin.getGUIManager().openClaimOptions(player, claim, gp.getClaimId(claim).orElse(""));
        }
    }

    /** Opens the claim flags menu of the claim the player stands in. */
    private void openFlags(Player player) {
        Object claim = gp.getClaimAt(player.getLocation(), player).orElse(null);
        if (claim == null) {
            plugin.getMessages().send(player, "claim.not-in-claim");
        } else if (!FlagsGUI.canAccess(plugin, player, claim, gp)) {
            plugin.getMessages().send(player, "flags.not-owner");
        } else {
            plugin.getGUIManager().openGUI(player, new FlagsGUI(plugin.getGUIManager(), player, claim,
                    gp.getClaimId(claim).orElse("")));
        }
    }
}
