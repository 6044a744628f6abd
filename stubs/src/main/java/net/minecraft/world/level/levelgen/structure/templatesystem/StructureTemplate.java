/* Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.templatesystem), which cannot be had here:
   a structure template read from its NBT (size, palette, blocks) and placed block by block into a level. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.commands.arguments.blocks.BlockStateParser;

public class StructureTemplate {
    private final List<int[]> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** Reads the template's tag: "size" [x,y,z], "palette" [{Name, Properties}], "blocks" [{pos [x,y,z], state}]. */
    public void load(CompoundTag tag) {
        positions.clear();
        states.clear();
        ListTag sizeTag = tag.m_128437_("size", 3);
        if (sizeTag.size() == 3) size = new Vec3i(i(sizeTag, 0), i(sizeTag, 1), i(sizeTag, 2));
        ListTag paletteTag = tag.m_128437_("palette", 10);
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int p = 0; p < palette.length; p++) palette[p] = BlockStateParser.fromTag(paletteTag.m_128728_(p));
        ListTag blocks = tag.m_128437_("blocks", 10);
        for (int b = 0; b < blocks.size(); b++) {
            CompoundTag block = blocks.m_128728_(b);
            ListTag pos = block.m_128437_("pos", 3);
            int state = block.m_128451_("state");
            if (pos.size() != 3 || state < 0 || state >= palette.length) continue;
            positions.add(new int[] {i(pos, 0), i(pos, 1), i(pos, 2)});
            states.add(palette[state]);
        }
    }

    private static int i(ListTag list, int index) { return ((NumericTag) list.get(index)).getAsInt(); }


    /** Places every block of the template with its corner at pos, turned about that corner by the settings' rotation. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos second, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (positions.isEmpty()) return false;
        Rotation rotation = settings.getRotation();
        for (int k = 0; k < positions.size(); k++) {
            int[] p = positions.get(k);
            int x = p[0], z = p[2];
            int rx = switch (rotation) { case CLOCKWISE_90 -> -z; case CLOCKWISE_180 -> -x; case COUNTERCLOCKWISE_90 -> z; default -> x; };
            int rz = switch (rotation) { case CLOCKWISE_90 -> x; case CLOCKWISE_180 -> -z; case COUNTERCLOCKWISE_90 -> -x; default -> z; };
            level.getLevel().m_7731_(new BlockPos(pos.m_123341_() + rx, pos.m_123342_() + p[1], pos.m_123343_() + rz), states.get(k), flags);
        }
        return true;
    }
}
