/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: the game renderer's camera and shaders (plain), and its pick of what the crosshair is on. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    /** How far the crosshair reaches: blocks, and entities (a survival player's reach). */
    private static final double BLOCK_REACH = 4.5, ENTITY_REACH = 3.0;

    private final Camera camera = new Camera();

    public Camera m_109153_() { return camera; }

    public static ShaderInstance m_172811_() { return null; }
    public static ShaderInstance m_172820_() { return null; }

    /** The pick (each client tick and frame): along the camera entity's look from its eyes, the first block of the
     *  client's level within reach, else a miss at the ray's end (Minecraft.f_91077_); where the box of a pickable entity
     *  of that level meets the ray first within an entity's reach (ProjectileUtil's entity hit, as the game picks), that
     *  entity (f_91077_ its hit, f_91076_ the entity). */
    public void m_109087_(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Entity viewer = mc.m_91288_();
        mc.f_91076_ = null;
        if (viewer == null || mc.f_91073_ == null) return;
        Vec3 eye = viewer.m_20299_(partialTick), look = viewer.m_20252_(partialTick);
        mc.f_91077_ = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(BLOCK_REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        Vec3 end = eye.m_82549_(look.m_82490_(Math.min(ENTITY_REACH, eye.m_82554_(mc.f_91077_.m_82450_()))));
        EntityHitResult hit = ProjectileUtil.m_37287_(viewer, eye, end, viewer.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                each -> !each.m_5833_() && each.m_6087_(), ENTITY_REACH * ENTITY_REACH);
        if (hit == null) return;
        mc.f_91076_ = hit.m_82443_();
        mc.f_91077_ = hit;
    }
}
