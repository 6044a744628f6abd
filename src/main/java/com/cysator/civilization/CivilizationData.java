/*
 * Keeps one record per planet id for the whole save: the civilization stage, when that stage
 * began, the chosen centre and village point, and the boxes of everything built. Records live in a
 * map keyed by planet id. entry creates a record on demand, while peek only looks, so callers can
 * tell an unknown planet from one that is recorded. load and m_7176_ convert the map to a list of
 * compound tags and back, using short keys for the box corners. Callers change records in place
 * and then call touch.
 */
package com.cysator.civilization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The whole of a save keeps its civilizations here: for every planet visited,
 * the stage it has reached and what it has built.
 *
 * The buildings are stored as plain boxes rather than anything that has to be
 * rediscovered from the world.
 */
public final class CivilizationData extends SavedData {
    private static final String NAME = "cysator_civilization";

    /** How far a planet's civilization has come. */
    public enum Stage {
        /** Destroyed, and has nothing. */
        DESTROYED,
        /** Restored, but nothing has been built yet. */
        RESTORED,
        /** Being rebuilt. */
        REBUILDING,
        /** Standing again. */
        CIVILIZATION,
        /** Grown well past the civilization it was. */
        DEVELOPED;

        public Stage next() {
            // DEVELOPED is the last constant, so it returns itself rather than indexing past the
            // end. The declaration order is therefore the growth order. Because stages are saved
            // as ordinals, reordering the constants would also change what existing saves mean.
            return this == DEVELOPED ? this : values()[ordinal() + 1];
        }
    }

    /**
     * One structure the mod built, kept just as small.
     *
     * @param kind which kind of structure it is
     */
    public record Building(int minX, int minY, int minZ, int maxX, int maxY,
                           int maxZ, String kind) {
        boolean near(int x, int z, int within) {
            return x >= minX - within && x <= maxX + within
                    && z >= minZ - within && z <= maxZ + within;
        }

        /**
         * This is rectangle intersection on x and z only, with this box grown by within on every
         * side, and both ranges are inclusive. Example: this box spans x 10 to 20 with within 2; a
         * candidate spanning 22 to 30 still overlaps, but one spanning 23 to 30 does not.
         */
        boolean overlaps(int minX, int minZ, int maxX, int maxZ, int within) {
            return maxX >= this.minX - within && minX <= this.maxX + within
                    && maxZ >= this.minZ - within && minZ <= this.maxZ + within;
        }
    }

    /**
     * A fresh record starts DESTROYED, with wasDestroyed and hasCenter false and no buildings. Its
     * fields are public and are changed directly by callers.
     */
    public static final class Entry {
        public Stage stage = Stage.DESTROYED;
        /** The game time the stage was reached, so there is something to count
         *  from other than by how many checks have gone round. */
        public long since;
        /** Whether the planet has been destroyed at some point. */
        public boolean wasDestroyed;
        /** Whether the centre and the village position have been chosen. */
        public boolean hasCenter;
        /**
         * Only meaningful once hasCenter is set, together with the centre and village fields
         * below.
         */
        public int radius;
        public int centreX;
        public int centreZ;
        /** Where the village grows from. */
        public int villageX;
        public int villageZ;
        /**
         * Final, so it is filled and cleared in place. It is saved and loaded in list order, so
         * placement order survives a reload.
         */
        public final List<Building> buildings = new ArrayList<>();
        /** How many placements have failed since the last stage change, so a
         *  planet that cannot take another building stops being tried. */
        public int failures;
    }

    /**
     * Keyed by planet id. HashMap order decides the saved order of planets, which does not matter
     * because load keys them by id again.
     */
    private final Map<Long, Entry> entries = new HashMap<>();

    /**
     * Always looked up through the overworld, so every dimension shares one set of records. load
     * reads an existing tag, and the constructor supplies an empty instance.
     */
    public static CivilizationData get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(
                CivilizationData::load, CivilizationData::new, NAME);
    }

    /**
     * Creates and stores an empty DESTROYED record for a planet not seen before, so merely calling
     * this adds the planet to what is saved.
     */
    public Entry entry(long planet) {
        return entries.computeIfAbsent(planet, k -> new Entry());
    }

    /**
     * Returns null for a planet never recorded and adds nothing, so read-only lookups do not grow
     * the map.
     */
    public Entry peek(long planet) {
        return entries.get(planet);
    }

    /**
     * The live map, not a copy; anything changed through it changes the saved state.
     */
    public Map<Long, Entry> all() {
        return entries;
    }

    /**
     * Callers run this after changing records in place, since nothing else here notices such
     * changes.
     */
    public void touch() {
        m_77762_();
    }

    public static CivilizationData load(CompoundTag tag) {
        CivilizationData data = new CivilizationData();
        ListTag list = tag.m_128437_("planets", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Entry e = new Entry();
            // The stored ordinal is clamped into the enum's range, so an out-of-range value cannot
            // throw. Example: a stored 7 becomes min(4, 7) = 4, which is DEVELOPED, and a negative
            // value becomes DESTROYED.
            e.stage = Stage.values()[Math.max(0, Math.min(Stage.values().length - 1,
                    t.m_128451_("stage")))];
            e.since = t.m_128454_("since");
            e.wasDestroyed = t.m_128471_("wasDestroyed");
            e.hasCenter = t.m_128471_("hasCenter");
            e.radius = t.m_128451_("radius");
            e.centreX = t.m_128451_("cx");
            e.centreZ = t.m_128451_("cz");
            e.villageX = t.m_128451_("vx");
            e.villageZ = t.m_128451_("vz");
            e.failures = t.m_128451_("failures");
            ListTag buildings = t.m_128437_("buildings", 10);
            for (int b = 0; b < buildings.size(); b++) {
                CompoundTag bt = buildings.m_128728_(b);
                // Keys a to f are the min then max corners in x, y, z order, and k is the kind;
                // they must stay in step with m_7176_.
                e.buildings.add(new Building(bt.m_128451_("a"), bt.m_128451_("b"),
                        bt.m_128451_("c"), bt.m_128451_("d"), bt.m_128451_("e"),
                        bt.m_128451_("f"), bt.m_128461_("k")));
            }
            // The id is read last and used as the key, so a repeated id in the list replaces the
            // earlier record.
            data.entries.put(t.m_128454_("id"), e);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Entry> en : entries.entrySet()) {
            Entry e = en.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128356_("id", en.getKey());
            t.m_128405_("stage", e.stage.ordinal());
            t.m_128356_("since", e.since);
            t.m_128379_("wasDestroyed", e.wasDestroyed);
            t.m_128379_("hasCenter", e.hasCenter);
            t.m_128405_("radius", e.radius);
            t.m_128405_("cx", e.centreX);
            t.m_128405_("cz", e.centreZ);
            t.m_128405_("vx", e.villageX);
            t.m_128405_("vz", e.villageZ);
            t.m_128405_("failures", e.failures);
            ListTag buildings = new ListTag();
            for (Building b : e.buildings) {
                CompoundTag bt = new CompoundTag();
                bt.m_128405_("a", b.minX());
                bt.m_128405_("b", b.minY());
                bt.m_128405_("c", b.minZ());
                bt.m_128405_("d", b.maxX());
                bt.m_128405_("e", b.maxY());
                bt.m_128405_("f", b.maxZ());
                bt.m_128359_("k", b.kind());
                buildings.add(bt);
            }
            t.m_128365_("buildings", buildings);
            list.add(t);
        }
        tag.m_128365_("planets", list);
        return tag;
    }
}
