/* Stand-in for Minecraft Forge (net.minecraftforge.fml), which cannot be had here: the loaded mods, as the host
 * says (ModList.get().add(container)). */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraftforge.forgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** For the host: adds a loaded mod. */
    public synchronized void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** For the host: adds a present mod whose only files are its stand-in's resources (a stand-in such as dragonminez). */
    public ModContainer add(String modId) {
        ModContainer c = new ModContainer(modId, modId, "0", standInRoot(modId));
        add(c);
        return c;
    }

    /** The stand-ins' class folder when it holds assets/<modId>, so findResource sees the stand-in's resources; else null. */
    private static java.nio.file.Path standInRoot(String modId) {
        try {
            java.nio.file.Path root = java.nio.file.Path.of(ModList.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The stand-ins may be a jar (a Maven build): its files are read through a zip file system.
            if (java.nio.file.Files.isRegularFile(root)) root = java.nio.file.FileSystems.newFileSystem(root).getPath("/");
            return java.nio.file.Files.isDirectory(root.resolve("assets").resolve(modId)) ? root : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** For the host: forgets every mod. */
    public synchronized void clear() {
        mods.clear();
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        ModContainer c = mods.get(modId);
        return c == null ? null : c.getModFileInfo();
    }

    public synchronized List<IModFileInfo> getModFiles() {
        List<IModFileInfo> out = new ArrayList<>();
        for (ModContainer c : mods.values()) out.add(c.getModFileInfo());
        return out;
    }

    public synchronized int size() {
        return mods.size();
    }
}
