/*
 * Records, in the player's persistent data, where a player stood and how they could move before a
 * fight, and later puts that back. remember writes one mark and never overwrites it, so the first
 * call wins until restore or forget removes it. restore reapplies game mode, flight and position
 * and deletes the mark, while homeOf only reads its dimension.
 */
package com.cysator.tournament;

import com.cysator.CysaTor;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Remembers where a player stood before a fight - position, game mode and flight - and puts
 * them back afterwards. The mark lives in the player's persistent data.
 */
public final class WayBack {

    /**
     * Key of the mark inside persistent data; has, remember, restore, forget and homeOf all use
     * it.
     */
    private static final String TAG = "cysator_way_back";

    private WayBack() {}

    public static boolean has(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128441_(TAG);
    }

    /**
     * Stores the player's current place and state. Does nothing if a mark is already stored.
     */
    public static void remember(ServerPlayer player) {
        // The has check keeps the first place; a second call before restore would otherwise record
        // the arena as home.
        if (player == null || has(player)) return;

        CompoundTag mark = new CompoundTag();
        mark.m_128359_("level", player.m_9236_().m_46472_().m_135782_().toString());
        mark.m_128347_("x", player.m_20185_());
        mark.m_128347_("y", player.m_20186_());
        mark.m_128347_("z", player.m_20189_());
        mark.m_128350_("yaw", player.m_146908_());
        mark.m_128350_("pitch", player.m_146909_());
        // Stored by game mode name; restore parses it back and falls back to survival when the
        // name is unknown.
        mark.m_128359_("mode", player.f_8941_.m_9290_().m_46405_());
        // Flight abilities, so they can be put back.
        mark.m_128379_("ableToFly", player.m_150110_().f_35936_);
        mark.m_128379_("flying", player.m_150110_().f_35935_);
        // Whether the Fly skill was active.
        mark.m_128379_("flySkill", flying(player));

        player.getPersistentData().m_128365_(TAG, mark);
    }

    /**
     * False when the player has no stats data or no skill named fly.
     */
    private static boolean flying(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
            .map(data -> {
                Skill fly = data.getSkills().getSkill("fly");
                return fly != null && fly.isActive();
            })
            .orElse(false);
    }

    public static void forget(ServerPlayer player) {
        if (player != null) player.getPersistentData().m_128473_(TAG);
    }

    /**
     * Brings the player home. Returns whether there was a mark to bring them back by.
     *
     * <p>Clears the mark even when the origin dimension cannot be loaded; the player then stays
     * where they stand.
     */
    public static boolean restore(ServerPlayer player) {
        if (player == null || !has(player)) return false;

        CompoundTag mark = player.getPersistentData().m_128469_(TAG);
        // Removed before anything is applied, so even an unloadable dimension leaves no mark and a
        // later restore returns false.
        player.getPersistentData().m_128473_(TAG);

        // Changing game mode rewrites the ability flags, so the saved flight values are applied
        // after it.
        player.m_143403_(GameType.m_46402_(mark.m_128461_("mode"), GameType.SURVIVAL));
        // Clear no-gravity and invulnerability.
        player.m_20242_(false);
        player.m_20331_(false);
        player.m_150110_().f_35936_ = mark.m_128471_("ableToFly");
        player.m_150110_().f_35935_ = mark.m_128471_("flying");
        // Sends the changed abilities to the client.
        player.m_6885_();

        // The skill is switched back on only if it was active when remembered; giveFlightBack then
        // allows flight without setting the player flying.
        if (mark.m_128471_("flySkill")) giveFlightBack(player);

        // Looks up the saved dimension on this server; no server or an unknown dimension leaves
        // home null and the player is not moved.
        ServerLevel home = player.m_20194_() == null ? null
            : player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.m_135820_(mark.m_128461_("level"))));
        if (home != null) {
            player.m_8999_(home, mark.m_128459_("x"), mark.m_128459_("y"), mark.m_128459_("z"),
                mark.m_128457_("yaw"), mark.m_128457_("pitch"));
        }

        CysaTor.LOGGER.info("[Arena] {} still carried a way home from a fight that is gone; put back{}.",
            player.m_36316_().getName(), home == null ? " where he stood - his dimension would not load" : "");
        return true;
    }

    /** Only if the player has learned the Fly skill. */
    private static void giveFlightBack(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            Skill fly = data.getSkills().getSkill("fly");
            // A missing fly skill or one at level zero stays off, even when the mark says it was
            // active.
            if (fly == null || fly.getLevel() <= 0) return;
            fly.setActive(true);
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            // Syncs progression to the player and to everyone tracking them.
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        });
    }

    /** The dimension the player would be returned to, or null if there is no mark. */
    public static ResourceKey<Level> homeOf(ServerPlayer player) {
        // Reads the mark without removing it, unlike restore.
        if (!has(player)) return null;
        ResourceLocation location = ResourceLocation.m_135820_(player.getPersistentData().m_128469_(TAG).m_128461_("level"));
        return location == null ? null : ResourceKey.m_135785_(Registries.f_256858_, location);
    }
}
