/* Stand-in for Minecraft (net.minecraft.world.item), which cannot be had here: a creative inventory tab with its title,
   icon and the generator of the items it shows. */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    /** Receives the items a tab shows. */
    public interface Output {
        void m_246342_(ItemStack stack);
        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); }
    }

    /** What the generator is told about the viewer. */
    public record ItemDisplayParameters(boolean hasPermissions) {}

    /** Fills a tab. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    /** Collects a tab's settings. */
    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (p, o) -> {};

        public Builder m_257941_(Component title) { this.title = title; return this; }
        public Builder m_257737_(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(title, icon, generator); }
    }

    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title; this.icon = icon; this.generator = generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component m_40786_() { return title; }
    public ItemStack m_40787_() { return icon.get(); }
    /** The items the tab shows, made afresh by its generator. */
    public List<ItemStack> m_261235_() {
        List<ItemStack> out = new ArrayList<>();
        generator.m_257865_(new ItemDisplayParameters(false), out::add);
        return out;
    }
}
