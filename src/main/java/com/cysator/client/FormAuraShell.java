/*
 * Draws a rotating ring of particles around every player whose active form has an entry in SHELLS.
 * Each client tick advances a shared counter. For each player, profileFor reads the stats
 * capability to pick a ProfileEntry, and setShell spawns one round whenever the counter is a
 * multiple of that entry's spacing. If VfxAuras.replacesAuras() is true, particles go to the
 * VfxParticles engine with a packed tint. Otherwise they go to the level as registry particle
 * types taken from the entry's suppliers.
 */
package com.cysator.client;

import com.cysator.client.vfx.VfxAuras;
import com.cysator.client.vfx.VfxParticles;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/** The body-hugging particle shell drawn around players in certain forms. Driven by a data table —
 *  each form is a {@link ProfileEntry} of particle types, colour and shape parameters the render loop
 *  reads. The particle types are held as {@link Supplier}s so the registry objects are only resolved
 *  when a particle is actually spawned. */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class FormAuraShell {

    /** A resolver rather than a resolved particle — see the class javadoc. */
    private static Supplier<ParticleOptions> p(RegistryObject<? extends ParticleOptions> r) {
        // The method reference defers r.get() until the supplier is called, so building SHELLS at
        // class load never touches the registry.
        return r::get;
    }

    /** One form's shell: the particle types drawn, how often an accent is used, particles per
     *  round, tick spacing between rounds, ring radius, rotation per tick and the tint as RGB components. */
    private record ProfileEntry(Supplier<ParticleOptions> main, Supplier<ParticleOptions> accent,
            int accentEvery, int perRound, int spacing, double radius,
            double rotation, float[] color) {}

    /** RGB components scaled to 0..1. */
    private static float[] rgb(int r, int g, int b) {
        // For example rgb(0xFF, 0x16, 0x4F) gives about {1.0, 0.086, 0.31}; setShell multiplies
        // back by 255 and rounds, recovering 0xFF164F.
        return new float[] {r / 255f, g / 255f, b / 255f};
    }

    /**
     * Keys are lower-case "group.form" strings matching what lookUp builds; Map.ofEntries is
     * immutable and rejects duplicate keys when the class initialises.
     */
    private static final Map<String, ProfileEntry> SHELLS = Map.ofEntries(
            Map.entry("supersaiyan.supersaiyan4lb", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE),
                    4, 7, 2, 0.72, 0.19, rgb(0xFF, 0x16, 0x4F))),
            Map.entry("supersaiyan.supersaiyan5", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE),
                    4, 7, 2, 0.72, 0.19, rgb(0xE6, 0xE9, 0xF0))),
            Map.entry("ultrainstinct.sign", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE),
                    4, 6, 2, 0.72, 0.17, rgb(0xE8, 0xF0, 0xFF))),
            Map.entry("ultrainstinct.mastered", new ProfileEntry(p(MainParticles.AURA), p(MainParticles.DIVINE),
                    4, 7, 2, 0.72, 0.19, rgb(0xF8, 0xFB, 0xFF))));

    /**
     * headHeight in setShell is m_20206_ times this, so particles can rise a little above that
     * value; HEIGHT_BOTTOM is the lowest offset above m_20186_.
     */
    private static final double HEIGHT_RATIO = 1.05;
    private static final double HEIGHT_BOTTOM = 0.08;
    /** Random angular jitter of each particle around the ring, in radians. */
    private static final double SPREAD = 0.18;
    /**
     * Shared by all players: it gates rounds by spacing and also turns every ring.
     */
    private static int tick;

    private FormAuraShell() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so tick advances once per client tick; while the level is
        // null or m_91104_ is true, neither the counter nor the rings move.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;
        tick++;

        for (AbstractClientPlayer player : level.m_6907_()) {
            if (player.m_20145_()) continue;
            ProfileEntry profileData = profileFor(player);
            if (profileData == null || tick % profileData.spacing() != 0) continue;
            setShell(level, player, profileData);
        }
    }

    private static ProfileEntry profileFor(AbstractClientPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return null;
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        if (character == null) return null;
        // A stack form with its own entry wins; without one, lookup falls back to the ordinary
        // active form, and a player with neither gets null and no shell.
        if (character.hasActiveStackForm()) {
            ProfileEntry sink = lookUp(character.getActiveStackFormGroup(), character.getActiveStackForm());
            if (sink != null) return sink;
        }
        return character.hasActiveForm()
                ? lookUp(character.getActiveFormGroup(), character.getActiveForm())
                : null;
    }

    private static ProfileEntry lookUp(String group, String form) {
        if (group == null || form == null) return null;
        // Both parts are lower-cased, so group "SuperSaiyan" and form "SuperSaiyan5" match the key
        // "supersaiyan.supersaiyan5".
        return SHELLS.get(group.toLowerCase() + "." + form.toLowerCase());
    }

    private static void setShell(ClientLevel level, AbstractClientPlayer player, ProfileEntry profileData) {
        ThreadLocalRandom randomSource = ThreadLocalRandom.current();
        double headHeight = player.m_20206_() * HEIGHT_RATIO;
        // With perRound 7, each particle sits 2π/7 ≈ 0.90 rad after the previous one, before
        // jitter.
        double segment = (Math.PI * 2) / profileData.perRound();
        float[] color = profileData.color();

        for (int i = 0; i < profileData.perRound(); i++) {
            // The tick term turns the whole ring: rotation 0.19 with spacing 2 moves it 0.38 rad
            // between rounds, while SPREAD shifts each particle by up to ±0.18 rad.
            double angle = tick * profileData.rotation() + i * segment + randomSource.nextDouble(-SPREAD, SPREAD);
            double x = player.m_20185_() + Math.cos(angle) * profileData.radius();
            // Height is uniform between HEIGHT_BOTTOM and headHeight; if m_20206_ returns 1.8,
            // that is 0.08 to 1.89 above m_20186_.
            double y = player.m_20186_() + randomSource.nextDouble(HEIGHT_BOTTOM, headHeight);
            double z = player.m_20189_() + Math.sin(angle) * profileData.radius();
            // Accent sparks are thrown tangentially around the body rather than outward.
            if (com.cysator.client.vfx.VfxAuras.replacesAuras()) {
                // Custom engine: the tint is packed into the particle colour; accents are white and curve.
                int rgb = Math.round(color[0] * 255) << 16 | Math.round(color[1] * 255) << 8 | Math.round(color[2] * 255);
                // With accentEvery 4 and perRound 7, indices 0 and 4 are accents, so two of seven
                // particles per round.
                boolean accent = i % profileData.accentEvery() == 0;
                // The returned index is kept so the accent can be handed to curve; accents use
                // type 2 and pure white, the rest type 3 and the form's tint.
                int made = VfxParticles.add(accent ? 2 : 3,
                        x, y, z,
                        accent ? -(float) Math.sin(angle) * 0.035F : 0.0F,
                        accent ? 0.09F : 0.04F,
                        accent ? (float) Math.cos(angle) * 0.035F : 0.0F,
                        accent ? 10 : 16,
                        accent ? 0.032F : 0.05F, 0.012F,
                        accent ? 0xFFFFFF : rgb & 0xFFFFFF,
                        0.85F, 0.0F, 0.95F);
                if (accent) VfxParticles.curve(made, 0.22F, 1.5F);
            } else {
                // The suppliers are resolved only here, once per particle; the tint components
                // fill the last three arguments of m_7106_.
                ParticleOptions variant = i % profileData.accentEvery() == 0 ? profileData.accent().get() : profileData.main().get();
                level.m_7106_(variant, x, y, z, color[0], color[1], color[2]);
            }
        }
    }
}
