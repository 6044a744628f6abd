/*
 * Lowers the ki cost of each evasion while the player's active form group is "ultrainstinct", and
 * draws a particle trail and plays a sound for that dodge. Mastered forms make evasion free; the
 * others pay 35% of the original cost, rounded down.
 */
package com.cysator.divine;

import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class UltraInstinctEvasion {
    private UltraInstinctEvasion() {}

    private static final String GROUP = "ultrainstinct";

    /**
     * Multiplier for unmastered forms. For example, a cost of 100 becomes 35, and a cost of 7
     * becomes floor(2.45) = 2.
     */
    private static final double SIGN_COST = 0.35;
    /**
     * Zero multiplier: every evasion in a mastered form costs no ki.
     */
    private static final double MASTERED_COST = 0.00;

    /**
     * Number of particles per evasion trail.
     */
    private static final int TRAIL = 12;

    @SubscribeEvent
    public static void onEvasion(DMZEvent.PlayerEvasionEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            String byForm = data.getCharacter().getActiveFormGroup();
            // Players outside the group are left untouched: no cost change and no trail.
            if (byForm == null || !GROUP.equalsIgnoreCase(byForm)) return;

            String shape = data.getCharacter().getActiveForm();
            // Mastered if the active form is "true" (ignoring case) or contains "mastered" in any
            // case.
            boolean mastered = shape != null
                && ("true".equalsIgnoreCase(shape) || shape.toLowerCase(Locale.ROOT).contains("mastered"));

            double multiplier = mastered ? MASTERED_COST : SIGN_COST;
            event.setKiCost((int) Math.floor(event.getKiCost() * multiplier));

            trail(player, mastered);
        });
    }

    private static void trail(ServerPlayer player, boolean mastered) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        for (int i = 0; i < TRAIL; i++) {
            // t runs from 0 to 11/12. Particles are placed back along the current velocity by up
            // to about 3.67 velocity steps, at half body height. With an x velocity of 0.5, the
            // last particle sits about 1.83 blocks behind.
            double t = i / (double) TRAIL;
            level.m_8767_(mastered ? UltraParticles.STAR_MOTE.get() : UltraParticles.LIGHT_MOTE.get(),
                player.m_20185_() - player.m_20184_().f_82479_ * t * 4.0,
                player.m_20186_() + player.m_20206_() * 0.5 - player.m_20184_().f_82480_ * t * 4.0,
                player.m_20189_() - player.m_20184_().f_82481_ * t * 4.0,
                1, 0.08, 0.20, 0.08, 0.0);
        }
        // Plays at the player's feet for all nearby players. The pitch is slightly raised for
        // mastered forms.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            UltraSounds.INSTINCT_EVADE.get(), SoundSource.PLAYERS, 0.9f, mastered ? 1.15f : 1.0f);
    }
}
