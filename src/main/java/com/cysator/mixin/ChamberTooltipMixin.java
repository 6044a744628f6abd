/*
 * Adds a chamber-mastery line to the TP multiplier tooltip on the character stats screen, but only
 * while the local player is in the dragonminez:time_chamber dimension. The mixin replaces argument
 * index 8 of renderAdvancedTooltip, which is the second List parameter, inside
 * renderTpMultiplierInfo. The new list is always a copy, so the caller's list is never changed. If
 * anything fails, the original list is returned and the tooltip renders as before.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(targets = "com.dragonminez.client.gui.character.CharacterStatsScreen", remap = false)
public abstract class ChamberTooltipMixin {

    /**
     * The dimension test compares this key with the player's level dimension key using != rather
     * than equals.
     */
    private static final ResourceKey<Level> CYSATOR$CHAMBER = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));

    /**
     * With require = 0, a missing method or call target only skips this hook and raises no error.
     */
    @ModifyArg(
            method = "renderTpMultiplierInfo",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/client/util/TextUtil;renderAdvancedTooltip("
                            + "Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;"
                            + "IIIILnet/minecraft/network/chat/Component;Ljava/util/List;Ljava/util/List;I)V"),
            index = 8,
            require = 0)
    private List<Component> cysator$chamberLine(List<Component> lines) {
        try {
            // On the client this field is null until a world is joined, and the tooltip then stays
            // unchanged.
            Player player = Minecraft.m_91087_().f_91074_;
            if (player == null || player.m_9236_().m_46472_() != CYSATOR$CHAMBER) {
                return lines;
            }
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) {
                return lines;
            }
            com.dragonminez.common.stats.character.Character character = data.getCharacter();
            String group = character.getActiveFormGroup();
            String form = character.getActiveForm();

            // Both branches that add a line return this copy; every early exit returns the
            // untouched original.
            List<Component> extended = new ArrayList<>(lines);
            // With no active form group or form, a dark-gray hint is shown in place of any mastery
            // value.
            if (group == null || group.isEmpty() || form == null || form.isEmpty()) {
                extended.add(Component.m_237113_("Chamber Mastery: transform to use")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                return extended;
            }
            FormConfig.FormData f = character.getActiveFormData();
            // A null rate, a zero rate or a negative rate means the form gains no passive mastery,
            // so no chamber line is added.
            double baseRate = f != null && f.getPassiveMasteryEveryFiveSeconds() != null
                    ? f.getPassiveMasteryEveryFiveSeconds().doubleValue() : 0.0;
            if (baseRate <= 0.0) {
                return lines;
            }
            double mastery = character.getFormMasteries().getMastery(group, form);

            // The multiplier is the constant 10.0 printed with %.0f, so it always reads x10. The
            // mastery is printed with one decimal: for example, 42.37 becomes "(42.4%)", where %%
            // prints the percent sign.
            extended.add(Component.m_237113_(String.format("Chamber Mastery: x%.0f  (%.1f%%)", 10.0, mastery))
                    .m_130940_(ChatFormatting.AQUA));
            return extended;
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[ChamberTooltipMixin] recovering from {}", t.toString());
            return lines;
        }
    }
}
