/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: a screenshot is a blank picture of the target's size. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static NativeImage m_92279_(RenderTarget target) {
        return new NativeImage(Math.max(1, target.f_83915_), Math.max(1, target.f_83916_), false);
    }
}
