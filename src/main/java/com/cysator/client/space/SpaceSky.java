/*
 * Draws the shader starfield sky in place of the vanilla sky, tinted by the current universe's
 * domain colours. draw's return value tells the caller whether it took over or the vanilla sky
 * should still be drawn.
 */
package com.cysator.client.space;

import com.cysator.UltraClientConfig;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.divine.DomainClient;
import com.cysator.divine.Domains;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SpaceSky {

    private SpaceSky() {}

    /**
     * @return false when the vanilla sky runs instead: no starfield shader,
     * the upgrade turned off, or a shader pack active
     */
    public static boolean on() {
        return CinemaShaders.starfield != null
                && UltraClientConfig.upgradeSkyBackground()
                && !SpaceVisuals.shaderPackActive();
    }

    /**
     * Falls back to universe 7's domain, and then to a fixed colour pair if that is missing too;
     * alpha bytes are masked off.
     */
    public static int[] colours(int slot) {
        var d = Domains.of(slot);
        if (d == null) d = Domains.of(7);
        if (d == null) return new int[]{0x4073FF, 0xE64D8C};
        return new int[]{d.primary() & 0xFFFFFF, d.secondary() & 0xFFFFFF};
    }

    public static boolean draw(PoseStack pose, float visibility) {
        if (!on()) return false;

        ShaderInstance sh = CinemaShaders.starfield;
        // Near-zero visibility skips drawing but still returns true, so the vanilla sky stays
        // suppressed.
        if (visibility > .004f) {
            int slot = DomainClient.here();
            if (slot < 1 || slot > 12) slot = 7; // outside universes 1-12, use universe 7's colours
            int[] c = colours(slot);

            sh.m_173350_("Sampler0", SpaceNoise.texture()); // set on every draw
            sh.m_173356_("Visibility").m_5985_(Math.min(visibility, 1f));
            sh.m_173356_("Time").m_5985_(CinemaShaders.time());
            CinemaShaders.rgb(sh, "NebulaA", c[0]);
            CinemaShaders.rgb(sh, "NebulaB", c[1]);
            // The seed varies per universe: slot 7 gives (7, 22, 37).
            sh.m_173356_("Seed").m_5889_(slot * 1f, slot * 3f + 1f, slot * 5f + 2f);

            sh.m_173356_("Richness").m_5985_(1f);

            CinemaShaders.skyBox(pose.m_85850_().m_252922_(), sh, CinemaShaders.Blend.ADD);
        }
        return true;
    }
}
