/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: the light at a place is always full. */
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    public static int m_109541_(BlockGetter level, BlockPos pos) { return 15728880; }
}
