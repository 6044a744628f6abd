/* Stand-in for Minecraft (net.minecraft.world.level.saveddata), which cannot be had here: data kept per level,
   marked dirty by the mod and written as compressed NBT by the level's data storage. */
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /** Writes {"data": save(...), "DataVersion": 3465} to the file when dirty, then clears the mark. */
    public void save(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("could not save " + file, e);
        }
        dirty = false;
    }
}
