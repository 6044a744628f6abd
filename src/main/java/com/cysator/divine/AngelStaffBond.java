/*
 * Ties each Angel Staff to one player through a bond number kept both on the item and in the
 * player's persisted data. Every bind raises the player's counter and stamps the new value on the
 * staff, so check treats any staff carrying an older number as faded. Staffs are handed out in
 * three ways: once automatically to Angel-race characters by a periodic tick, on taking the Angel
 * Path, or on request through reclaim behind a cooldown. On death, working staffs are pulled from
 * the drops into a kept list in the same record and given back on respawn or on a login while
 * alive.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.SparkingItems;
import com.cysator.angelpath.AngelPath;
import com.cysator.race.AngelRace;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelStaffBond {

    public static final String OWNER = "cysator_staff_owner";
    public static final String OWNER_NAME = "cysator_staff_owner_name";
    public static final String BOND = "cysator_staff_bond";

    public static final String TEACHER = "cysator_staff_teacher";

    private static final String RECORD = "cysator_angel_staff";
    private static final String KEPT = "kept";

    private static final long RECLAIM_COOLDOWN_TICKS = 6000L;

    private AngelStaffBond() {}

    /**
     * Returns the staff record nested under the persisted compound; when either level is absent
     * the result is a fresh tag not yet attached to the player, which is why every change goes
     * back through save.
     */
    private static CompoundTag record(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        return persisted.m_128469_(RECORD);
    }

    /**
     * Writes the record back at both levels so a freshly created record or persisted compound
     * actually reaches the player's data.
     */
    private static void save(Player player, CompoundTag r) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(RECORD, r);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Zero for a player never bound, since the record then holds no bond value.
     */
    public static int currentBond(Player player) {
        return record(player).m_128451_("bond");
    }

    /**
     * Angels by race, or anyone at Angel Path stage 1 or higher, may reclaim a staff.
     */
    public static boolean entitled(ServerPlayer player) {
        return AngelRace.is(player) || AngelStaffAccess.pathStage(player) >= 1;
    }

    public enum Check { OK, UNBOUND, NOT_YOURS, FADED }

    public static boolean isStaff(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(SparkingItems.ANGEL_STAFF.get());
    }

    /**
     * Order matters: an untagged staff is UNBOUND before ownership is compared, and only the
     * owner's staff is compared by bond. Example: a player whose counter is 3 holding their staff
     * stamped 2 gets FADED.
     */
    public static Check check(ServerPlayer player, ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        if (tag == null || !tag.m_128403_(OWNER)) return Check.UNBOUND;
        if (!tag.m_128342_(OWNER).equals(player.m_20148_())) return Check.NOT_YOURS;
        if (tag.m_128451_(BOND) != currentBond(player)) return Check.FADED;
        return Check.OK;
    }

    /**
     * Raises the bond counter and marks the player as granted before stamping the staff, so every
     * staff bound earlier to this player fails check from now on.
     */
    public static void bind(ServerPlayer player, ItemStack staff) {
        CompoundTag r = record(player);
        int bond = r.m_128451_("bond") + 1;
        r.m_128405_("bond", bond);
        r.m_128379_("granted", true);
        save(player, r);

        CompoundTag tag = staff.m_41784_();
        tag.m_128362_(OWNER, player.m_20148_());
        tag.m_128359_(OWNER_NAME, player.m_36316_().getName());
        tag.m_128405_(BOND, bond);

        // A recognised teacher is recorded on the staff and shown in its custom name, styled not
        // italic in that domain's secondary colour; otherwise a teacher left from an earlier bind
        // is removed together with the custom name.
        int teacher = AngelPath.teacher(player);
        if (Domains.ours(teacher)) {
            Domains.Domain taught = Domains.of(teacher);
            tag.m_128405_(TEACHER, teacher);
            staff.m_41714_(Component.m_237110_("item.cysator.angel_staff.taught", taught.angel().display())
                    .m_130938_(style -> style.m_131155_(false)
                            .m_131148_(TextColor.m_131266_(taught.secondary()))));
        } else if (tag.m_128441_(TEACHER)) {
            tag.m_128473_(TEACHER);
            staff.m_41787_();
        }

    }

    private static ItemStack newStaff(ServerPlayer player) {
        ItemStack staff = new ItemStack(SparkingItems.ANGEL_STAFF.get());
        bind(player, staff);
        return staff;
    }

    /**
     * Looks through the main and off-hand inventory lists, then every ender chest slot; only a
     * staff passing check counts, so faded or foreign staffs never block a new one.
     */
    private static boolean carriesWorkingStaff(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_)
            if (isStaff(stack) && check(player, stack) == Check.OK) return true;
        for (ItemStack stack : player.m_150109_().f_35976_)
            if (isStaff(stack) && check(player, stack) == Check.OK) return true;
        for (int slot = 0; slot < player.m_36327_().m_6643_(); slot++) {
            ItemStack stack = player.m_36327_().m_8020_(slot);
            if (isStaff(stack) && check(player, stack) == Check.OK) return true;
        }
        return false;
    }

    /**
     * Falls back to dropping the stack at the player when the inventory can't take it.
     */
    private static void give(ServerPlayer player, ItemStack staff) {
        if (!player.m_150109_().m_36054_(staff)) player.m_36176_(staff, false);
    }

    /**
     * Runs only once per player: the granted flag set by bind stops later calls, and players
     * without a created character or not of the Angel race are skipped.
     */
    public static void grantIfDue(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return;

        if (!AngelRace.is(data)) return;
        if (record(player).m_128471_("granted")) return;
        give(player, newStaff(player));
        player.m_213846_(Component.m_237115_("message.cysator.angel_staff.granted")
                .m_130940_(ChatFormatting.AQUA));
        CysaTor.LOGGER.info("[AngelStaff] {} received their staff (bond {}).",
                player.m_36316_().getName(), currentBond(player));
    }

    /**
     * Refuses while staffs wait in the kept list, because binding a new one would raise the
     * counter and leave those returned staffs faded.
     */
    public static boolean grantForPath(ServerPlayer player) {
        if (carriesWorkingStaff(player)) return false;
        if (!record(player).m_128437_(KEPT, 10).isEmpty()) return false;
        give(player, newStaff(player));
        CysaTor.LOGGER.info("[AngelStaff] {} took the Angel Path oath and received a staff (bond {}).",
                player.m_36316_().getName(), currentBond(player));
        return true;
    }

    /**
     * Returns null on success and otherwise the message to show the player.
     */
    public static Component reclaim(ServerPlayer player) {
        if (!entitled(player)) return Component.m_237115_("message.cysator.angel_staff.not_entitled");
        if (carriesWorkingStaff(player)) return Component.m_237115_("message.cysator.angel_staff.still_have");

        CompoundTag r = record(player);
        long now = player.m_284548_().m_46467_();
        long last = r.m_128454_("reclaimedAt");
        // Requiring now to be at least last ignores a stored time ahead of the current game time.
        // Example: 1000 ticks after the last reclaim, wait is ceil(5000 / 20) = 250 seconds.
        if (r.m_128441_("reclaimedAt") && now >= last && now - last < RECLAIM_COOLDOWN_TICKS) {
            int wait = (int) Math.ceil((RECLAIM_COOLDOWN_TICKS - (now - last)) / 20.0);
            return Component.m_237110_("message.cysator.angel_staff.reclaim_wait", wait);
        }

        give(player, newStaff(player));
        // Re-read because bind saved the record itself; saving the earlier copy could lose the
        // bond and granted values it wrote.
        r = record(player);
        r.m_128356_("reclaimedAt", now);
        save(player, r);
        CysaTor.LOGGER.info("[AngelStaff] {} reclaimed a staff (bond {}).",
                player.m_36316_().getName(), currentBond(player));
        return null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Every 40 ticks at offset 7 (ticks 7, 47, 87 and so on) rather than every tick.
        if (player.f_19797_ % 40 != 7) return;
        grantIfDue(player);
    }

    // Working staffs are held back from the death drops and handed back on respawn or login.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        // Runs at low priority so handlers at normal priority change the drops first; a cancelled
        // event is left alone.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;

        ListTag kept = new ListTag();
        Iterator<ItemEntity> drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            ItemStack stack = drops.next().m_32055_();
            if (isStaff(stack) && check(player, stack) == Check.OK) {
                // Each stack is saved as a compound and its entity removed from the drops, so it
                // never lands on the ground.
                kept.add(stack.m_41739_(new CompoundTag()));
                drops.remove();
            }
        }
        if (kept.isEmpty()) return;
        CompoundTag r = record(player);
        // Appended to any list still waiting, so staffs from an earlier death not yet handed back
        // aren't lost.
        ListTag already = r.m_128437_(KEPT, 10);
        already.addAll(kept);
        r.m_128365_(KEPT, already);
        save(player, r);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) returnKept(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in dead gets the staffs on respawn instead.
        if (event.getEntity() instanceof ServerPlayer player && player.m_6084_()) returnKept(player);
    }

    private static void returnKept(ServerPlayer player) {
        CompoundTag r = record(player);
        ListTag kept = r.m_128437_(KEPT, 10);
        if (kept.isEmpty()) return;
        // The list is cleared and saved before the staffs are given, so each is handed back only
        // once; empty stacks from unreadable entries are skipped.
        r.m_128473_(KEPT);
        save(player, r);
        for (int i = 0; i < kept.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(kept.m_128728_(i));
            if (!stack.m_41619_()) give(player, stack);
        }
    }

    /**
     * Null for a staff with no owner tag.
     */
    public static UUID owner(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        return tag == null || !tag.m_128403_(OWNER) ? null : tag.m_128342_(OWNER);
    }
}
