/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: a dimension's sky settings (nothing drawn). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public abstract class DimensionSpecialEffects {
    public enum SkyType { NONE, NORMAL, END }

    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public float m_108871_() { return cloudLevel; }

    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);

    public abstract boolean m_5781_(int x, int z);

    /** Forge's hook (its IForgeDimensionSpecialEffects, written here): true when the clouds were drawn by this. */
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack pose, double camX, double camY, double camZ,
                                Matrix4f projection) {
        return false;
    }

    /** Forge's hook (its IForgeDimensionSpecialEffects, written here): true when the sky was drawn by this. */
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack pose, Camera camera, Matrix4f projection,
                             boolean isFoggy, Runnable setupFog) {
        return false;
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, true, SkyType.NORMAL, false, false);
        }

        @Override public Vec3 m_5927_(Vec3 fogColor, float brightness) { return fogColor; }
        @Override public boolean m_5781_(int x, int z) { return false; }
    }
}
