/*
 * Remembers, in a player's persistent data, where he stood before a v2 fight, and puts him back
 * there afterwards. The first mark stands until it is used, so a second remember before a restore
 * does not make the ring his way home. Kept on the player, the mark outlives a restart: a player
 * whose fight did not outlive the server is put back when he logs in.
 */
package com.cysator.arena.v2;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** The way back from the ring. */
public final class Return {

    private static final String TAG = "cysator_v2_return";

    private Return() {}

    /** Notes where the player stands now, unless a mark is already kept. */
    public static void remember(ServerPlayer player) {
        if (player == null || player.getPersistentData().m_128441_(TAG)) return;
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("level", player.m_9236_().m_46472_().m_135782_().toString());
        mark.m_128347_("x", player.m_20185_());
        mark.m_128347_("y", player.m_20186_());
        mark.m_128347_("z", player.m_20189_());
        mark.m_128350_("yaw", player.m_146908_());
        mark.m_128350_("pitch", player.m_146909_());
        player.getPersistentData().m_128365_(TAG, mark);
    }

    /** Puts the player back where he was noted and drops the mark; false when there was none. */
    public static boolean restore(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128441_(TAG)) return false;
        CompoundTag mark = player.getPersistentData().m_128469_(TAG);
        player.getPersistentData().m_128473_(TAG);
        ResourceLocation where = ResourceLocation.m_135820_(mark.m_128461_("level"));
        ServerLevel level = where == null || player.m_20194_() == null ? null
                : player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, where));
        if (level == null) level = player.m_284548_();
        player.m_8999_(level, mark.m_128459_("x"), mark.m_128459_("y"), mark.m_128459_("z"),
                mark.m_128457_("yaw"), mark.m_128457_("pitch"));
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0F;
        return true;
    }
}
