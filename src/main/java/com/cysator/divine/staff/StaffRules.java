/*
 * Gathers the checks and side effects that every staff function shares before and after it acts. A
 * function usually asks busy and canPay first, then pays ki, starts a cooldown, and sends effect
 * packets built by fx, which are tinted with the bearer's light. Cooldowns are stored in the
 * player's persisted data as an absolute overworld game time plus their full length, so they
 * survive relogs. Party helpers and reachable decide which other players a function may carry
 * along.
 */
package com.cysator.divine.staff;

import com.butterjaffa.noeabosses.AtmosphereTravelService;
import com.butterjaffa.noeabosses.SparringMatchService;
import com.butterjaffa.noeabosses.TournamentOfPowerMatchService;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.Lessons;
import com.cysator.conquest.ConquestMarks;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.Domains;
import com.cysator.divine.GodChamberWaves;
import com.cysator.journal.Whereabouts;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.multiverse.WhisDeparture;
import com.cysator.net.AngelStaffViewS2CPacket;
import com.cysator.net.StaffFx;
import com.cysator.net.UltraNetwork;
import com.cysator.party.PartySettings;
import com.cysator.sparring.SparringService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/** Shared helpers for the staff: busy checks, ki costs, cooldowns kept in the
 * player's persisted data, the staff's light, party lookups, moving players,
 * world names and effect packets. */
public final class StaffRules {
    private StaffRules() {}

    // ───────── busy checks ─────────

    /** Why the bearer can't use the staff right now, or null when nothing
     * stands in the way. */
    public static Component busy(ServerPlayer player) {
        // The trial check sits outside the try block, so a failure there is not swallowed.
        if (GodChamberWaves.running(player)) return Component.m_237115_("message.cysator.angel_staff.busy_trial");
        try {
            if (TournamentOfPowerMatchService.isActive(player)
                    || SparringMatchService.isPlayerBusyForFeature(player.m_20148_())
                    || SparringService.isSparring(player.m_20148_())
                    || player.m_19880_().contains("noeabosses.story_protected")) {
                return Component.m_237115_("message.cysator.angel_staff.busy_match");
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A failing check from another mod counts as not busy.
        }
        try {
            if (WhisDeparture.departing(player) || PodVoyage.voyaging(player) || PodUniverseJump.jumping(player)
                    || BlackHoleRift.falling(player) || AtmosphereTravelService.active(player)) {
                return Component.m_237115_("message.cysator.angel_staff.busy_journey");
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A failing check from another mod counts as not busy.
        }
        return null;
    }

    // ───────── ki ─────────

    public static StatsData stats(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    public static boolean canPay(ServerPlayer player, float share) {
        StatsData stats = stats(player);
        // Share is a fraction of maximum energy: with a maximum of 1000 and a share of 0.25, at
        // least 250 ki is needed. A player with no stats can never pay.
        return stats != null && stats.getResources().getCurrentEnergy() >= stats.getMaxEnergy() * share;
    }

    public static boolean pay(ServerPlayer player, float share) {
        StatsData stats = stats(player);
        if (stats == null) return false;
        float cost = stats.getMaxEnergy() * share;
        // Rechecks the balance itself, so pay never leaves energy below zero even when canPay was
        // not called first.
        if (stats.getResources().getCurrentEnergy() < cost) return false;
        stats.getResources().removeEnergy(cost);
        return true;
    }

    public static Component noKi(AngelStaff.Function function) {
        // The function's id selects its translated name, and its cost percentage fills the second
        // placeholder.
        return Component.m_237110_("message.cysator.angel_staff.no_ki",
                Component.m_237115_("gui.cysator.angel_staff.fn." + function.id()),
                function.costPct());
    }

    // ───────── cooldowns kept in the player's persisted data ─────────

    private static final String COOLDOWNS = "cysator_staff_cooldowns";

    private static long now(ServerPlayer player) {
        // Always reads the overworld's game time, so cooldowns tick the same way whichever
        // dimension the player is in.
        return player.f_8924_.m_129783_().m_46467_();
    }

    public static int cooldownLeft(ServerPlayer player, String key) {
        // A missing key reads as 0, which is always in the past, so an unknown cooldown reports 0
        // ticks left.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        long readyAt = persisted.m_128469_(COOLDOWNS).m_128454_(key);
        // For example, ready at 1200 with the time now at 1000 gives 200. The result is clamped
        // into int range.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, readyAt - now(player)));
    }

    /** Full length of the running cooldown, never less than what is left; 0 when
     * none is running. */
    public static int cooldownTotal(ServerPlayer player, String key) {
        if (cooldownLeft(player, key) <= 0) return 0;
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // The stored length can be smaller than what is left when the ready time was written by
        // other code, hence the max below.
        int total = persisted.m_128469_(COOLDOWNS).m_128451_(key + "_of");
        return Math.max(total, cooldownLeft(player, key));
    }

    public static void startCooldown(ServerPlayer player, String key, int ticks) {
        var root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag cooldowns = persisted.m_128469_(COOLDOWNS);
        // Lessons.shorten may reduce the length, and both the ready time and the length store the
        // shortened value.
        int shortened = Lessons.shorten(player, ticks);
        cooldowns.m_128356_(key, now(player) + shortened);
        cooldowns.m_128405_(key + "_of", shortened);
        // The nested compounds are put back explicitly, because a compound read for an absent key
        // is a fresh tag that is not yet attached to its parent.
        persisted.m_128365_(COOLDOWNS, cooldowns);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /** Removes every staff cooldown from the player. */
    public static void clearCooldowns(ServerPlayer player) {
        var root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128473_(COOLDOWNS);
        root.m_128365_("PlayerPersisted", persisted);
    }

    public static Component waiting(int ticksLeft) {
        // Rounds ticks up to whole seconds: 21 ticks shows 2, 20 shows 1, and 0 shows 0.
        return Component.m_237110_("gui.cysator.angel_staff.status_cooldown", (ticksLeft + 19) / 20);
    }

    // ───────── the light: the teacher's domain colour, Whis's otherwise ─────────

    public static final int WHIS_LIGHT = 0xCDBBFF;

    public static int light(Player player) {
        int teacher = AngelPath.teacher(player);
        // Masking keeps only the RGB bits of the domain's secondary colour.
        return Domains.ours(teacher) ? Domains.of(teacher).secondary() & 0xFFFFFF : WHIS_LIGHT;
    }

    // ───────── the party: who counts, who comes along ─────────

    public static List<ServerPlayer> party(ServerPlayer player) {
        List<ServerPlayer> out = new ArrayList<>();
        try {
            if (PartyManager.isInParty(player)) {
                for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
                    // Leaves out the player themself and any member for whom that check is true.
                    if (member != player && !member.m_9232_()) out.add(member);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return out;
    }

    /** Whether two distinct players share a party; false if the party lookup fails. */
    public static boolean sameParty(ServerPlayer first, ServerPlayer second) {
        try {
            return first != second && PartyManager.areInSameParty(first, second);
        } catch (RuntimeException | LinkageError unknown) {
            return false;
        }
    }

    /** Whether the member has chosen to come along with the party. */
    public static boolean comesAlong(ServerPlayer member) {
        return PartySettings.get(member.f_8924_).comesAlong(member.m_20148_());
    }

    public static boolean reachable(ServerPlayer other) {
        // Only a living player who is not spectating, not sleeping and not busy counts as
        // reachable.
        return other.m_6084_() && !other.m_5833_() && !other.m_5803_() && busy(other) == null;
    }

    // ───────── moving players ─────────

    /** Teleports the player there; if they are still in that level but not at the
     * target, moves them there directly. */
    public static void carry(ServerPlayer who, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        who.m_8999_(level, x, y, z, yaw, pitch);
        // The second move runs only when the player is in the target level and still more than
        // 0.01 blocks from the target (the squared distance is compared with 0.0001).
        if (who.m_9236_() == level && who.m_20275_(x, y, z) > 1.0E-4D) who.m_7678_(x, y, z, yaw, pitch);
    }

    // ───────── naming the world ─────────

    /** Name of the player's world: the planet's name when one is set, "Earth" in
     * the overworld, otherwise the dimension path in title case. */
    public static String worldName(ServerPlayer player) {
        try {
            long planet = Whereabouts.planet(player);
            // A planet value of 0 means none is set, so the dimension name is used.
            if (planet != 0L) {
                String name = ConquestMarks.worldName(player, planet);
                if (name != null && !name.isBlank()) return name;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Falls back to the dimension's name when the planet lookup fails.
        }
        if (player.m_9236_().m_46472_().equals(Level.f_46428_)) return "Earth";
        String path = player.m_9236_().m_46472_().m_135782_().m_135815_();
        StringBuilder out = new StringBuilder();
        // A path such as "deep_sea/base" becomes "Deep Sea Base"; empty pieces from doubled
        // separators are skipped.
        for (String word : path.split("[_/]")) {
            if (word.isEmpty()) continue;
            out.append(out.length() == 0 ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // Gives "Elsewhere" only when the path holds nothing but separators.
        return out.length() == 0 ? "Elsewhere" : out.toString();
    }

    // ───────── effect packets ─────────

    public static void show(ServerLevel level, StaffFx fx) {
        // Sends the effect to every player within 96 blocks of its position in this level's
        // dimension.
        UltraNetwork.CHANNEL.send(PacketDistributor.NEAR.with(
                () -> new PacketDistributor.TargetPoint(fx.x(), fx.y(), fx.z(), 96.0D, level.m_46472_())),
                AngelStaffViewS2CPacket.of(fx));
    }

    /** Sends the effect to this player alone, if they are connected. */
    public static void show(ServerPlayer player, StaffFx fx) {
        if (player.f_8906_ != null) UltraNetwork.toPlayer(player, AngelStaffViewS2CPacket.of(fx));
    }

    public static StaffFx fx(int kind, ServerPlayer bearer, Entity subject, double x, double y, double z, float size, int ticks) {
        // A missing bearer or subject is sent as entity id 0, and without a bearer the effect
        // takes Whis's light.
        return new StaffFx(kind, bearer == null ? 0 : bearer.m_19879_(), subject == null ? 0 : subject.m_19879_(),
                x, y, z, size, ticks, bearer == null ? WHIS_LIGHT : light(bearer));
    }
}
