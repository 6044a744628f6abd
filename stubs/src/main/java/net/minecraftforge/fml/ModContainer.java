/* Stand-in for Minecraft Forge (net.minecraftforge.fml), which cannot be had here: one loaded mod, with its own mod
 * event bus, its mod info and its file (a folder or jar the host names, for findResource). */
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final IModInfo info;
    private final ModFileInfo file;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    /** For the host: a mod with the given id, display name and version, whose files are under root (may be null). */
    public ModContainer(String modId, String displayName, String version, Path root) {
        this.modId = modId;
        this.info = new IModInfo() {
            public String getModId() { return modId; }
            public String getDisplayName() { return displayName; }
            public String getVersion() { return version; }
        };
        this.file = new ModFileInfo(modId, root);
        this.eventBus = BusBuilder.builder().setName(modId).build();
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public ModFileInfo getModFileInfo() {
        return file;
    }

    /** The mod's own event bus (the mod bus). */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> java.util.Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> s = extensionPoints.get(point);
        return java.util.Optional.ofNullable(s == null ? null : (T) s.get());
    }
}
