/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the square regions of the planet-surface dimension, one per world set down on (each centred on its origin), saved as NBT. */
package com.butterjaffa.noeabosses;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PlanetRegionData extends SavedData {
    public static final String NAME = "noeabosses_planet_regions";

    /** A world's square of ground, centred on x and z, width blocks wide. */
    public record Region(long id, long seed, int x, int z, int width, boolean moon, int palette) {}

    private final Map<Long, Region> regions = new LinkedHashMap<>();

    public PlanetRegionData() {}

    public static PlanetRegionData get(ServerLevel level) {
        return level.m_8895_().m_164861_(PlanetRegionData::load, PlanetRegionData::new, NAME);
    }

    /** The region at a place; where worlds share ground, the one set down on last. */
    public Region at(BlockPos pos) {
        Region found = null;
        for (Region r : regions.values()) {
            double half = r.width() / 2.0;
            if (Math.abs(pos.m_123341_() - r.x()) <= half && Math.abs(pos.m_123343_() - r.z()) <= half) found = r;
        }
        return found;
    }

    public Region region(long id) { return regions.get(id); }

    public Region register(long id, long seed, int x, int z, boolean moon, int palette) {
        Region r = new Region(id, seed, x, z, PlanetTerrainShape.width(moon), moon, palette);
        if (!r.equals(regions.remove(id))) m_77762_();
        regions.put(id, r);
        return r;
    }

    public static PlanetRegionData load(CompoundTag tag) {
        PlanetRegionData data = new PlanetRegionData();
        ListTag list = tag.m_128437_("Regions", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Region r = new Region(t.m_128454_("Id"), t.m_128454_("Seed"), t.m_128451_("X"), t.m_128451_("Z"),
                    t.m_128451_("Width"), t.m_128471_("Moon"), t.m_128451_("Palette"));
            data.regions.put(r.id(), r);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Region r : regions.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Id", r.id());
            t.m_128356_("Seed", r.seed());
            t.m_128405_("X", r.x());
            t.m_128405_("Z", r.z());
            t.m_128405_("Width", r.width());
            t.m_128379_("Moon", r.moon());
            t.m_128405_("Palette", r.palette());
            list.add(t);
        }
        tag.m_128365_("Regions", list);
        return tag;
    }
}
