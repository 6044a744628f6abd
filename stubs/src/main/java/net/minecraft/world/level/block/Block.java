/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a block type with its
   properties, its declared state properties and canonical states. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private final List<Property<?>> declared = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    private Item item;
    boolean air;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Declares state properties (subclasses call it in their constructor); the default state has each one's first value. */
    protected final void declare(Property<?>... properties) {
        for (Property<?> p : properties) declared.add(p);
        defaultState = null;
    }

    public BlockState m_49966_() {
        if (defaultState == null) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (Property<?> p : declared) values.put(p, p.defaultValue());
            defaultState = stateOf(values);
        }
        return defaultState;
    }

    /** The one state of this block with these values. */
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(this, v));
    }

    public boolean isAirBlock() { return air; }

    public List<Property<?>> declaredProperties() { return List.copyOf(declared); }

    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !properties().occludes; }

    /** The item of this block (a BlockItem binds itself with bindItem; air until then). */
    @Override public Item m_5456_() { return item == null ? net.minecraft.world.item.Items.f_41852_ : item; }
    public void bindItem(Item item) { this.item = item; }

    public String descriptionId() {
        net.minecraft.resources.ResourceLocation id = Blocks.idOf(this);
        return id == null ? "block.unknown" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public MutableComponent m_49954_() { return Component.m_237115_(descriptionId()); }

    @Override public String toString() {
        net.minecraft.resources.ResourceLocation id = Blocks.idOf(this);
        return id == null ? getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) : id.toString();
    }
}
