/*
 * Builds one DomainStateS2CPacket and sends it to the player. The packet holds the player's
 * sanctuary site or current universe, their Angel Path teacher and offered teacher, their
 * Destroyer universe and rank ordinal, the charted-sanctuary mask and the learned-lesson mask. The
 * three Forge player events below resend it on login, respawn and change of dimension. Other code
 * calls sync directly after changing any of these values.
 */
package com.cysator.divine;

import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.Lessons;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.DomainStateS2CPacket;
import com.cysator.net.UltraNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The domain state the client needs, pushed on login, on respawn and on a change of dimension:
 * which universe the player stands in, their angel teacher and the one offered to them, their
 * Destroyer office and rank, the charted sanctuaries and the learned lessons.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DomainState {

    private DomainState() {}

    public static void sync(ServerPlayer player) {
        if (player.f_8906_ == null) return; // no connection yet
        int site = Sanctuaries.siteOf(player);
        // Inside a sanctuary, its universe counts as where the player is.
        int universe = site != 0 ? site : MultiverseService.here(player);
        // The teacher is sent only from stage 1 upward; below that the packet carries 0 whatever
        // AngelPath has stored.
        int teacher = AngelPath.stage(player) >= 1 ? AngelPath.teacher(player) : 0;
        int offered = AngelPath.offeredTeacher(player);
        int admin = 0;
        int rank = 0;
        // If universeOf succeeds and rank then throws, admin keeps the universe already read while
        // rank stays 0. Only RuntimeException is caught here.
        try {
            admin = DestroyerDomains.universeOf(player);
            rank = DestroyerDomains.rank(player).ordinal();
        } catch (RuntimeException ignored) {
            // Destroyer data unavailable: sent as none.
        }
        // -1 is sent when lessons are switched off, which differs from 0, an empty mask.
        int lessons = Lessons.enabled() ? Lessons.learnedMask(player) : -1;
        UltraNetwork.toPlayer(player, new DomainStateS2CPacket(
                universe, teacher, offered, admin, rank, Sanctuaries.chartedMask(player), lessons));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }
}
