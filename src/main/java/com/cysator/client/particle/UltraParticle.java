/*
 * Defines one configurable billboard particle whose motion, lifetime, size, colour, alpha, spin
 * and lighting all come from an immutable Style record, plus the client mod-bus subscriber that
 * registers each particle type with its own Style. When the client builds a particle, the provider
 * creates an UltraParticle; its constructor seeds lifetime, spin and sprite, and each tick
 * recomputes colour and alpha from the age fraction. Size is interpolated per frame with partial
 * ticks. Glow styles share the additive GLOW render type so they batch together, while the GLOW
 * type's colour, size and life come from GlowParticleOptions applied to the GLOW_BASE template.
 */
package com.cysator.client.particle;

import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One generic billboard particle, configured per registered type by a
 * {@link Style}. Gravity, friction, size/colour/alpha interpolation,
 * brightness and render type all live here, so each Style is a single line
 * of data instead of a bespoke Particle subclass.
 */
@OnlyIn(Dist.CLIENT)
public final class UltraParticle extends TextureSheetParticle {
    /** Additive-glow render type, shared by every glow style so they batch
     *  together. It sets up the additive blend itself and restores the
     *  default blend function and depth mask when the layer ends. */
    public static final ParticleRenderType GLOW = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder buffer, TextureManager textures) {
            // Depth writes are turned off so overlapping additive quads do not hide each other;
            // the end method turns them back on.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            // Quads are begun only after the blend state is set, so the whole batch is drawn with
            // SRC_ALPHA, ONE additive blending.
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            // The tesselator call comes first so the batched quads are submitted while the
            // additive state is still active; only then is the default blend restored for later
            // layers.
            tesselator.m_85914_();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
        }

        @Override
        public String toString() {
            return "cysator:glow";
        }
    };

    public record Style(ParticleRenderType render, boolean animate,
                        float sizeStart, float sizeEnd, int lifeMin, int lifeMax,
                        float gravity, float friction,
                        int colourStart, int colourEnd,
                        float alphaStart, float alphaEnd,
                        boolean bright, float spin, boolean bell) {
        /**
         * Keeps motion, render, alpha, brightness and spin from this template but makes both
         * colours rgb, fixes lifeMin and lifeMax to life, and ends at 15% of the start size, e.g.
         * size 0.4 shrinks to 0.06.
         */
        Style tinted(int rgb, float size, int life) {
            return new Style(render, animate, size, size * 0.15F, life, life,
                    gravity, friction, rgb, rgb, alphaStart, alphaEnd,
                    bright, spin, bell);
        }
    }

    private final SpriteSet sprites;
    private final Style style;
    private final float spinSpeed;

    UltraParticle(ClientLevel level, double x, double y, double z,
                  double dx, double dy, double dz, SpriteSet sprites, Style style) {
        super(level, x, y, z, dx, dy, dz);
        this.sprites = sprites;
        this.style = style;
        // Rewrites the motion after super so the particle moves exactly as passed in, whatever the
        // superclass constructor did with it.
        this.f_107215_ = dx;
        this.f_107216_ = dy;
        this.f_107217_ = dz;
        this.f_107226_ = style.gravity();
        this.f_172258_ = style.friction();
        this.f_107219_ = false;
        // Adds a random offset below lifeMax − lifeMin + 1 only when the range is non-empty;
        // POD_FLAME (9..15) draws an offset from 0 to 6, while equal bounds such as SHOCKWAVE's
        // 12..12 skip the draw.
        this.f_107225_ = style.lifeMin() + (style.lifeMax() > style.lifeMin()
                ? this.f_107223_.m_188503_(style.lifeMax() - style.lifeMin() + 1) : 0);
        this.f_107663_ = style.sizeStart();
        // Spin per tick falls between −spin and +spin, e.g. ENTRY_FIRE turns up to 0.25 radians
        // per tick either way; zero spin gives no turning.
        this.spinSpeed = style.spin() == 0F ? 0F
                : (this.f_107223_.m_188501_() - 0.5F) * 2F * style.spin();
        // Both the previous and current roll get the same random start angle so the first frame
        // does not interpolate from zero; non-spinning styles always start at angle 0.
        this.f_107204_ = this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2)
                * (style.spin() == 0F ? 0F : 1F);
        if (style.animate()) {
            this.m_108339_(sprites);
        } else {
            this.m_108335_(sprites);
        }
        // At u = 0 a bell style gets alpha 0 from the fade-in factor, so it starts invisible.
        colour(0F);
    }

    private void colour(float u) {
        int a = style.colourStart();
        int b = style.colourEnd();
        // Each channel is unpacked from 0xRRGGBB and lerped, e.g. POD_FLAME's end 0xFF6A2A gives
        // red 1.0, green 106/255 ≈ 0.42, blue 42/255 ≈ 0.16.
        this.f_107227_ = Mth.m_14179_(u, (a >> 16 & 255) / 255F, (b >> 16 & 255) / 255F);
        this.f_107228_ = Mth.m_14179_(u, (a >> 8 & 255) / 255F, (b >> 8 & 255) / 255F);
        this.f_107229_ = Mth.m_14179_(u, (a & 255) / 255F, (b & 255) / 255F);
        float alpha = Mth.m_14179_(u, style.alphaStart(), style.alphaEnd());
        if (style.bell()) {
            // fade in fast, fade out more slowly.
            alpha *= Math.min(1F, u * 5F) * Math.min(1F, (1F - u) * 3F)
                    / Math.max(0.0001F, style.alphaStart());
            alpha = Math.min(1F, alpha);
        }
        // The final clamp keeps alpha within 0..1 even when a style's start or end lies outside
        // that range.
        this.f_107230_ = Mth.m_14036_(alpha, 0F, 1F);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Once the inherited flag f_107220_ is set after super's step, colour, roll and sprite are
        // left unchanged.
        if (this.f_107220_) return;
        // Math.max guards against a zero lifetime; age 5 of 10 gives u = 0.5.
        float u = (float) this.f_107224_ / Math.max(1, this.f_107225_);
        colour(u);
        // The old roll is saved before advancing so rendering can interpolate between the two
        // angles.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += spinSpeed;
        if (style.animate()) {
            // Animated styles re-pick the sprite every tick so the frame follows the particle's
            // age.
            this.m_108339_(sprites);
        }
    }

    @Override
    public float m_5902_(float partialTicks) {
        // Partial ticks make the size change smoothly between ticks; SHOCKWAVE at age 6 plus 0.5
        // has u ≈ 0.54 and size 0.6 + 6.4 × 0.54 ≈ 4.07.
        float u = Mth.m_14036_((this.f_107224_ + partialTicks) / Math.max(1, this.f_107225_), 0F, 1F);
        return Mth.m_14179_(u, style.sizeStart(), style.sizeEnd());
    }

    @Override
    protected int m_6355_(float partialTicks) {
        // "Bright" particles pin the full-block light value.
        return style.bright() ? 0xF000F0 : super.m_6355_(partialTicks);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return style.render();
    }

    private static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites, Style style) {
        // Every particle built by one provider shares the same sprite set and Style; the options
        // argument is ignored.
        return (opt, level, x, y, z, dx, dy, dz) ->
                new UltraParticle(level, x, y, z, dx, dy, dz, sprites, style);
    }

    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Providers {
        private Providers() {}

        @SubscribeEvent
        public static void registerUltraParticles(RegisterParticleProvidersEvent event) {
            // Each registered type is paired with its fixed Style; a type registered without a
            // matching line here has no provider.
            event.registerSpriteSet(UltraParticles.POD_FLAME.get(), s ->
                    provider(s, POD_FLAME));
            event.registerSpriteSet(UltraParticles.POD_SMOKE.get(), s ->
                    provider(s, POD_SMOKE));
            event.registerSpriteSet(UltraParticles.DUST_PUFF.get(), s ->
                    provider(s, DUST_PUFF));
            event.registerSpriteSet(UltraParticles.SPARK.get(), s ->
                    provider(s, SPARK));
            event.registerSpriteSet(UltraParticles.ENTRY_FIRE.get(), s ->
                    provider(s, ENTRY_FIRE));
            event.registerSpriteSet(UltraParticles.STAR_MOTE.get(), s ->
                    provider(s, STAR_MOTE));
            event.registerSpriteSet(UltraParticles.LIGHT_MOTE.get(), s ->
                    provider(s, LIGHT_MOTE));
            event.registerSpriteSet(UltraParticles.RIFT_SHARD.get(), s ->
                    provider(s, RIFT_SHARD));
            event.registerSpriteSet(UltraParticles.SHOCKWAVE.get(), s ->
                    provider(s, SHOCKWAVE));
            event.registerSpriteSet(UltraParticles.RIDDLE_GLYPH.get(), s ->
                    provider(s, RIDDLE_GLYPH));
            event.registerSpriteSet(UltraParticles.TIME_SHARD.get(), s ->
                    provider(s, TIME_SHARD));
            // GlowParticleOptions: colour, size and life come from the options,
            // the shared Style is the template for the fixed motion/render parameters.
            event.registerSpriteSet(UltraParticles.GLOW.get(), s ->
                    (opt, level, x, y, z, dx, dy, dz) -> {
                        // The cast assumes the GLOW type always carries GlowParticleOptions; life
                        // is raised to at least 1 so the particle gets a lifetime of at least one
                        // tick.
                        GlowParticleOptions glow = (GlowParticleOptions) opt;
                        return new UltraParticle(level, x, y, z, dx, dy, dz, s,
                                GLOW_BASE.tinted(glow.rgb(), glow.size(),
                                        Math.max(1, glow.life())));
                    });
        }
    }

    /**
     * Negative gravity makes the flame rise, and friction 0.88 slows it quickly over its 9–15
     * ticks.
     */
    static final Style POD_FLAME = new Style(GLOW, true,
            0.45F, 0.12F, 9, 15,
            -0.02F, 0.88F,
            0xFFF4D6, 0xFF6A2A,
            1F, 0F,
            true, 0F, false);
    /**
     * Uses a vanilla render type rather than GLOW, so smoke is not additive and batches apart from
     * the glow styles.
     */
    static final Style POD_SMOKE = new Style(ParticleRenderType.f_107431_, false,
            0.5F, 1.9F, 40, 70,
            -0.004F, 0.93F,
            0x9A9AA0, 0x5C5C62,
            0.7F, 0F,
            false, 0.03F, false);
    static final Style DUST_PUFF = new Style(ParticleRenderType.f_107431_, false,
            0.5F, 2.0F, 24, 44,
            0F, 0.86F,
            0xC9B79A, 0x9C8E78,
            0.75F, 0F,
            false, 0.04F, false);
    static final Style SPARK = new Style(GLOW, false,
            0.1F, 0.02F, 8, 18,
            0.045F, 0.96F,
            0xFFFFFF, 0xFFB050,
            1F, 0F,
            true, 0F, false);
    static final Style ENTRY_FIRE = new Style(GLOW, false,
            1.1F, 0.35F, 8, 14,
            0F, 0.90F,
            0xFFF6E0, 0xFF5A1E,
            1F, 0F,
            true, 0.25F, false);
    static final Style STAR_MOTE = new Style(GLOW, true,
            0.2F, 0.05F, 20, 40,
            -0.002F, 0.95F,
            0xD8F4FF, 0x9CC8FF,
            1F, 0F,
            true, 0F, true);
    static final Style LIGHT_MOTE = new Style(GLOW, false,
            0.16F, 0.0F, 20, 40,
            -0.003F, 0.95F,
            0xFFF6DA, 0xD8E8FF,
            1F, 0F,
            true, 0F, true);
    static final Style RIFT_SHARD = new Style(GLOW, false,
            0.22F, 0.05F, 20, 40,
            0F, 0.94F,
            0xD49CFF, 0x6A34E8,
            1F, 0F,
            true, 0.3F, false);
    /**
     * Friction 1.0 keeps its speed constant, and equal life bounds make every shockwave last
     * exactly 12 ticks while growing from 0.6 to 7.0.
     */
    static final Style SHOCKWAVE = new Style(GLOW, false,
            0.6F, 7.0F, 12, 12,
            0F, 1.0F,
            0xFFFFFF, 0x9CE0FF,
            0.9F, 0F,
            true, 0F, false);
    /**
     * Constant size, colour and alpha, with the bell envelope alone fading the glyph in and out.
     */
    static final Style RIDDLE_GLYPH = new Style(GLOW, false,
            1.3F, 1.3F, 22, 22,
            0F, 1.0F,
            0xFFFFFF, 0xFFFFFF,
            1F, 1F,
            true, 0.05F, true);
    static final Style TIME_SHARD = new Style(GLOW, false,
            0.32F, 0.1F, 15, 30,
            0F, 0.95F,
            0xCFEAFF, 0x7FB2FF,
            1F, 0F,
            true, 0.2F, false);

    /**
     * Serves only as the template for tinted; its size, life and colours are always replaced, so
     * only motion, friction, alpha fade, brightness and render type reach GLOW particles.
     */
    static final Style GLOW_BASE = new Style(GLOW, false,
            0.3F, 0.05F, 20, 20,
            0F, 0.92F,
            0xFFFFFF, 0xFFFFFF,
            1F, 0F,
            true, 0F, false);
}
