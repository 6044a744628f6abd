/* Stand-in for Minecraft (net.minecraft.commands.arguments.blocks), which cannot be had here: reads a block state
   written as "namespace:path[property=value,...]" (a trailing {nbt} is skipped). Blocks come from the stand-in
   block registry (Blocks.byId); properties the block does not declare are skipped. */
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
    public static final SimpleCommandExceptionType BAD_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid block id"));
    public static final SimpleCommandExceptionType UNCLOSED = new SimpleCommandExceptionType(new LiteralMessage("Expected closing ] for block state properties"));

    public record BlockResult(BlockState f_234748_) {
        public BlockState blockState() { return f_234748_; }
    }

    /**
     * The blocks lookup and allowNbt are ignored: the block comes from Blocks.byId, and nothing
     * after the properties is read.
     */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String id = text.substring(start, reader.getCursor());
        if (id.isEmpty()) throw BAD_ID.createWithContext(reader);
        BlockState state = Blocks.byId(new ResourceLocation(id.contains(":") ? id : "minecraft:" + id)).m_49966_();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (true) {
                reader.skipWhitespace();
                if (!reader.canRead()) throw UNCLOSED.createWithContext(reader);
                if (reader.peek() == ']') { reader.skip(); break; }
                String name = reader.readString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = reader.readString();
                // Minecraft throws for a property the block lacks, a value it cannot parse or a
                // property set twice. Here the state stays unchanged, or the later value wins.
                state = with(state, name, value);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
        }
        return new BlockResult(state);
    }

    /** A palette entry of a structure template: {Name: "ns:path", Properties: {name: value}}. */
    public static BlockState fromTag(CompoundTag tag) {
        String id = tag.m_128461_("Name");
        BlockState state = Blocks.byId(new ResourceLocation(id.isEmpty() ? "minecraft:air" : id)).m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (String name : props.m_128431_()) state = with(state, name, props.m_128461_(name));
        return state;
    }

    private static BlockState with(BlockState state, String name, String value) {
        for (Property<?> p : state.m_60734_().declaredProperties())
            if (p.getName().equals(name)) return set(state, p, value);
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value) {
        return property.parse(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
