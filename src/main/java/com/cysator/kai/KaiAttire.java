/*
 * Decides the Kai coat from `KaiProfile`: rank 3 or more unlocks it, a put-away flag hides it, and
 * a stored hue is either a multiple of 15 or `CLASSIC`. `toggle` and `shiftHue` change the
 * profile, then `sync` sends a `KaiAttireS2CPacket` with the UUID, worn flag and colour to the
 * players around. Login, respawn, dimension change and start of tracking resend that state so
 * viewers stay current. Every write and send path returns early when an add-on is present.
 */
package com.cysator.kai;

import com.cysator.net.KaiAttireS2CPacket;
import com.cysator.net.UltraNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Kai coat: whether a player may wear it, whether it is worn, and its
 * colour, synced to the players around.
 *
 * <p>Nothing here runs while an add-on is present. Other mods can read
 * {@link #unlocked}, {@link #worn} (unlocked and not put away), {@link #rgb}
 * and {@link #colour} (the player's own colour).
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class KaiAttire {

    private KaiAttire() {}

    /** The hue value meaning "classic", every real hue is 0..345. */
    public static final int CLASSIC = -1;

    /** The classic colour as an RGB value. */
    public static final int CLASSIC_RGB = 0x4A3C8C;

    /** The hue wheel advances in steps of 15 degrees. */
    public static final int HUE_STEP = 15;

    /** Wearable from rank 3 on. */
    public static boolean unlocked(Player player) {
        return KaiProfile.rank(player) >= 3;
    }

    /** Unlocked and not put away by the player. */
    public static boolean worn(Player player) {
        return unlocked(player) && !KaiProfile.coatPutAway(player);
    }

    /** A wheel value as the actual colour. */
    public static int rgb(int hue) {
        if (hue == CLASSIC) return CLASSIC_RGB;
        // The hue goes to `Mth.m_14169_` as a fraction of a full turn with the fixed values 0.55
        // and 0.62, and the result is masked to its low 24 bits.
        return Mth.m_14169_(hue / 360f, 0.55f, 0.62f) & 0xFFFFFF;
    }

    public static int colour(Player player) {
        return rgb(KaiProfile.coatHue(player));
    }

    // === TOGGLING ===

    /** Puts the coat away or back on. */
    public static void toggle(ServerPlayer player) {
        if (KaiCompat.addonPresent() || !unlocked(player)) return;
        KaiProfile.setCoatPutAway(player, !KaiProfile.coatPutAway(player));
        sync(player);
    }

    /** Turns the hue wheel one notch, wrapping through the classic colour. */
    public static void shiftHue(ServerPlayer player, int direction) {
        if (KaiCompat.addonPresent() || !unlocked(player)) return;
        int hue = KaiProfile.coatHue(player);
        // Integer division floors a hue that is not a multiple of 15, so 20 gives index 1 and the
        // next step lands on 30. Going up from 345, index 23 becomes 24, which wraps to -1, the
        // classic colour. Going down from classic, -2 wraps to 23, which is 345.
        int index = hue == CLASSIC ? -1 : hue / HUE_STEP;
        int size = 360 / HUE_STEP; // 24, the value -1 is the classic colour on top of it
        index += direction > 0 ? 1 : -1;
        if (index >= size) index = -1;
        else if (index < -1) index = size - 1;
        KaiProfile.setCoatHue(player, index < 0 ? CLASSIC : index * HUE_STEP);
        sync(player);
    }

    // === SYNC ===

    private static KaiAttireS2CPacket packet(ServerPlayer player) {
        return new KaiAttireS2CPacket(player.m_20148_(), worn(player), colour(player));
    }

    /** Sends the player's coat state to the players around them. */
    public static void sync(ServerPlayer player) {
        // Nothing is sent when `f_8906_` is null.
        if (KaiCompat.addonPresent() || player.f_8906_ == null) return;
        UltraNetwork.aroundPlayer(player, packet(player));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only unlocked players are synced on login, respawn and dimension change, and nothing is
        // sent for locked ones.
        if (event.getEntity() instanceof ServerPlayer player && unlocked(player)) sync(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && unlocked(player)) sync(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && unlocked(player)) sync(player);
    }

    /** A player coming into sight gets the target's coat state sent to them directly. */
    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        // Here the target's state goes only to the viewer who starts tracking, not to everyone
        // around.
        if (KaiCompat.addonPresent()) return;
        if (!(event.getTarget() instanceof ServerPlayer target)) return;
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!unlocked(target)) return;
        UltraNetwork.toPlayer(viewer, packet(target));
    }
}
