// Stand-in for the Bukkit API (org.bukkit.Location): only what the plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;

/** A position in a world, with yaw and pitch. */
public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    /** The block at this location; fails when the world is not set. */
    public Block getBlock() {
        if (world == null) {
            throw new IllegalArgumentException("Location has no world");
        }
        return world.getBlockAt(this);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return locToBlock(x);
    }

    public int getBlockY() {
        return locToBlock(y);
    }

    public int getBlockZ() {
        return locToBlock(z);
    }

    public static int locToBlock(double coordinate) {
        return (int) Math.floor(coordinate);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    public double distanceSquared(Location other) {
        // Two locations that both have no world pass this check and get a distance, unlike Bukkit,
        // which throws IllegalArgumentException when either world is missing.
        if (other == null || other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between different worlds");
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location other && other.world == world
                && Double.compare(other.x, x) == 0 && Double.compare(other.y, y) == 0
                && Double.compare(other.z, z) == 0
                && Float.compare(other.yaw, yaw) == 0 && Float.compare(other.pitch, pitch) == 0;
    }

    @Override
    public int hashCode() {
        int h = world == null ? 0 : world.hashCode();
        h = h * 31 + Double.hashCode(x);
        h = h * 31 + Double.hashCode(y);
        h = h * 31 + Double.hashCode(z);
        h = h * 31 + Float.hashCode(yaw);
        return h * 31 + Float.hashCode(pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
