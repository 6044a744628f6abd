/* Stand-in for Minecraft Forge (net.minecraftforge.event.entity), which cannot be had here: a Forge event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    private final Entity entity;

    public EntityEvent(Entity entity) {
        super();
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
