/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: an entity with an owner. */
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();
}
