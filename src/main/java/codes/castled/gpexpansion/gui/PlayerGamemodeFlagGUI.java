/*
 * Provides the gamemode submenu as a GPFlagChoiceGUI with four fixed modes. Each ModeOption is
 * converted once into a Choice, and the constructor passes those choices to the parent under the
 * fixed flag name "PlayerGamemode".
 */
package codes.castled.gpexpansion.gui;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerGamemodeFlagGUI extends GPFlagChoiceGUI {

    /**
     * Each constant holds its lowercase token, label, icon, slot (10, 12, 14 or 16) and two
     * &-coded lore lines.
     */
    enum ModeOption {
        SURVIVAL("survival", "Survival", Material.IRON_SWORD, 10,
                "&7Standard survival gameplay with",
                "&7health, hunger, and resource gathering."),
        CREATIVE("creative", "Creative", Material.GRASS_BLOCK, 12,
                "&7Flight, unlimited blocks, and",
                "&7invulnerability inside this claim."),
        ADVENTURE("adventure", "Adventure", Material.MAP, 14,
                "&7Restricts breaking and placing blocks",
                "&7without matching tool rules."),
        SPECTATOR("spectator", "Spectator", Material.ENDER_EYE, 16,
                "&7Pass through blocks and observe",
                "&7the claim without interacting.");

        final String parameter;
        final String displayName;
        final Material material;
        final int slot;
        final String[] description;

        ModeOption(String parameter, String displayName, Material material, int slot, String... description) {
            this.parameter = parameter;
            this.displayName = displayName;
            this.material = material;
            this.slot = slot;
            this.description = description;
        }

        /**
         * Arrays.asList wraps the description array as the Choice's lore list.
         */
        GPFlagChoiceGUI.Choice toChoice() {
            return new GPFlagChoiceGUI.Choice(parameter, displayName, material, slot, Arrays.asList(description));
        }
    }

    /**
     * Built once when the class loads, in declaration order. toList returns an unmodifiable list
     * that all instances share.
     */
    private static final List<GPFlagChoiceGUI.Choice> CHOICES = Arrays.stream(ModeOption.values())
            .map(ModeOption::toChoice)
            .toList();

    public PlayerGamemodeFlagGUI(GUIManager guiManager,
                                 Player player,
                                 Object claim,
                                 String claimId,
                                 int returnPagingPage) {
        // The flag name is fixed here rather than taken from the caller, so the caller's spelling
        // never reaches the parent.
        super(
                guiManager,
                player,
                claim,
                claimId,
                "PlayerGamemode",
                "&b&lPlayer Gamemode",
                "Choose a gamemode to enforce inside this claim.",
                CHOICES,
                returnPagingPage
        );
    }

    /**
     * A thin alias for the inherited formatLabel.
     */
    static String formatModeName(String raw) {
        return formatLabel(raw);
    }
}
