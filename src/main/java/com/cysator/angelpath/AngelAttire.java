/*
 * Stores the angel attire's unlock flag, taken-off flag and chosen hue in one compound under the
 * player's persisted data, and derives from them whether it is worn, its colour and how many
 * pieces show. Every server-side change (unlock, toggle, shiftHue) saves the compound and then
 * calls sync, which sends a state packet and a look packet to the players around. The event
 * handlers send the same two packets again on login, respawn and dimension change, and send them
 * to a single watcher when that watcher starts tracking the player. Players who have not unlocked
 * the attire get no packets from these handlers.
 */
package com.cysator.angelpath;

import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.Domains;
import com.cysator.net.AngelAttireS2CPacket;
import com.cysator.net.AngelLookS2CPacket;
import com.cysator.net.UltraNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The angel's attire, unlocked at the seventh stage of the path. Once unlocked
 * it can be taken off and put back on; it is worn by default when first
 * unlocked. Its colour is either a hue the player picks or, by default, one
 * derived from the teacher's domain.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelAttire {

    /**
     * Key of the attire compound inside the persisted player data, kept apart from the career
     * record's key.
     */
    private static final String ROOT = "cysator_angel_attire";

    private AngelAttire() {}

    private static CompoundTag data(Player player) {
        // When a level is missing, this read yields an empty tag that is not attached to the
        // player, so changes to it stick only once save puts it back.
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(ROOT);
    }

    private static void save(Player player, CompoundTag data) {
        // Writes both levels back, outer one last, so a compound that was freshly made on read
        // becomes part of the player's persisted data.
        var root = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        root.m_128365_(ROOT, data);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
    }

    /** Unlocked by the stored flag or by reaching the seventh stage. */
    public static boolean unlocked(Player player) {
        // Once unlock has set the flag, the attire stays unlocked whatever stage is reported.
        return data(player).m_128471_("unlocked")
                || AngelStaffAccess.pathStage(player) >= 7;
    }

    /** Worn right now: unlocked AND not taken off. */
    public static boolean worn(Player player) {
        // An absent off flag reads as false, so an unlocked attire is worn until toggle sets the
        // flag.
        return unlocked(player) && !data(player).m_128471_("off");
    }

    /**
     * The chosen hue in degrees, or {@code -1} when none is chosen and the
     * colour follows the teacher's domain or the classic colour.
     */
    public static final int CLASSIC = -1;

    /** The attire's classic colour. */
    public static final int CLASSIC_RGB = 0x7A2236;

    /**
     * Step size for shiftHue: 360 / 15 gives 24 hue slots, plus the classic slot in front of them.
     */
    public static final int HUE_STEP = 15;

    public static int hue(Player player) {
        CompoundTag data = data(player);
        // A present key wins even when it holds -1, which is how shiftHue stores a return to
        // classic.
        return data.m_128441_("hue") ? data.m_128451_("hue") : CLASSIC;
    }

    /** The cloth colour for a chosen hue, at muted saturation and brightness. */
    public static int rgb(int hue) {
        // The hue becomes a 0..1 fraction for the HSV conversion, e.g. 90 gives 0.25, and the mask
        // keeps only the 24 RGB bits.
        return hue == CLASSIC ? CLASSIC_RGB : Mth.m_14169_(hue / 360f, 0.62F, 0.66F) & 0xFFFFFF;
    }

    public static int colour(Player player) {
        // Priority: a chosen hue, then a dimmed secondary colour from the teacher's domain, then
        // the classic colour.
        int chosen = hue(player);
        if (chosen != CLASSIC) return rgb(chosen);
        var teacher = AngelPath.teacher(player);
        // A teacher from one of our own universes lends a dimmed secondary colour.
        var domain = Domains.of(teacher);
        if (domain != null && Domains.ours(domain.universe())) {
            int c = domain.secondary();
            // Each channel is dimmed on its own and reassembled, e.g. a secondary of 0xC8C8C8 (200
            // per channel) becomes 124 per channel, 0x7C7C7C.
            return dim((c >> 16) & 0xFF) << 16 | dim((c >> 8) & 0xFF) << 8 | dim(c & 0xFF);
        }
        return CLASSIC_RGB;
    }

    /** Scales one colour channel down. */
    private static int dim(int channel) {
        // The cast truncates: 255 becomes 158 and 1 becomes 0.
        return (int) (channel * 0.62f);
    }

    /** Unlocks the attire and puts it on. */
    public static void unlock(ServerPlayer player) {
        CompoundTag data = data(player);
        data.m_128379_("unlocked", true);
        // Removing the off flag puts the attire back on even if it had been taken off before.
        data.m_128473_("off");
        save(player, data);
        sync(player);
    }

    /** Take it off, or put it back on. */
    public static void toggle(ServerPlayer player) {
        // Locked players are ignored, with nothing saved or sent.
        if (!unlocked(player)) return;
        CompoundTag data = data(player);
        // The first toggle after unlocking finds no off flag and takes the attire off.
        data.m_128379_("off", !data.m_128471_("off"));
        save(player, data);
        sync(player);
    }

    /**
     * Steps the hue one notch forward or back. The classic colour sits before
     * the first hue, and stepping past either end wraps around through it.
     */
    public static void shiftHue(ServerPlayer player, int direction) {
        if (!unlocked(player)) return;
        int steps = 360 / HUE_STEP;
        int current = hue(player);
        // Classic maps to slot -1, just before slot 0; a stored hue that is not a multiple of 15
        // rounds down, e.g. 20 gives slot 1.
        int slot = current == CLASSIC ? -1 : current / HUE_STEP;
        // A direction of zero counts as a step back.
        slot += direction > 0 ? 1 : -1;
        // With 24 slots, classic stepped back gives -2 and jumps to slot 23 (hue 345); slot 23
        // stepped forward gives 24 and becomes classic; slot 0 stepped back lands on -1, which is
        // classic.
        if (slot >= steps) slot = CLASSIC;
        else if (slot < CLASSIC) slot = steps - 1;
        CompoundTag data = data(player);
        // Classic is stored as -1 rather than by removing the key.
        data.m_128405_("hue", slot < 0 ? CLASSIC : slot * HUE_STEP);
        save(player, data);
        sync(player);
    }

    private static AngelAttireS2CPacket packet(ServerPlayer player) {
        return new AngelAttireS2CPacket(player.m_20148_(), worn(player), colour(player));
    }

    /**
     * How many pieces are shown: one for wearing it at all, plus one per career
     * rank. Zero when it is not worn.
     */
    public static int pieces(Player player) {
        // Rank is clamped to [0, 3], so a worn attire shows 1 to 4 pieces.
        return worn(player) ? 1 + AngelCareer.rank(player) : 0;
    }

    private static AngelLookS2CPacket look(ServerPlayer player) {
        return new AngelLookS2CPacket(player.m_20148_(), pieces(player), colour(player));
    }

    /** Sends the attire state and the look to everyone around the player. */
    public static void sync(ServerPlayer player) {
        // Both packets go out on every sync, so receivers get the worn flag and colour as well as
        // the piece count.
        UltraNetwork.aroundPlayer(player, packet(player));
        UltraNetwork.aroundPlayer(player, look(player));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && unlocked(player)) sync(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && unlocked(player)) sync(player);
    }

    /** Re-sends the state after a dimension change. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && unlocked(player)) sync(player);
    }

    /** Entering an observer's range sends them the state. */
    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        // Only the new watcher receives the packets here, not everyone around the target.
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer watcher
                && unlocked(target)) {
            UltraNetwork.toPlayer(watcher, packet(target));
            UltraNetwork.toPlayer(watcher, look(target));
        }
    }
}
