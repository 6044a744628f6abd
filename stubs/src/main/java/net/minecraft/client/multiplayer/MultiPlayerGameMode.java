/* Stand-in for Minecraft (net.minecraft.client.multiplayer), which cannot be had here: the client's actions on entities,
 * handed to the host (which does them on the server side). */
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    public interface Interaction {
        InteractionResult interact(Player player, Entity target, InteractionHand hand);
    }

    /** Host-facing: what interacting with an entity does (by default nothing). */
    public Interaction interaction = (player, target, hand) -> InteractionResult.PASS;

    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        return interaction.interact(player, target, hand);
    }
}
