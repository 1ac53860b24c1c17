// Stand-in for the Bukkit API (org.bukkit.util.io.BukkitObjectOutputStream): only what the plug-in calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes objects such as ItemStacks; the stand-in's items are plain serializable objects. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        // This is plain Java serialization; Bukkit's stream also writes ConfigurationSerializable
        // objects as maps.
        super(out);
    }
}
