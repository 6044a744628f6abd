/* Stand-in for Minecraft Forge (net.minecraftforge.fml.config), which cannot be had here: a registered config file.
 * For the host: ModConfig.loadAll(dir) loads every registered config from that folder (TOML, defaults written on
 * first load); ModConfig.all() lists them. */
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

public class ModConfig {
    private static final List<ModConfig> CONFIGS = new ArrayList<>();

    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public static synchronized void register(ModConfig config) {
        CONFIGS.add(config);
    }

    public static synchronized List<ModConfig> all() {
        return new ArrayList<>(CONFIGS);
    }

    /** For the host: loads every registered config from the folder (usually FMLPaths.CONFIGDIR.get()). */
    public static void loadAll(Path configDir) {
        for (ModConfig c : all()) c.load(configDir);
    }

    public void load(Path configDir) {
        fullPath = configDir.resolve(fileName);
        try {
            java.nio.file.Files.createDirectories(fullPath.getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        spec.load(fullPath);
    }

    public void save() {
        spec.save();
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        return fullPath;
    }
}
