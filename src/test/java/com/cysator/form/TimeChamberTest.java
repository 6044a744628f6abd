/*
 * Measures the mastery an active ssj1 form gains while the player is moved into the
 * dragonminez:time_chamber level for 100 ticks, and compares it with the form's configured rate
 * scaled by TimeChamber.MULTIPLIER minus one.
 */
package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cysator.Play;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** In DragonMineZ' time chamber the active form's passive mastery is gained ten times over. */
class TimeChamberTest {

    private static final ResourceKey<Level> CHAMBER = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));

    @Test
    void theChamberTopsUpTheFormsMastery() {
        StatsData data = OnePressTest.saiyanWithAForm();
        // Replaces ssgrades so ssj1 gains 0.5 passive mastery every five seconds, the amount the
        // final check scales.
        ConfigManager.applyJson("races/saiyan/forms/ssgrades", "{\"groupName\":\"ssgrades\",\"formType\":\"superform\","
                + "\"forms\":{\"ssj1\":{\"name\":\"ssj1\",\"passiveMasteryEveryFiveSeconds\":0.5}}}");
        data.getCharacter().setActiveForm("ssgrades", "ssj1");
        // A one-element array lets the lambda passed to Play.away hand the gain back out.
        double[] gained = new double[1];
        Play.away(() -> {
            Play.player().m_8999_(Play.host().server().m_129880_(CHAMBER), 0.5, 64, 0.5, 0, 0);
            double before = data.getCharacter().getFormMasteries().getMastery("ssgrades", "ssj1");
            Play.run("tick 100");
            gained[0] = data.getCharacter().getFormMasteries().getMastery("ssgrades", "ssj1") - before;
        });
        data.getCharacter().clearActiveForm();
        // Expects 0.5 × (MULTIPLIER − 1) within 1e-9: with a multiplier of 10 that is 0.5 × 9 =
        // 4.5.
        assertEquals(0.5 * (TimeChamber.MULTIPLIER - 1.0), gained[0], 1e-9);
    }
}
