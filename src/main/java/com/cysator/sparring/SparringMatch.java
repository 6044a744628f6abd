/*
 * One running spar: who fights whom, where, for what, and where the player goes back to. of builds
 * it when the spar starts, taking the player's place, facing and health at that moment and the
 * level's time, so the countdown ends three seconds later and the spar runs out ten minutes after
 * its start. toNbt and fromNbt carry it through the player's persistent data, so a spar cut off by
 * a shutdown can be unwound at the next login.
 */
package com.cysator.sparring;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A spar in progress, and everything needed to end it properly. */
public record SparringMatch(UUID player, UUID opponent, String fighter, ResourceKey<Level> level,
        BlockPos arenaCentre, boolean ourPlatform, int reward, long beginsAt, long endsAt,
        BlockPos playerSpot, Vec3 returnTo, float returnYaw, float returnPitch, float startHealth) {

    /** The countdown before the opponent wakes. */
    public static final long COUNTDOWN = 60L;
    /** How long a spar may run, from its start. */
    public static final long LENGTH = 12000L;

    /** A spar starting now, with the player still where he came from. */
    public static SparringMatch of(ServerPlayer player, UUID opponent, String fighter, BlockPos centre,
                                   int reward, boolean ourPlatform, BlockPos playerSpot) {
        long now = player.m_9236_().m_46467_();
        return new SparringMatch(player.m_20148_(), opponent, fighter, player.m_9236_().m_46472_(),
                centre, ourPlatform, reward, now + COUNTDOWN, now + LENGTH, playerSpot,
                player.m_20182_(), player.m_146908_(), player.m_146909_(), player.m_21223_());
    }

    /** Writes the whole spar. */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("opponent", opponent);
        tag.m_128359_("fighter", fighter);
        tag.m_128359_("level", level.m_135782_().toString());
        tag.m_128356_("centre", arenaCentre.m_121878_());
        tag.m_128379_("ourPlatform", ourPlatform);
        tag.m_128405_("reward", reward);
        tag.m_128356_("beginsAt", beginsAt);
        tag.m_128356_("endsAt", endsAt);
        tag.m_128356_("spot", playerSpot.m_121878_());
        tag.m_128347_("x", returnTo.f_82479_);
        tag.m_128347_("y", returnTo.f_82480_);
        tag.m_128347_("z", returnTo.f_82481_);
        tag.m_128350_("yaw", returnYaw);
        tag.m_128350_("pitch", returnPitch);
        tag.m_128350_("health", startHealth);
        return tag;
    }

    /**
     * The spar stored for this player, or null when nothing (readable) is stored. A spar read
     * back after {@code now} has passed its end is still returned: it is there to be unwound.
     */
    public static SparringMatch fromNbt(CompoundTag tag, UUID player, long now) {
        if (tag == null || player == null || !tag.m_128403_("opponent") || !tag.m_128441_("level")) return null;
        ResourceLocation where = ResourceLocation.m_135820_(tag.m_128461_("level"));
        if (where == null) return null;
        return new SparringMatch(player, tag.m_128342_("opponent"), tag.m_128461_("fighter"),
                ResourceKey.m_135785_(Registries.f_256858_, where), BlockPos.m_122022_(tag.m_128454_("centre")),
                tag.m_128471_("ourPlatform"), tag.m_128451_("reward"), tag.m_128454_("beginsAt"),
                tag.m_128454_("endsAt"), BlockPos.m_122022_(tag.m_128454_("spot")),
                new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")),
                tag.m_128457_("yaw"), tag.m_128457_("pitch"), tag.m_128457_("health"));
    }
}
