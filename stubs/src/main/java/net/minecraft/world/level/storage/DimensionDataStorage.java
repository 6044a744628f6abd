/* Stand-in for Minecraft (net.minecraft.world.level.storage), which cannot be had here: a level's SavedData by name,
   read from and written to <folder>/<name>.dat as compressed NBT. */
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File folder;

    public DimensionDataStorage(File folder) { this.folder = folder; }

    public File folder() { return folder; }

    private File file(String name) { return new File(folder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData known = cache.get(name);
        // A missing file is not cached here, so each call checks the disk again; Minecraft caches
        // the null.
        if (known == null && !cache.containsKey(name)) {
            known = read(load, name);
            if (known != null) cache.put(name, known);
        }
        return (T) known;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        T data = get(load, name);
        if (data != null) return data;
        T made = factory.get();
        set(name, made);
        return made;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    private <T extends SavedData> T read(Function<CompoundTag, T> load, String name) {
        File f = file(name);
        if (!f.isFile()) return null;
        try {
            CompoundTag root = NbtIo.m_128937_(f);
            return load.apply(root.m_128469_("data"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("could not read " + f, e);
        }
    }

    /** Writes every dirty SavedData to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet())
            if (e.getValue() != null) e.getValue().save(file(e.getKey()));
    }
}
