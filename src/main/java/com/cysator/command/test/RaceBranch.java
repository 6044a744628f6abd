/*
 * Adds test race, which reports the player's current race with no argument and changes it when
 * given a race word. A change is checked against the races from the loaded config and needs stored
 * stats and a created character. It then rewrites the race, default look, active and selected
 * forms and limits, and finally sends one stats sync to the player and its trackers. races() is
 * rebuilt from ConfigManager on every call, so suggestions, the status list and validation always
 * follow the config loaded at that moment. Both paths fail with character.missing when
 * StatsProvider has no stats for the player.
 */
package com.cysator.command.test;

import com.cysator.angelpath.AngelAttire;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code test race}: show your race, or change it.
 */
public final class RaceBranch {

    /**
     * The races from the loaded config, lower-cased; used for suggestions and to validate the asked race.
     */
    public static List<String> races() {
        // A new list on every call, so callers can change it without touching the config's own
        // collection.
        List<String> races = new ArrayList<>();
        for (String race : ConfigManager.getLoadedRaces()) {
            races.add(race.toLowerCase(Locale.ROOT));
        }
        return races;
    }

    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        test.then(Commands.m_82127_("race")
                .executes(ctx -> status(ctx.getSource(), TestArgs.self(ctx)))
                .then(TestArgs.word("race", RaceBranch::races)
                        .executes(ctx -> set(ctx.getSource(), TestArgs.self(ctx),
                                TestArgs.word(ctx, "race")))));
    }

    private static String raceOf(StatsData data) {
        String race = data.getCharacter().getRaceName();
        // A null or empty race name is shown as "?" rather than failing.
        return race == null || race.isEmpty() ? "?" : race.toLowerCase(Locale.ROOT);
    }

    private static int status(CommandSourceStack source, ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) {
            return TestSay.fail(source, "character.missing");
        }
        return TestSay.reply(source).title(TestSay.Tone.INFO, "race.status", raceOf(data))
                .line("race.status.list", String.join(", ", races()))
                .line(TestSay.text("race.status.how", TestSay.test("race saiyan"))).send();
    }

    /**
     * Changes the player's race: clears active forms, applies the race's default look, takes off the angel attire
     * if worn, recomputes form limits and selections, and syncs the stats.
     */
    private static int set(CommandSourceStack source, ServerPlayer player, String asked) {
        // Lower-casing makes "Saiyan" and "saiyan" both match the lower-cased list; races() is
        // rebuilt for the check and again for the failure list.
        String race = asked.toLowerCase(Locale.ROOT);
        if (!races().contains(race)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "race.unknown", asked)
                    .line("race.status.list", String.join(", ", races())).send();
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) {
            return TestSay.fail(source, "character.missing");
        }
        // Without a created character the change is refused, and the reply points to the creator
        // menu.
        if (!data.getStatus().isHasCreatedCharacter()) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "race.no_character")
                    .line(TestSay.text("race.no_character.how", TestSay.test("menu creator"))).send();
        }
        String before = raceOf(data);
        // Asking for the current race changes nothing and replies with info instead.
        if (before.equals(race)) {
            return TestSay.info(source, "race.same", race);
        }

        // Called before any character field is touched; kept only decides whether the
        // character.kept line is added to the reply.
        boolean kept = TestKit.keepCharacter(player);
        TestKit.changed(player, "race");
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // Drop any active form before the race changes.
        character.clearActiveStackForm(player);
        character.clearActiveForm(player);

        // The stored race is the lower-cased name, the same form used by races() and raceOf.
        character.setRace(race);
        RaceCharacterConfig look = ConfigManager.getRaceCharacter(race);
        // Without a race config the race still changes but the old look stays.
        if (look != null) {
            // Shape types are set only when the config provides them, while the colours are always
            // overwritten with whatever the config returns.
            if (look.getDefaultBodyType() != null) character.setBodyType(look.getDefaultBodyType());
            if (look.getDefaultHairType() != null) character.setHairId(look.getDefaultHairType());
            if (look.getDefaultEyesType() != null) character.setEyesType(look.getDefaultEyesType());
            if (look.getDefaultNoseType() != null) character.setNoseType(look.getDefaultNoseType());
            if (look.getDefaultMouthType() != null) character.setMouthType(look.getDefaultMouthType());
            if (look.getDefaultTattooType() != null) character.setTattooType(look.getDefaultTattooType());
            character.setBodyColor(look.getDefaultBodyColor());
            character.setBodyColor2(look.getDefaultBodyColor2());
            character.setBodyColor3(look.getDefaultBodyColor3());
            character.setHairColor(look.getDefaultHairColor());
            character.setEye1Color(look.getDefaultEye1Color());
            character.setEye2Color(look.getDefaultEye2Color());
            character.setAuraColor(look.getDefaultAuraColor());
            // Boolean.TRUE.equals turns a null tail setting into false.
            character.setHasSaiyanTail(Boolean.TRUE.equals(look.getHasSaiyanTail()));
        }

        boolean attire = false;
        try {
            if (AngelAttire.worn(player)) {
                AngelAttire.toggle(player);
                // attire becomes true only when toggle returns without throwing, so a failed
                // removal does not add the attire line.
                attire = true;
            }
        } catch (RuntimeException | LinkageError e) {
            // A failure with the angel attire must not stop the race change.
        }

        // Recompute form limits and selections for the new race.
        data.updateTransformationSkillLimits(race);
        // The selections are chosen after updateTransformationSkillLimits, so they use the new
        // race's limits.
        character.setSelectedFormGroup(TransformationsHelper.getGroupWithFirstAvailableForm(data));
        character.setSelectedForm(TransformationsHelper.getFirstAvailableForm(data));
        character.setSelectedStackFormGroup(TransformationsHelper.getGroupWithFirstAvailableStackForm(data));
        character.setSelectedStackForm(TransformationsHelper.getFirstAvailableStackForm(data));

        player.m_6210_();
        // The sync goes out once, after every change, so the player and trackers receive the final
        // state.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        // The reply names both the new race and the previous one, which is "?" when none was set.
        return TestSay.reply(source).title(TestSay.Tone.OK, "race.set", player.m_36316_().getName(), race, before)
                .line("race.set.what")
                .lineIf(attire, "race.set.attire")
                .line(TestSay.text("race.set.how", TestSay.test("racial ready"), TestSay.test("racial"),
                        TestSay.test("reset character")))
                .lineIf(kept, "character.kept").send();
    }

    private RaceBranch() {}
}
