/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.util), which cannot be had here: draw work queued until after the entity pass (nothing is drawn here). */
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import org.joml.Matrix4f;

public class PlayerEffectQueue {
    /** Deferred geometry of a ki attack. */
    public interface KiAttackRender {
        void render(Matrix4f pose, MultiBufferSource buffer);
    }

    /** An aura to draw for a player. */
    public record AuraRenderEntry(Player player, float partialTick) { }

    private static final List<KiAttackRender> KI_ATTACKS = new ArrayList<>();
    private static final List<AuraRenderEntry> AURAS = new ArrayList<>();

    public static void addKiAttack(KiAttackRender render) { KI_ATTACKS.add(render); }
    public static void addAura(AuraRenderEntry entry) { AURAS.add(entry); }
    /** Runs and clears the queued ki attacks. */
    public static void flush(Matrix4f pose, MultiBufferSource buffer) {
        for (KiAttackRender r : new ArrayList<>(KI_ATTACKS)) r.render(pose, buffer);
        KI_ATTACKS.clear();
        AURAS.clear();
    }
}
