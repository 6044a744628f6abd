/*
 * Cancels block breaking and placing in the sanctuary dimension at the highest event priority,
 * sparing only creative players with permission level 2, and strips the block list from explosions
 * there. The handlers share the dimension check and the editor check, and refused players get an
 * action-bar message.
 */
package com.cysator.divine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Protects the sanctuary dimension.
 *
 * <ol>
 *   <li>Blocks cannot be broken.</li>
 *   <li>Blocks cannot be placed.</li>
 *   <li>Explosions destroy no blocks.</li>
 * </ol>
 *
 * <p>An operator in creative mode may still break and place blocks. Everyone
 * else is told the sanctuary is guarded.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SanctuaryGuard {

  private SanctuaryGuard() {}

  /** Whether this entity is an operator in creative mode. */
  private static boolean mayEdit(final Entity who) {
    // Both conditions are needed: creative mode alone or permission level 2 alone does not allow
    // edits, and non-players never qualify.
    return who instanceof ServerPlayer p && p.m_7500_() && p.m_20310_(2);
  }

  /** Whether the level is the sanctuary dimension. */
  private static boolean guarded(final Object level) {
    // Any level that is not a server level fails the check and is left alone.
    return level instanceof ServerLevel l
        && l.m_46472_().equals(Sanctuaries.DIMENSION);
  }

  /** Tells the player, on the action bar, that the sanctuary is guarded. */
  private static void say(final Entity who) {
    if (who instanceof ServerPlayer p) {
      // The true flag sends the message to the action bar instead of chat.
      p.m_5661_(Component.m_237115_("message.cysator.sanctuary.guarded"), true);
    }
  }

  /** Cancels a block being broken, unless an operator broke it. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onBreak(final BlockEvent.BreakEvent event) {
    // Highest priority cancels the break before listeners at normal priority see it.
    if (!guarded(event.getLevel()) || mayEdit(event.getPlayer())) return;
    event.setCanceled(true);
    say(event.getPlayer());
  }

  /** Cancels a block being placed, unless an operator placed it. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
    // An entity that is not a qualifying player, or no entity at all, cannot place.
    if (!guarded(event.getLevel()) || mayEdit(event.getEntity())) return;
    event.setCanceled(true);
    say(event.getEntity());
  }

  /**
   * Empties the affected block list rather than cancelling the event, so the
   * explosion still happens but leaves the blocks standing.
   *
   * @param event the detonation
   */
  @SubscribeEvent
  public static void onExplosion(final ExplosionEvent.Detonate event) {
    if (guarded(event.getLevel())) {
      // Only the block list is emptied; entities in the blast are untouched by this.
      event.getAffectedBlocks().clear();
    }
  }
}
