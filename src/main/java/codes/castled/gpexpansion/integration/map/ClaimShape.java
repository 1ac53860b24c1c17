/*
 * Describes one claim for the map renderers as a ground outline of corner coordinates, a Y range,
 * an owner, a colour and trust lists. It also checks against the loaded world whether that Y range
 * is narrower than the world's full height.
 */
package codes.castled.gpexpansion.integration.map;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * One claim as the map renderers draw it: its outline on the ground (corner {@code i} at
 * {@code xs[i]}, {@code zs[i]}), its Y bounds, owner, colour and trusted players by level.
 *
 * @param markerColor the claim's own colour as 0xRRGGBB, or -1 for none
 */
public record ClaimShape(String claimId, String worldName, String ownerName, boolean admin,
                         double[] xs, double[] zs, int minY, int maxY, int markerColor,
                         List<String> managers, List<String> builders, List<String> containers,
                         List<String> accessors) {

    /**
     * Whether the claim has a Y range of its own (a 3D claim) rather than its world's whole
     * height.
     */
    public boolean isShaped3D() {
        World world = Bukkit.getWorld(worldName);
        // An unloaded world or an empty range never counts as 3D. The top block sits at
        // getMaxHeight() - 1, so a claim reaching both that block and the world's floor is
        // full-height.
        return world != null && maxY > minY
                && (minY > world.getMinHeight() || maxY < world.getMaxHeight() - 1);
    }
}
