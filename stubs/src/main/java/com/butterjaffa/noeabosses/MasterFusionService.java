/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: fusions with a master (a player
   who wears the right Potara earring and uses the left one at a master fuses with that master; a change of dimension or a
   teleport ends it), the spars won against masters, and ending a fusion. */
package com.butterjaffa.noeabosses;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class MasterFusionService {
    /** A master fusion's session id in the player's V090Data (saved with the player) starts with this. */
    private static final String MASTER = "master:";
    /** Spars won per player and master. */
    private static final Map<UUID, Map<String, Integer>> VICTORIES = new ConcurrentHashMap<>();

    private MasterFusionService() {}

    /** Puts the master fusion's handlers on the Forge bus, as Noea's mod does. */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.EntityInteract.class, MasterFusionService::interact);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerChangedDimensionEvent.class, MasterFusionService::dimension);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityTeleportEvent.class, MasterFusionService::teleport);
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && V090Data.getOrMigrate(player).fusionSessionId.startsWith(MASTER);
    }

    public static void fuse(ServerPlayer player, String master) {
        V090Data.getOrMigrate(player).fusionSessionId = MASTER + master;
    }

    /** Ends the player's master fusion; forced says it was not their own choice. */
    public static void revert(ServerPlayer player, boolean forced) {
        if (!isActive(player)) return;
        V090Data.getOrMigrate(player).fusionSessionId = "";
        V090Data.getOrMigrate(player).fusionPartner = null;
    }

    /** A right-click on a master by a player who wears the right earring and holds the left one: the earring is used up
     *  and the two fuse. */
    private static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof MastersEntity master) || isActive(player)) return;
        ItemStack worn = wornEarring(player);
        if (worn.m_41619_() || !wornRightPotara(player)) return;
        ItemStack left = heldMatchingLeftPotara(player);
        if (left.m_41619_() || !(consumeMasterPotara(player) || consumeForceLeftPotara(player, left))) return;
        String name = master.getMasterName();
        if (name.isEmpty()) name = EntityType.m_20613_(master.m_6095_()).m_135815_().replaceFirst("^master_", "");
        activate(player, null);
        if (commitVirtualFusion(player, master.m_20148_(), null, ForgeRegistries.ITEMS.getKey(worn.m_41720_()).toString(),
                FusionMethod.POTARA, null, name)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** The first Potara earring the player wears, either one, else the empty stack. */
    private static ItemStack wornEarring(ServerPlayer player) {
        var curios = CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isEmpty()) return ItemStack.f_41583_;
        return curios.get().findFirstCurio(MasterFusionService::lambda$wornEarring$1).map(SlotResult::stack).orElse(ItemStack.f_41583_);
    }

    private static boolean wornRightPotara(ServerPlayer player) {
        var curios = CuriosApi.getCuriosInventory(player).resolve();
        return curios.isPresent() && curios.get().findFirstCurio(MasterFusionService::lambda$wornRightPotara$4).isPresent();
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

    /** Uses up the Potara pair of a master fusion: the worn right earring and the held left one; false when there is none. */
    private static boolean consumeMasterPotara(ServerPlayer player) {
        var curios = CuriosApi.getCuriosInventory(player).resolve();
        var right = curios.flatMap(c -> c.findFirstCurio(MasterFusionService::lambda$wornRightPotara$4));
        ItemStack left = heldMatchingLeftPotara(player);
        if (right.isEmpty() || left.m_41619_()) return false;
        CuriosApi.unequip(player, right.get().slotContext().identifier(), right.get().slotContext().index());
        left.m_41774_(1);
        return true;
    }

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

    /** Starts a fusion with the vendor's cutscene (none is played here) and tells the bond's message to a race whose bond is permanent. */
    private static void activate(ServerPlayer player, Object cutscene) {
        String race = StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getCharacter().getRace()).orElse(null);
        if (isPermanentPotaraRace(race)) {
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("The Demon/Glind Potara bond is permanent; only a Dragon wish can undo it. "));
        }
    }

    /** Commits a fusion that took place in a cutscene: the survivor is fused with the partner, the master named by origin;
     *  false when the survivor is fused already. */
    private static boolean commitVirtualFusion(ServerPlayer survivor, UUID partner, String recipeOverride, String earringChoice,
                                               FusionMethod kind, Object process, String origin) {
        if (survivor == null || isActive(survivor)) return false;
        fuse(survivor, origin);
        V090Data.getOrMigrate(survivor).fusionPartner = partner;
        return true;
    }
}
