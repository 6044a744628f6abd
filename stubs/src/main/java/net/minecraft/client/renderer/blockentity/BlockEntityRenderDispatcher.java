/* Stand-in for Minecraft (net.minecraft.client.renderer.blockentity), which cannot be had here (plain). */
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
