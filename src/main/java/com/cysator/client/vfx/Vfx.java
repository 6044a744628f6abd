/*
 * Drives the client effect systems from Forge events: the end of each client tick advances auras,
 * blasts, impacts and particles, the after-weather render stage draws them in a fixed layer order,
 * a second lowest-priority handler at that stage draws the blasts' overlay, and logout empties
 * them. All handlers share two static values: the last level seen, used to drop effects when the
 * level changes, and a failure count that every caught tick or frame error raises. Each caught
 * failure also clears every system, and drawing is gated by VfxOptions.standDown, which folds in
 * broken().
 */
package com.cysator.client.vfx;

import com.cysator.CysaTor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client entry point of the effect systems: ticks them, draws them after the weather stage and
 * clears them on a world change or logout. Each system owns its data and draws through
 * {@link VfxDraw}; this class only sequences them. After three failed ticks or frames the effects
 * stand down for the rest of the session.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class Vfx {

    /**
     * Last level the tick saw, compared by identity so a different level instance clears every
     * system; logout clears the systems but leaves this reference as it is.
     */
    private static ClientLevel world;
    /**
     * Only incremented and never reset in this class, so after the third caught failure broken()
     * stays true and both the tick and draw paths bail out.
     */
    private static int failures;

    private Vfx() {}

    /** True after three failed ticks or frames. */
    public static boolean broken() {
        return failures >= 3;
    }

    /**
     * Clearing everything after a failure drops whatever a system left half-updated, so the next
     * tick or frame starts from empty effects.
     */
    private static void failed(String phase, Throwable cause) {
        failures++;
        CysaTor.LOGGER.error("[Vfx] {} failed ({} of 3 before the effects stand down for this session)",
                phase, failures, cause);
        clearAll();
    }

    private static void clearAll() {
        VfxAuras.clear();
        VfxBlasts.clear();
        VfxImpacts.clear();
        VfxParticles.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The client tick event arrives at START and at END of each tick; only END runs, so the
        // systems advance once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // a new level drops everything spawned in the old one
        if (mc.f_91073_ != world) {
            world = mc.f_91073_;
            clearAll();
        }
        // The level-change clear runs before this check, so a new level empties the effects even
        // while ticking is skipped; skipped ticks leave effects where they are, and render, which
        // has no matching check, keeps drawing them.
        if (mc.m_91104_() || broken()) return;
        try {
            VfxAuras.tick(mc);
            VfxBlasts.tick(mc);
            VfxImpacts.tick();
            VfxParticles.tick();
        } catch (RuntimeException | LinkageError t) {
            failed("a tick", t);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // standDown includes broken(), so once three failures are counted nothing draws here
        // either.
        if (VfxOptions.standDown()) return;
        try {
            // newFrame is called only in this handler; renderOver, run later at the same stage,
            // only calls begin.
            VfxDraw.newFrame();
            VfxDraw.begin(event);
            // ground layers first, then blasts and impacts, then flames, lights, particles and edges
            VfxAuras.renderHeat(mc);
            VfxAuras.renderGround(mc);
            VfxImpacts.renderGround();
            VfxBlasts.renderGround();
            VfxBlasts.render();
            VfxImpacts.render();
            VfxAuras.renderFlames(mc);
            VfxAuras.renderLights(mc);
            VfxParticles.render();
            VfxAuras.renderEdge(mc);
        } catch (RuntimeException | LinkageError t) {
            // What this frame started in VfxDraw is dropped before the failure is recorded and the
            // systems are cleared.
            VfxDraw.abandon();
            failed("a frame", t);
        }
    }

    /**
     * The blasts' overlay, drawn at the same stage but with the lowest priority, so it comes after
     * the other handlers of that stage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderOver(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (VfxOptions.standDown()) return;
        try {
            VfxDraw.begin(event);
            VfxBlasts.renderOver(mc);
        } catch (RuntimeException | LinkageError t) {
            VfxDraw.abandon();
            failed("a frame", t);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout empties every system but leaves the failure count, so a stand-down carries into
        // the next world.
        clearAll();
    }
}
