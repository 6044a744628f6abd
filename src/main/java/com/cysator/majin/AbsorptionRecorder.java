/*
 * Turns one absorption into a stored entry. record gathers the target's race, display name, id
 * path and packed hair, body and aura colors, and asks AbsorptionGain for the stat gain. It then
 * appends the entry, which also makes it the active look, saves the state and broadcasts. Saving
 * must come before broadcasting, because AbsorptionPower rereads the state from the player's
 * persistent data.
 */
package com.cysator.majin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Records one absorption: snapshots everything needed to wear the form, computes what it gives,
 * files it and switches to it.
 */
public final class AbsorptionRecorder {
    /** Fallback when the being's own colors cannot be read, per tag. */
    private static final int FALLBACK_HAIR = 0x2B2B2B;
    private static final int FALLBACK_BODY = 0xE7A6C4;
    private static final int FALLBACK_AURA = 0xFFFFFF;

    private AbsorptionRecorder() {
    }

    /** Absorb a single being. */
    public static void record(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) return;

        String race = AbsorptionTargets.raceOf(target);
        String name = target.m_7755_().getString();
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // A type with no registry key is stored with an empty source path.
        String source = key == null ? "" : key.m_135815_();

        com.dragonminez.common.stats.character.Character character = characterOf(target);
        // Targets without stats have no character, so all three colors take their fixed fallbacks.
        int hair = pack(character == null ? null : character.getRgbHairColor(), FALLBACK_HAIR);
        int body = pack(character == null ? null : character.getRgbBodyColor(), FALLBACK_BODY);
        int aura = pack(character == null ? null : character.getRgbAuraColor(), FALLBACK_AURA);

        AbsorptionState state = AbsorptionState.of(player);
        state.add(new AbsorptionState.Entry(race, name, source, hair, body, aura,
                AbsorptionGain.capture(player, target)));
        state.saveTo(player);

        AbsorptionSync.broadcast(player);
    }

    /** The target's character, or null when it has no stats. */
    private static com.dragonminez.common.stats.character.Character characterOf(LivingEntity target) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        return data == null ? null : data.getCharacter();
    }

    private static int pack(float[] rgb, int fallback) {
        // Fewer than three channels can't form a color, so the fallback is used.
        if (rgb == null || rgb.length < 3) return fallback;
        int r = clamp(rgb[0]);
        int g = clamp(rgb[1]);
        int b = clamp(rgb[2]);
        // Example: {1.0, 0.5, 0.0} gives 255, 128, 0 and packs to 0xFF8000.
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(float value) {
        // Channels are expected in 0 to 1. Rounding and then clamping keeps values such as -0.2 or
        // 1.5 within 0 to 255, so they cannot spill into a neighbouring byte when packed.
        int scaled = Math.round(value * 255.0F);
        return scaled < 0 ? 0 : Math.min(scaled, 255);
    }
}
