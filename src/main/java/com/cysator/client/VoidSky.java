/*
 * The sky of the void dimensions (null_realm, universal_arena, zeno_expo, zeno_palace): no sun, no
 * moon, no stars and no clouds, only the fog colour fading to near black. SparkingEntityRenderers
 * builds one instance per dimension and hands it the dimension's name, which toString shows.
 */
package com.cysator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** An empty, dark sky for one void dimension. */
public final class VoidSky extends DimensionSpecialEffects {

    /** How much of the incoming fog colour is kept; the rest fades to black. */
    private static final double FOG_KEEP = 0.08;

    /** The dimension's path, as registered. */
    private final String name;

    /**
     * A void sky for the named dimension: no cloud level, no ground, no sky type, normal
     * lightmap and ambient light.
     */
    public VoidSky(String name) {
        super(Float.NaN, false, SkyType.NONE, false, false);
        this.name = name;
    }

    /** Names the dimension this sky was built for. */
    @Override
    public String toString() {
        return "VoidSky[" + name + "]";
    }

    /** The fog colour faded to near black, whatever the brightness. */
    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
        return new Vec3(color.f_82479_ * FOG_KEEP, color.f_82480_ * FOG_KEEP, color.f_82481_ * FOG_KEEP);
    }

    /** No column is fogged more thickly than another. */
    @Override
    public boolean m_5781_(int x, int y) {
        return false;
    }

    /** Draws no clouds, and says they were drawn, so the vanilla clouds stay away. */
    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack stack,
                                double x, double y, double z, Matrix4f projection) {
        return true;
    }

    /** Draws nothing over the cleared fog colour, and says the sky was drawn. */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack stack,
                             Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
        return true;
    }
}
