// Stand-in for the Bukkit API (org.bukkit.util.io.BukkitObjectInputStream): only what the plug-in calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads objects written by {@link BukkitObjectOutputStream}. */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        // This is plain Java deserialization; Bukkit's stream also rebuilds
        // ConfigurationSerializable objects.
        super(in);
    }
}
