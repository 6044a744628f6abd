/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.effects), which cannot be had here: auras around players (drawing is not rebuilt). */
package com.dragonminez.client.render.effects;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import org.joml.Matrix4f;
import java.util.Set;

public class AuraRenderer {
    /** One layer of a player's aura: its colour and opacity. */
    public static class AuraLayer {
        public final float[] color;
        public final float alpha;
        public AuraLayer(float[] color, float alpha) { this.color = color; this.alpha = alpha; }
    }

    /** Draws an aura with the aura shader (nothing is drawn here). */
    private static void executeAuraShaderDraw(PlayerEffectQueue.AuraRenderEntry entry, PoseStack pose, Minecraft minecraft, Matrix4f projection) { }

    /** Draws one pulse of an aura (nothing is drawn here). */
    private static void drawSinglePulseInstance(PlayerEffectQueue.AuraRenderEntry entry, PoseStack pose, float pulse) { }

    /** The layers of a player's aura: the active form's (or stack form's) colour, else the character's, when the aura is on. */
    private static List<AuraLayer> getAuraLayers(Player player, StatsData data, float partialTick) {
        List<AuraLayer> out = new ArrayList<>();
        if (data == null || !(data.getStatus().isAuraActive() || data.getStatus().isPermanentAura())) return out;
        FormConfig.FormData form = data.getCharacter().hasActiveStackForm() ? data.getCharacter().getActiveStackFormData()
                : data.getCharacter().getActiveFormData();
        float[] color = form != null && form.getRgbAuraColor() != null ? form.getRgbAuraColor() : data.getCharacter().getRgbAuraColor();
        out.add(new AuraLayer(color, 0.6f));
        return out;
    }

    /** Draws an aura entry with the aura shader at its player (nothing is drawn here). */
    private static void renderShaderAura(PlayerEffectQueue.AuraRenderEntry entry, PoseStack pose, Minecraft minecraft, Matrix4f projection) {
        pose.m_85837_(entry.player().m_20185_(), entry.player().m_20186_(), entry.player().m_20189_());
        executeAuraShaderDraw(entry, pose, minecraft, projection);
    }

    /** Draws the local player's own aura in first person while it is on (nothing is drawn here). */
    private static void processFirstPersonAuras(Minecraft minecraft, PoseStack pose, Matrix4f projection, float partialTick, Set<?> drawn, boolean firstPerson) {
        Player player = minecraft.f_91074_;
        StatsData data = player == null ? null : com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player).orElse(null);
        if (data != null && data.getStatus().isAuraActive()) getAuraLayers(player, data, partialTick);
    }
}
