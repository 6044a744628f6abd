/* Stand-in for Minecraft Forge (net.minecraftforge.fml), which cannot be had here: the mod being constructed
 * (the host sets it with setActiveContainer before constructing the @Mod class) and its config registration. */
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** For the host: the mod whose class is about to be constructed (also added to ModList). */
    public void setActiveContainer(ModContainer container) {
        active = container;
        if (container != null && !ModList.get().isLoaded(container.getModId())) ModList.get().add(container);
    }

    public ModContainer getActiveContainer() {
        if (active == null) throw new IllegalStateException("no mod is being loaded (the host sets ModLoadingContext.get().setActiveContainer)");
        return active;
    }

    public String getActiveNamespace() {
        return active == null ? "minecraft" : active.getModId();
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModContainer c = getActiveContainer();
        registerConfig(type, spec, c.getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig.register(new ModConfig(type, spec, getActiveContainer(), fileName));
    }

    public <T> void registerExtensionPoint(Class<T> point, java.util.function.Supplier<? extends T> extension) {
        getActiveContainer().registerExtensionPoint(point, extension);
    }
}
