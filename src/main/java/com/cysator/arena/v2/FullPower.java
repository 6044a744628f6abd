/*
 * A player's full power: the battle power he would show at a full power release in the strongest
 * pairing of a form and a stack form he has unlocked, his bare self included. The stats are taken
 * without the form he is in now, then each unlocked form's multipliers are tried in turn. A player
 * without stats has no full power to show.
 */
package com.cysator.arena.v2;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** The best battle power a player can bring. */
public final class FullPower {

    private static final String[] STATS = {"STR", "SKP", "PWR", "DEF"};

    /** A full-power figure, with the form and stack form it is reached in ("" for none). */
    public record Result(boolean available, long battlePower, String formKey, String stackKey) {
        static final Result NONE = new Result(false, -1L, "", "");
    }

    private FullPower() {}

    /** The player's full power, or an unavailable result without stats. */
    public static Result of(ServerPlayer player) {
        StatsData data = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || data.getCharacter() == null) return Result.NONE;
        String race = data.getCharacter().getRaceName();

        // Each stat without the form now worn: value, race scaling, and the non-form multipliers.
        double[] bare = new double[STATS.length];
        int[] values = {data.getStats().getStrength(), data.getStats().getStrikePower(),
                data.getStats().getKiPower(), data.getStats().getResistance()};
        for (int i = 0; i < STATS.length; i++) {
            double worn = data.getFormMultiplier(STATS[i]);
            double rest = worn == 0.0 ? 1.0 : data.getTotalMultiplier(STATS[i]) / worn;
            bare[i] = values[i] * data.getStatScaling(STATS[i]) * rest;
        }

        List<Choice> forms = new ArrayList<>();
        forms.add(new Choice(null, ""));
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        if (groups != null) {
            for (String group : groups.keySet()) {
                for (FormConfig.FormData form : TransformationsHelper.getUnlockedForms(data, race, group)) {
                    forms.add(new Choice(form, "race.dragonminez." + race + ".form." + group + "." + form.getName()));
                }
            }
        }
        List<Choice> stacks = new ArrayList<>();
        stacks.add(new Choice(null, ""));
        Map<String, FormConfig> stackGroups = ConfigManager.getAllStackForms();
        if (stackGroups != null) {
            for (String group : stackGroups.keySet()) {
                for (FormConfig.FormData form : TransformationsHelper.getUnlockedStackForms(data, group)) {
                    stacks.add(new Choice(form, "race.dragonminez.stack.form." + group + "." + form.getName()));
                }
            }
        }

        double best = -1;
        Choice bestForm = forms.get(0), bestStack = stacks.get(0);
        for (Choice form : forms) {
            for (Choice stack : stacks) {
                double sum = 0;
                for (int i = 0; i < STATS.length; i++) {
                    sum += bare[i] * form.multiplier(STATS[i]) * stack.multiplier(STATS[i]);
                }
                if (sum > best) {
                    best = sum;
                    bestForm = form;
                    bestStack = stack;
                }
            }
        }
        long power = (long) Math.max(0, Math.min((double) Long.MAX_VALUE, best * 10.0));
        return new Result(true, power, bestForm.key(), bestStack.key());
    }

    /** A form to try, or none. */
    private record Choice(FormConfig.FormData form, String key) {
        double multiplier(String stat) {
            return form == null ? 1.0 : form.getMultiplier(stat);
        }
    }
}
