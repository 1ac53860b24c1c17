// Stand-in for the Bukkit API (org.bukkit.event.block.EntityBlockFormEvent): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** An entity forms a block (snow golem trail, frost walker); form listeners see it too. */
public class EntityBlockFormEvent extends BlockFormEvent {

    private final Entity entity;

    public EntityBlockFormEvent(Entity entity, Block block, BlockState newState) {
        super(block, newState);
        this.entity = entity;
    }

    /** The entity forming the block. */
    public Entity getEntity() {
        return entity;
    }
}
