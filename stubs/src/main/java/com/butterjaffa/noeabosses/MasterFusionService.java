/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: fusions with a master, the spars won against masters, and ending a fusion. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import com.dragonminez.common.init.MainItems;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class MasterFusionService {
    /** Fused players and the master they are fused with. */
    private static final Map<UUID, String> ACTIVE = new ConcurrentHashMap<>();
    /** Spars won per player and master. */
    private static final Map<UUID, Map<String, Integer>> VICTORIES = new ConcurrentHashMap<>();

    private MasterFusionService() {}

    public static boolean isActive(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.m_20148_());
    }

    public static void fuse(ServerPlayer player, String master) {
        ACTIVE.put(player.m_20148_(), master);
        V090Data.getOrMigrate(player).fusionSessionId = "master:" + master;
    }

    /** Ends the player's master fusion; forced says it was not their own choice. */
    public static void revert(ServerPlayer player, boolean forced) {
        if (player == null || ACTIVE.remove(player.m_20148_()) == null) return;
        V090Data.getOrMigrate(player).fusionSessionId = "";
    }

    public static void recordSparVictory(ServerPlayer player, String master) {
        if (player == null || master == null) return;
        VICTORIES.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>()).merge(master, 1, Integer::sum);
    }

    /** Races for which a Potara fusion never wears off (the Supreme Kais). */
    private static boolean isPermanentPotaraRace(String race) {
        return race != null && java.util.Set.of("kaioshin", "supremekai").contains(race.toLowerCase(java.util.Locale.ROOT));
    }

    public static int sparVictories(UUID player, String master) {
        return VICTORIES.getOrDefault(player, Map.of()).getOrDefault(master, 0);
    }

    /** Stand in for the compiler-made lambdas of wornEarring and wornRightPotara: is the stack a Potara earring, the right one. */
    private static boolean lambda$wornEarring$1(ItemStack stack) {
        return MainItems.POTHALA_RIGHT.isPresent() && (stack.m_150930_(MainItems.POTHALA_RIGHT.get()) || stack.m_150930_(MainItems.POTHALA_LEFT.get()));
    }
    private static boolean lambda$wornRightPotara$4(ItemStack stack) { return MainItems.POTHALA_RIGHT.isPresent() && stack.m_150930_(MainItems.POTHALA_RIGHT.get()); }

    private static boolean isPotara(ItemStack stack, boolean right) {
        var item = right ? MainItems.POTHALA_RIGHT : MainItems.POTHALA_LEFT;
        return item.isPresent() && stack.m_150930_(item.get());
    }

    /** A left earring held in the main hand, else the off hand, else the empty stack. */
    private static ItemStack heldMatchingLeftPotara(ServerPlayer player) {
        for (ItemStack held : new ItemStack[] {player.m_21205_(), player.m_21206_()}) if (isPotara(held, false)) return held;
        return ItemStack.f_41583_;
    }

    /** The other earring of a worn one in the inventory (none is looked for here). */
    private static ItemStack inventoryCounterpart(ServerPlayer player, ItemStack worn) { return ItemStack.f_41583_; }

    /** Uses up the Potara pair of a master fusion; false when there is none (none is used up here). */
    private static boolean consumeMasterPotara(ServerPlayer player) { return false; }

    /** Uses up a left earring for a forced fusion. */
    private static boolean consumeForceLeftPotara(ServerPlayer player, ItemStack stack) {
        if (!isPotara(stack, false)) return false;
        stack.m_41774_(1);
        return true;
    }

    /** A fusion ends when its player changes dimension or teleports. */
    private static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) revert(player, true);
    }

    private static void teleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) revert(player, true);
    }

    /** Starts a fusion with the vendor's cutscene (none is played here) and tells the bond's message. */
    private static void activate(ServerPlayer player, Object cutscene) {
        player.m_213846_(net.minecraft.network.chat.Component.m_237113_("The Demon/Glind Potara bond is permanent; only a Dragon wish can undo it. "));
    }

    /** Commits a fusion that took place in a cutscene; false when it did not take (none takes here). */
    private static boolean commitVirtualFusion(ServerPlayer survivor, UUID partner, String recipeOverride, String earringChoice,
                                               FusionMethod kind, Object process, String origin) { return false; }
}
