/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: display entities that only show
   something; their look is kept as the NBT fields they were given. */
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final String[] LOOK = {"billboard", "view_range", "shadow_radius", "shadow_strength", "glow_color_override", "transformation", "brightness"};

    private final CompoundTag look = new CompoundTag();

    protected Display(EntityType<?> type, Level level) { super(type, level); }

    protected String[] keys() { return LOOK; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        for (String k : look.m_128431_()) tag.m_128365_(k, look.m_128423_(k).m_6426_());
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        for (String k : keys()) if (tag.m_128441_(k)) look.m_128365_(k, tag.m_128423_(k).m_6426_());
    }

    /** A display showing text; its text is the "text" field (JSON of a component). */
    public static class TextDisplay extends Display {
        private static final String[] KEYS = {"billboard", "view_range", "shadow_radius", "shadow_strength", "glow_color_override",
                "transformation", "brightness", "text", "line_width", "text_opacity", "background", "shadow", "see_through", "default_background", "alignment"};

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        @Override
        protected String[] keys() { return KEYS; }
    }
}
