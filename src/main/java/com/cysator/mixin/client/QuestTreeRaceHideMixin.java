/*
 * Post-processes the quest tree's node visibility. After the stock computation returns, a visible
 * side quest is re-marked HIDDEN when its start requirements or prerequisites carry a plain RACE
 * condition for another race. The HIDDEN constant is looked up by name on the returned enum's own
 * class, so no enum type is referenced directly.
 */
package com.cysator.mixin.client;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides side quests from the quest tree when one of their plain race conditions names a race
 * other than the player's. A race matches by its name or by the suffix after a namespace.
 */
@Mixin(targets = "com.dragonminez.client.gui.character.QuestTreeScreen", remap = false)
public abstract class QuestTreeRaceHideMixin {

    @Inject(method = "computeNodeVisibility", at = @At("RETURN"), cancellable = true,
            require = 0, remap = false)
    private void cysator$hideOtherRaces(Quest quest, CallbackInfoReturnable callback) {
        try {
            Object verdict = callback.getReturnValue();
            // Nodes already hidden, main quests, a null quest and any non-enum verdict are left
            // alone.
            if (!(verdict instanceof Enum<?> state) || "HIDDEN".equals(state.name())
                    || quest == null || !quest.isSideQuest()) {
                return;
            }
            var player = Minecraft.m_91087_().f_91074_;
            String mine = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(d -> d.getCharacter().getRaceName())
                    .orElse(null);
            // Without stats data the player's race is unknown, and nothing is hidden.
            if (mine == null) {
                return;
            }
            boolean elsewhere = cysator$otherRaceOnly(quest.getStartRequirements(), mine)
                    || cysator$otherRaceOnly(quest.getPrerequisites(), mine);
            if (elsewhere) {
                // If the enum has no HIDDEN constant, valueOf throws an IllegalArgumentException,
                // which the catch below absorbs.
                callback.setReturnValue(Enum.valueOf((Class) state.getDeclaringClass(),
                        "HIDDEN"));
            }
        } catch (RuntimeException | LinkageError notHere) {
            // Any failure leaves the node's visibility as computed.
        }
    }

    /** True when a plain race condition names a race other than this one. */
    private static boolean cysator$otherRaceOnly(
            com.dragonminez.common.quest.QuestPrerequisites req, String mine) {
        if (req == null || req.conditions() == null) {
            return false;
        }
        for (var condition : req.conditions()) {
            // Nested groups are skipped; only plain conditions hide quests.
            if (condition.isNestedGroup()) {
                continue;
            }
            String race = condition.getRace();
            // For example, a condition race of saiyan against a player race of mod:saiyan matches
            // through the namespace suffix, while namekian against saiyan does not. One
            // non-matching RACE condition is enough, even if another condition names the player's
            // race.
            if ("RACE".equals(condition.getType().name()) && race != null && !race.isBlank()
                    && !race.equalsIgnoreCase(mine)
                    && !mine.toLowerCase(java.util.Locale.ROOT)
                            .endsWith(":" + race.toLowerCase(java.util.Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
