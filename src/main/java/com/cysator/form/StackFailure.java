/*
 * Turns the game's generic not-stackable message into a specific reason for the player. explain
 * reads the player's stats and finds the stack form they would enter next and their active base
 * form. It then checks in turn that both are stackable, that they are compatible, and that each is
 * mastered enough, and returns a message for the first check that fails. Missing data, or all
 * checks passing, leaves the original message unchanged.
 */
package com.cysator.form;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

public final class StackFailure {

    private static final String GENERIC = "message.dragonminez.form.not_stackable";

    private StackFailure() {}

    /**
     * Only a translatable message whose m_237508_ value equals GENERIC is considered; any other
     * message, or a null input, comes back as given.
     */
    public static Component explain(ServerPlayer player, Component original) {
        if (player == null || original == null) return original;
        if (!(original.m_214077_() instanceof TranslatableContents contents)
                || !GENERIC.equals(contents.m_237508_())) return original;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve()
                .orElse(null);
        if (data == null || data.getCharacter() == null) return original;
        com.dragonminez.common.stats.character.Character character = data.getCharacter();

        FormConfig.FormData stack = TransformationsHelper.getNextAvailableStackForm(data);
        if (stack == null) return original;
        // The active stack form's group is used when one is active, otherwise the selected group;
        // it forms part of the stack form's name key.
        String stackGroup = character.hasActiveStackForm()
                ? character.getActiveStackFormGroup()
                : character.getSelectedStackFormGroup();
        Component stackName = Component.m_237115_(
                "race.dragonminez.stack.form." + stackGroup + "." + stack.getName());

        // Without an active base form there is nothing to compare, so the original message stays.
        if (!character.hasActiveForm()) return original;
        FormConfig.FormData base = character.getActiveFormData();
        String baseGroup = character.getActiveFormGroup();
        if (base == null) return original;
        Component baseName = Component.m_237115_(
                "race.dragonminez." + character.getRaceName() + ".form."
                        + baseGroup + "." + base.getName());

        if (!base.getFormStackable())
            return Component.m_237110_("message.cysator.stack.base_not_stackable", baseName);
        if (!stack.getFormStackable())
            return Component.m_237110_("message.cysator.stack.form_not_stackable", stackName);
        if (!TransformationsHelper.areFormsCompatible(base, baseGroup, stack, stackGroup))
            return Component.m_237110_("message.cysator.stack.incompatible", stackName, baseName);

        // Thresholds and reached mastery are shown through percent; e.g. needing 25 with 7.5
        // reached reports 25 and 7.5.
        double baseMastery = character.getFormMasteries().getMastery(baseGroup, base.getName());
        if (baseMastery < base.getStackOnMastery())
            return Component.m_237110_("message.cysator.stack.needs_base_mastery", baseName,
                    percent(base.getStackOnMastery()), percent(baseMastery));

        double stackMastery = character.getStackFormMasteries().getMastery(stackGroup, stack.getName());
        if (stackMastery < stack.getStackOnMastery())
            return Component.m_237110_("message.cysator.stack.needs_stack_mastery", stackName,
                    percent(stack.getStackOnMastery()), percent(stackMastery));

        return original;
    }

    /**
     * Values of 10 or more show no decimals and smaller ones show one: 50.0 gives 50, 7.5 gives
     * 7.5.
     */
    private static String percent(double value) {
        return String.format(Locale.ROOT, value >= 10 ? "%.0f" : "%.1f", value);
    }
}
