/*
 * Draws one cached spacepod entity as a screen picture, and adds a 2D engine glow and a
 * full-screen shimmer shader pass. model() builds the instance lazily and rebuilds it when the
 * client level object changes. prepare() and draw() render it off screen twice before it counts as
 * drawable, and ready() reports the same test. The static model, world and warmed fields are
 * shared by these methods and the two event handlers: the client tick advances the instance while
 * it exists, and logout clears all three fields.
 */
package com.cysator.client.travel;

import com.cysator.client.Shapes2D;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.space.SpaceVisuals;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a detached spacepod entity onto the screen as a picture, plus its engine glow and
 * hull shimmer.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class PodPicture {

    /** Local units to screen pixels. */
    private static final float UNIT = 16F;

    /** Entity id for the detached model, far negative so it does not match a real entity. */
    private static final int NO_ENTITY = -2147478937;

    /** Key light direction for the model. */
    private static final Vector3f STAR_LIGHT = new Vector3f(-0.5F, -0.8F, 0.3F).normalize();

    /** Fill light direction for the model. */
    private static final Vector3f ENGINE_LIGHT = new Vector3f(0.15F, 0.95F, -0.3F).normalize();

    /**
     * One pod instance reused for drawing; rebuilt when the client level changes and dropped on
     * logout, see {@link #loggingOut}.
     */
    private static SpacePodEntity model;
    /**
     * Level the cached model was built for. It is compared by identity, so a new level object
     * forces a rebuild even while model is non-null.
     */
    private static ClientLevel world;

    /** Off-screen warm-up frames rendered since the instance was created. */
    private static int warmed;

    private PodPicture() {
    }

    /**
     * Returns the shared instance, or null with every cache field cleared when there is no client
     * level. A new instance is made when none exists or the level differs from world, and warmed
     * restarts at 0, so a fresh instance is warmed again before draw shows it.
     */
    private static SpacePodEntity model() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            model = null;
            world = null;
            return null;
        }
        if (model == null || world != mc.f_91073_) {
            world = mc.f_91073_;
            model = new SpacePodEntity(MainEntities.SPACE_POD.get(), mc.f_91073_);
            model.m_20234_(NO_ENTITY);
            model.setOpenNave(false);
            warmed = 0;
        }
        return model;
    }

    /** True once a frame can be drawn without first rendering one off screen. */
    public static boolean ready() {
        // Checks the same three conditions draw() needs. It never creates the instance, so it
        // stays false until prepare() or draw() has run twice for the current level.
        return model != null && world == Minecraft.m_91087_().f_91073_ && warmed >= 2;
    }

    /**
     * Render the pod centred on {@code (x, y)}.
     *
     * @param size   screen scale of the pod, divided by {@link #UNIT}.
     * @param yaw    heading in degrees.
     * @param bank   tilt about the screen's x axis in degrees.
     * @param roll   rotation about the screen's z axis in degrees.
     */
    private static void render(GuiGraphics g, SpacePodEntity pod, float x, float y, float size,
                               float yaw, float bank, float roll) {
        // Every one of these members gets the same yaw, so none keeps a heading from an earlier
        // call.
        pod.f_20883_ = yaw;
        pod.f_20884_ = yaw;
        pod.f_20885_ = yaw;
        pod.f_20886_ = yaw;
        pod.m_146922_(yaw);
        pod.f_19859_ = yaw;
        /* Keep the pod level. */
        pod.m_146926_(0F);
        pod.f_19860_ = 0F;
        // Depth is cleared first so GUI content drawn earlier cannot hide parts of the model under
        // the depth test.
        RenderSystem.clear(256, Minecraft.f_91002_); // depth buffer bit
        RenderSystem.enableDepthTest();
        /* Turn the model upright, then apply roll and tilt. */
        Quaternionf pose = new Quaternionf()
                .rotateZ((float) Math.PI + (float) Math.toRadians(roll))
                .rotateX((float) Math.toRadians(bank));

        // Sizes under 0.5 are raised to 0.5, then divided by UNIT, which the later scaling
        // multiplies back; for example, size 32 gives 2, which becomes 32 pixels per model unit.
        size = Math.max(0.5F, size) / UNIT;
        // Two nested pushes: the outer holds position and size, the inner the z offset, z flip and
        // pose. Both are popped further down in reverse order.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0F);
        g.m_280168_().m_85841_(size, size, size);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0F, 0F, 50F);
        g.m_280168_().m_252931_(new Matrix4f().scaling(UNIT, UNIT, -UNIT)); // flip z

        g.m_280168_().m_252781_(pose);

        // The light directions must be set before the dispatcher draws, since the entity shader
        // reads the current shader lights.
        RenderSystem.setShaderLights(STAR_LIGHT, ENGINE_LIGHT);

        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        // The dispatcher flag is turned off only for this draw and set back to true right after
        // the flush, so the change does not outlive the call.
        dispatcher.m_114468_(false);
        RenderSystem.runAsFancy(() -> dispatcher.m_114384_(pod,
                0D, 0D, 0D, 0F, 1F, g.m_280168_(), g.m_280091_(), 15728880));
        g.m_280262_(); // flush the entity geometry
        dispatcher.m_114468_(true);

        g.m_280168_().m_85849_();
        Lighting.m_84931_();
        g.m_280168_().m_85849_();
        g.m_280262_();
        /* Clear the depth the model wrote so later GUI drawing is unaffected. */
        RenderSystem.clear(256, Minecraft.f_91002_);
        RenderSystem.disableDepthTest();
    }

    /**
     * Warm the instance up: while fewer than two warm-up frames have been drawn, render one off
     * screen and advance its animation.
     */
    public static void prepare(GuiGraphics g) {
        SpacePodEntity pod = model();
        if (pod == null) return;
        if (warmed < 2) {
            render(g, pod, -80, -80, 2, 90, 0, 0); // drawn off screen
            // Each warm-up frame also advances f_19797_ by 60, the same field the client tick
            // raises by one.
            pod.f_19797_ += 60;
            warmed++;
        }
    }

    /** Draw the pod. Returns whether it was drawn, so the caller can fall back to something else. */
    public static boolean draw(GuiGraphics g, float x, float y, float size, float yaw, float bank, float roll) {
        SpacePodEntity pod = model();
        // Pictures smaller than one unit are refused with false, the same as when there is no
        // level.
        if (pod == null || size < 1F) return false;
        // An unwarmed instance costs one warm-up frame here and reports false. Starting from
        // warmed 0, the first two calls return false and the third draws.
        if (warmed < 2) {
            prepare(g);
            return false;
        }
        render(g, pod, x, y, size, yaw, bank, roll);
        return true;
    }

    /**
     * Engine glow: two soft bands and two white streaks to either side, scaled by the engine
     * level (capped at 1.2).
     */
    public static void engineLight(GuiGraphics g, float x, float y, float size, int essence, float level) {
        // The cap applies before the cut-off test, so the strengths top out at 0.36, 0.408 and
        // 0.96.
        level = Math.min(1.2F, level);
        if (level <= 0.02F || size < 1F) return;
        // Pending GUI geometry is flushed before the separate buffer opens, so the glow lands on
        // top of it.
        g.m_280262_();
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Shapes2D.begin(true);
        // Every shape scales with size. For size 40 the outer band reaches 48 and the inner one
        // 22, and each streak runs 32 to one side at y - 2.4.
        float reach = size * 1.2F;
        float aft = y - size * 0.06F;
        Shapes2D.band(buf, matrix, x, y - size * 0.05F, 0, reach, essence, 0.30F * level, essence, 0, 32);
        Shapes2D.band(buf, matrix, x, y, 0, size * 0.55F, 0xFFFFFF, 0.34F * level, essence, 0, 24);
        Shapes2D.streak(buf, matrix, x, aft, x - size * 0.8F, aft, size * 0.13F, size * 0.03F,
                0xFFFFFF, 0.80F * level, 0);
        Shapes2D.streak(buf, matrix, x, aft, x + size * 0.8F, aft, size * 0.13F, size * 0.03F,
                0xFFFFFF, 0.80F * level, 0);
        Shapes2D.finish(buf);
    }

    /**
     * Full-screen shimmer pass over a copy of the frame, centred on an ellipse. Skipped while a
     * shader pack is active.
     *
     * @param cx, cy the ellipse centre in screen units; {@code rx}/{@code ry} its semi-axes.
     */
    public static void shimmer(GuiGraphics g, float cx, float cy, float rx, float ry,
                               float flowX, float flowY, float level) {
        // The field stays null until the TravelShaders registration callback assigns it, and
        // before then this pass does nothing.
        ShaderInstance shader = TravelShaders.shimmer;
        if (shader == null || level <= 0.02F || rx < 1F || ry < 1F) return;
        if (SpaceVisuals.shaderPackActive()) return;
        g.m_280262_();
        // Width and height are at least 1, so the divisions below stay finite.
        float w = Math.max(1, g.m_280182_());
        float h = Math.max(1, g.m_280206_());
        shader.m_173350_("Sampler0", CinemaShaders.copyFrame());
        // The centre and radii go in as fractions of the screen, with y flipped so 0 is the bottom
        // edge; on a 400x300 screen, cy 75 becomes 0.75. flowY is negated for the same flip.
        shader.m_173356_("Center").m_7971_(cx / w, 1F - cy / h);
        shader.m_173356_("Radii").m_7971_(rx / w, ry / h);
        shader.m_173356_("Flow").m_7971_(flowX, -flowY);
        shader.m_173356_("Strength").m_5985_(Math.min(1F, level));
        CinemaShaders.fullscreen(shader, CinemaShaders.Blend.ALPHA);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the counter rises once per client tick, and only while an
        // instance exists.
        if (event.phase == TickEvent.Phase.END && model != null) model.f_19797_++;
    }

    /** Drop the cached instance so the next session starts with a fresh one. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        model = null;
        world = null;
        warmed = 0;
    }
}
