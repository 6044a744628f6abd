/*
 * Tracks, by entity id, what each replicated wearer has on: `receive()` fills the map from packets
 * and logging out empties it. The name-format handler reads the map to put a coloured title before
 * a player's name. The end-of-tick handler walks the level's players and spawns dust particles, a
 * seam while the aura is up and a trail while flying. Config toggles are read again on every tick.
 * A change to the titles toggle rebuilds every player's display name, so the prefix appears or
 * disappears at once rather than on the next rename.
 */
package com.cysator.client.journal;

import com.cysator.UltraClientConfig;
import com.cysator.journal.Regalia;
import com.cysator.net.RegaliaS2CPacket;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Regalia on this client — the worn title in front of a wearer's name, the seam
 * of sparks around a fighter while the aura is up, and the trail drawn in flight.
 *
 * <p>Seams and trails are only drawn for wearers within reach of the camera, and
 * the local player's own only when seen from outside the body.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class RegaliaClient {
    private RegaliaClient() {
    }

    /** What is worn on the far side of a replicated wearer — enough to draw, nothing more. */
    private record Worn(String title, int seamA, int seamB, int trail) {
    }

    /**
     * Keyed by entity id rather than by player object, so an entry stored before the entity is
     * loaded still applies once it is; entries last until an unset packet or logout.
     */
    private static final Map<Integer, Worn> WORN = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** The titles toggle as last applied, so a change refreshes every name. */
    private static boolean titlesShown = true;

    /** A replicated wearer (an empty title with no seam and no trail unsets it). */
    public static void receive(RegaliaS2CPacket packet) {
        // The unset test ignores seamB: an empty title with seamA and trail both negative removes
        // the entry even if seamB is set, and seamB alone is never drawn because `seam()` is only
        // reached when seamA is non-negative.
        if (packet.title().isEmpty() && packet.seamA() < 0 && packet.trail() < 0) {
            WORN.remove(packet.entity());
        } else {
            WORN.put(packet.entity(), new Worn(packet.title(), packet.seamA(), packet.seamB(), packet.trail()));
        }

        // Refreshing the display name makes the NameFormat event fire again, so the new title
        // shows at once; if the level or entity is not loaded yet, the stored entry is used
        // whenever the name is next built.
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(packet.entity());
        if (entity instanceof Player player) {
            player.refreshDisplayName();
        }
    }

    /**
     * Puts the worn title, in its own colour, in front of the player's name.
     */
    @SubscribeEvent
    public static void onName(PlayerEvent.NameFormat event) {
        Player player = event.getEntity();
        if (player == null || !player.m_9236_().m_5776_()) {
            return;
        }
        if (!UltraClientConfig.regaliaTitles()) {
            return;
        }

        Worn worn = WORN.get(player.m_19879_());
        // With no entry, or when `Regalia.title` yields null for the stored id, the name is left
        // untouched.
        Regalia.Title title = worn == null ? null : Regalia.title(worn.title());
        if (title == null) {
            return;
        }

        // The result reads as "<title> <name>": only the title part gets the title's colour, and
        // the existing display name keeps its own styling.
        event.setDisplayname(Component.m_237119_()
            .m_7220_(Component.m_237115_(Regalia.titleKey(title.id()))
                .m_130938_(style -> style.m_178520_(title.rgb())))
            .m_130946_(" ")
            .m_7220_(event.getDisplayname()));
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 floats, e.g. 0xFF8000 gives (1.0, 0.502, 0.0); any bits above the
     * low 24 are ignored.
     */
    private static Vector3f colour(int rgb) {
        return new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Works only once per tick, in the END phase, and only with both a level and a local
        // player present.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        boolean want = UltraClientConfig.regaliaTitles();
        // Runs ahead of the pause and empty-map checks, so toggling titles while paused or with no
        // wearers still updates every name.
        if (want != titlesShown) {
            titlesShown = want;
            for (Player player : mc.f_91073_.m_6907_()) {
                player.refreshDisplayName();
            }
        }

        // Paused, or nobody wearing anything, means no particles this tick.
        if (mc.m_91104_() || WORN.isEmpty()) {
            return;
        }

        boolean seams = UltraClientConfig.regaliaSeams();
        boolean trails = UltraClientConfig.regaliaTrails();
        if (!seams && !trails) {
            return;
        }

        for (Player player : mc.f_91073_.m_6907_()) {
            Worn worn = WORN.get(player.m_19879_());
            // Nothing is drawn for invisible wearers.
            if (worn == null || player.m_20145_()) {
                continue;
            }
            // Too far from the camera to be worth drawing.
            if (player.m_20280_(mc.f_91074_) > 64D * 64D) {
                continue;
            }
            // The local player's own seam and trail show only from outside the body.
            if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
                continue;
            }

            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) {
                continue;
            }

            // The seam is drawn while the aura is up and gone the moment it drops.
            if (seams && worn.seamA() >= 0 && data.getStatus() != null
                && (data.getStatus().isAuraActive() || data.getStatus().isPermanentAura())) {
                seam(mc, player, worn);
            }

            // Seams and trails are checked independently, so a flying fighter with the aura up
            // gets both in the same tick.
            if (trails && worn.trail() >= 0 && data.getSkills() != null && data.getSkills().isSkillActive("fly")) {
                trail(mc, player, worn);
            }
        }
    }

    /**
     * The seam: three sparks round the feet with a little jitter, the two
     * colours taking turns so it scintillates instead of sitting as a band.
     */
    private static void seam(Minecraft mc, Player player, Worn worn) {
        // Radius scales with the player's width plus a margin, e.g. a width of 0.6 gives 0.6 * 0.9
        // + 0.25 = 0.79.
        double radius = player.m_20205_() * 0.9D + 0.25D;
        // The base angle advances 0.11 radians per game tick and restarts every 360 ticks.
        double base = (mc.f_91073_.m_46467_() % 360) * 0.11D;
        for (int i = 0; i < 3; i++) {
            // Three sparks spaced 120 degrees apart, each nudged by up to 0.5 radians at random.
            double angle = base + (Math.PI * 2D * i) / 3D + RANDOM.m_188500_() * 0.5D;
            // The colour flips every 4 ticks: at tick 8, sparks 0 and 2 take seamA and spark 1
            // seamB, and at tick 12 they swap; with seamB negative, every spark uses seamA.
            int rgb = (i + (int) (mc.f_91073_.m_46467_() / 4)) % 2 == 0
                ? worn.seamA()
                : worn.seamB() >= 0 ? worn.seamB() : worn.seamA();

            // Spawned 0.06 to 0.18 above the feet, drifting upward at 0.02 per tick.
            mc.f_91073_.m_7106_(new DustParticleOptions(colour(rgb), 0.55F),
                player.m_20185_() + Math.cos(angle) * radius,
                player.m_20186_() + 0.06D + RANDOM.m_188500_() * 0.12D,
                player.m_20189_() + Math.sin(angle) * radius,
                0D, 0.02D, 0D);
        }
    }

    /**
     * The trail: two sparks along the stretch covered since the last tick, so
     * it lies behind the fighter like a wake.
     */
    private static void trail(Minecraft mc, Player player, Worn worn) {
        Vec3 moved = new Vec3(
            player.m_20185_() - player.f_19854_, player.m_20186_() - player.f_19855_, player.m_20189_() - player.f_19856_);
        // Too slow to leave a trail.
        if (moved.m_82556_() < 0.36D) {
            return;
        }

        for (int i = 0; i < 2; i++) {
            // `step` picks a random point along the segment from the old position to the new one;
            // each axis then gets up to ±0.15 of jitter, and +0.9 lifts the spark to about
            // mid-body.
            double step = RANDOM.m_188500_();
            mc.f_91073_.m_7106_(new DustParticleOptions(colour(worn.trail()), 0.9F),
                player.f_19854_ + moved.f_82479_ * step + (RANDOM.m_188500_() - 0.5D) * 0.3D,
                player.f_19855_ + moved.f_82480_ * step + 0.9D + (RANDOM.m_188500_() - 0.5D) * 0.3D,
                player.f_19856_ + moved.f_82481_ * step + (RANDOM.m_188500_() - 0.5D) * 0.3D,
                0D, 0D, 0D);
        }
    }

    /** Cleared on the way out so a returning world starts clean. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        WORN.clear();
    }
}
