/*
 * Takes over the battle-power label drawn above a sensed entity and shows the value from
 * BattlePower, formatted by BattlePowerText. The path of the entity type's registry name serves as
 * the BattlePower id. When the type is unregistered, the id is unreadable, or the value is zero or
 * less, the injection returns early and DMZ draws its own label. Otherwise it cancels the original
 * method and draws the text itself through the shadowed drawText.
 */
package com.cysator.dmz.mixin.client;

import com.cysator.battlepower.BattlePower;
import com.cysator.battlepower.BattlePowerText;
import com.dragonminez.client.events.KiSenseEvent;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 对 BattlePower 中有正战斗力且可读的实体，用完整的长整型数值
 * 替换 DMZ 的 BP 标签；其他实体保留原标签。
 */
@Mixin(value = KiSenseEvent.class, remap = false)
public abstract class KiSenseLabelMixin {

    @Shadow
    private static void drawText(PoseStack poseStack, MutableComponent component, float x, float y,
                                 int backgroundColor, float alpha, MultiBufferSource.BufferSource bufferSource) {
        // shadow：运行时调用的是 DMZ 真正的 drawText，这里的方法体永不执行。
        throw new AssertionError("shadow");
    }

    /**
     * require = 1 makes Mixin report an error when renderBPLabel cannot be injected, so a missing
     * target does not pass silently.
     */
    @Inject(method = "renderBPLabel", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void cysator$longBattlePower(PoseStack poseStack, LivingEntity target, float y, CallbackInfo callback) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (key == null) return;
        String bpId = key.m_135815_();
        if (BattlePower.unreadable(bpId)) return;
        long value = BattlePower.of(bpId);
        // Values of zero or below fall through to DMZ's original label rather than showing "BP:
        // 0".
        if (value <= 0) return;

        // The cancel comes only after every check has passed, so all other entities keep the
        // original label. Cancelling earlier would leave those entities with no label at all.
        callback.cancel();

        Minecraft minecraft = Minecraft.m_91087_();
        MutableComponent text = Component.m_237113_("BP: " + BattlePowerText.of(value));
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, y, 0.0F);
        poseStack.m_85841_(0.6F, 0.6F, 0.6F);
        // The x position is minus half of the font's measured width, which centres the text on the
        // entity; for example, a text measuring 60 starts at -30.
        float width = -minecraft.f_91062_.m_92852_(text) / 2.0F;
        drawText(poseStack, text, width, -8.0F, 0xFFFFFF, 1.0F, bufferSource);
        bufferSource.m_109911_();
        poseStack.m_85849_();
    }
}
