/* Stand-in for Minecraft (net.minecraft.world.level.block.state), which cannot be had here: a block with property
   values. States are canonical per block (setValue returns the same object for the same values). */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made by Block only (see Block.stateOf); use block.m_49966_() and setValue. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    public boolean m_60795_() { return block.isAirBlock(); }
    public boolean m_204336_(TagKey<Block> tag) { return net.minecraft.tags.BlockTags.holds(tag, block); }
    /**
     * Always empty here, unlike Minecraft, where a waterlogged block reports its fluid.
     */
    public FluidState m_60819_() { return FluidState.EMPTY; }
    public boolean m_247087_() { return m_60795_(); }
    public boolean m_280555_() { return !m_60795_() && block.properties().collides; }
    public boolean m_155947_() { return false; }
    public int m_60791_() { return block.properties().lightEmission.applyAsInt(this); }
    public RenderShape m_60799_() { return m_60795_() ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return m_60795_() ? MapColor.f_283808_ : block.properties().mapColor; }
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_280555_() ? Shapes.m_83144_() : Shapes.m_83040_(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return m_60812_(level, pos); }
    public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
        return block.properties().explosionResistance;
    }
    public boolean m_60710_(LevelReader level, BlockPos pos) { return true; }
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) { return m_280555_(); }
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        if (block.properties().redstoneConductor != null) return block.properties().redstoneConductor.test(this, level, pos);
        return !m_60795_() && block.properties().occludes;
    }
    /**
     * Always PASS here; Minecraft hands the click to the block.
     */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }

    public Collection<Property<?>> m_61147_() { return values.keySet(); }

    /**
     * A property the state lacks gives its first possible value in this stub, unlike Minecraft,
     * which throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? property.defaultValue() : (T) v;
    }

    /**
     * Any property is added here, even one the block never declared; Minecraft throws
     * IllegalArgumentException for such a property or a value it does not allow.
     */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateOf(next);
    }

    @Override public String toString() {
        if (values.isEmpty()) return "Block{" + block + "}";
        StringBuilder b = new StringBuilder("Block{" + block + "}[");
        values.forEach((p, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=').append(p.name(v)));
        return b.append(']').toString();
    }
}
