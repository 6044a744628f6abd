/*
 * Keeps three per-planet maps in one SavedData record: live campaigns, marks and forced kinds. The
 * record is fetched from the overworld's data storage. Each mutator marks the record dirty so the
 * game writes it out. load and the save override mirror each other, turning every map into a list
 * of compounds that carry the planet key beside the value. campaigns() and marks() return the live
 * maps, so code that edits them directly must call touch() for the change to be saved.
 */
package com.cysator.conquest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World saved-data for conquest: every live {@link Campaign}, every {@link Mark}, and every
 * forced kind, keyed by planet.
 */
public final class ConquestData extends SavedData {

    /**
     * Data is stored and looked up under this name, so a different name starts from an empty
     * record.
     */
    private static final String NAME = "cysator_conquest";

    /** Live campaigns, by the planet they are fought over. */
    private final Map<Long, Campaign> campaigns = new HashMap<>();

    /** Marks, by planet. */
    private final Map<Long, Mark> marks = new HashMap<>();

    /** Forced kinds, by planet. */
    private final Map<Long, Integer> kinds = new HashMap<>();

    /** The forced kind for a planet, or {@code -1} if none is set. */
    public int forcedKind(long planet) {
        // A missing entry maps to -1 instead of unboxing a null Integer.
        Integer k = kinds.get(planet);
        return k == null ? -1 : k;
    }

    /** Force a kind on a planet; a negative kind clears it. */
    public void forceKind(long planet, int kind) {
        // Negative kinds are never stored, which lets forcedKind use -1 to mean none. The record
        // is marked dirty even when the map did not change.
        if (kind < 0) kinds.remove(planet); else kinds.put(planet, kind);
        m_77762_();
    }

    public static ConquestData get(MinecraftServer server) {
        // Builds the record through load when saved data exists, or through the empty constructor
        // when it does not. The storage then returns the same cached instance on later calls.
        return server.m_129783_().m_8895_().m_164861_(ConquestData::load, ConquestData::new, NAME);
    }

    // ---------------------------------------------------------------------------------------
    // Campaigns
    // ---------------------------------------------------------------------------------------

    public Campaign campaign(long planet) {
        return campaigns.get(planet);
    }

    public Map<Long, Campaign> campaigns() {
        // Returns the live map; changes made through it do not mark the record dirty.
        return campaigns;
    }

    public void put(Campaign c) {
        // Keyed by the campaign's own planet, so putting a second campaign for the same planet
        // replaces the first.
        campaigns.put(c.planet, c);
        m_77762_();
    }

    public Campaign remove(long planet) {
        // Marks the record dirty only if a campaign was actually removed, and returns null when
        // the planet had none.
        Campaign c = campaigns.remove(planet);
        if (c != null) m_77762_();
        return c;
    }

    // ---------------------------------------------------------------------------------------
    // Marks
    // ---------------------------------------------------------------------------------------

    public Mark mark(long planet) {
        return marks.get(planet);
    }

    public Map<Long, Mark> marks() {
        return marks;
    }

    /**
     * The mark for a planet, created on first need. The record is marked dirty up front, since the
     * caller is expected to write into the returned mark.
     */
    public Mark markOrNew(long planet) {
        m_77762_();
        return marks.computeIfAbsent(planet, p -> new Mark());
    }

    /** Drop a planet's mark. */
    public void forget(long planet) {
        // Marks the record dirty only when a mark existed.
        if (marks.remove(planet) != null) m_77762_();
    }

    /** Mark the record dirty. */
    public void touch() {
        m_77762_();
    }

    // ---------------------------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------------------------

    public static ConquestData load(CompoundTag tag) {
        ConquestData d = new ConquestData();

        // Campaign.load pauses each campaign, so every campaign comes back paused after a world
        // load.
        ListTag cl = tag.m_128437_("campaigns", 10);
        for (int i = 0; i < cl.size(); i++) {
            Campaign c = Campaign.load(cl.m_128728_(i));
            d.campaigns.put(c.planet, c);
        }

        ListTag ml = tag.m_128437_("marks", 10);
        for (int i = 0; i < ml.size(); i++) {
            CompoundTag t = ml.m_128728_(i);
            Mark m = new Mark();
            m.status = t.m_128451_("status");
            m.holder = t.m_128461_("holder");
            m.holderId = t.m_128461_("holderId");
            m.colour = t.m_128451_("colour");
            m.day = t.m_128451_("day");
            m.defended = t.m_128451_("defended");
            m.standing = t.m_128471_("standing");
            m.placed = t.m_128471_("placed");
            m.x = t.m_128451_("x");
            m.y = t.m_128451_("y");
            m.z = t.m_128451_("z");
            m.faction = t.m_128451_("faction");
            m.band = t.m_128451_("band");
            ListTag gl = t.m_128437_("garrison", 10);
            for (int j = 0; j < gl.size(); j++) {
                if (gl.m_128728_(j).m_128403_("id")) m.garrison.add(gl.m_128728_(j).m_128342_("id"));
            }
            // The planet is read as the map key; an entry missing it lands under key 0, and a
            // later entry with the same key replaces an earlier one.
            d.marks.put(t.m_128454_("planet"), m);
        }

        ListTag kl = tag.m_128437_("kinds", 10);
        for (int i = 0; i < kl.size(); i++) {
            // Entries are added without checking the kind, so whatever int is stored is restored
            // as is.
            d.kinds.put(kl.m_128728_(i).m_128454_("planet"), kl.m_128728_(i).m_128451_("kind"));
        }

        return d;
    }

    /**
     * Writes the three maps as lists in the exact shape load reads; HashMap iteration gives no
     * fixed order, so list order varies between saves.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag cl = new ListTag();
        for (Campaign c : campaigns.values()) cl.add(c.save());
        tag.m_128365_("campaigns", cl);

        ListTag ml = new ListTag();
        for (Map.Entry<Long, Mark> e : marks.entrySet()) {
            Mark m = e.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128356_("planet", e.getKey());
            t.m_128405_("status", m.status);
            t.m_128359_("holder", m.holder);
            t.m_128359_("holderId", m.holderId);
            t.m_128405_("colour", m.colour);
            t.m_128405_("day", m.day);
            t.m_128405_("defended", m.defended);
            t.m_128379_("standing", m.standing);
            t.m_128379_("placed", m.placed);
            t.m_128405_("x", m.x);
            t.m_128405_("y", m.y);
            t.m_128405_("z", m.z);
            t.m_128405_("faction", m.faction);
            t.m_128405_("band", m.band);
            ListTag gl = new ListTag();
            for (UUID id : m.garrison) {
                CompoundTag g = new CompoundTag();
                g.m_128362_("id", id);
                gl.add(g);
            }
            t.m_128365_("garrison", gl);
            ml.add(t);
        }
        tag.m_128365_("marks", ml);

        ListTag kl = new ListTag();
        for (Map.Entry<Long, Integer> e : kinds.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("planet", e.getKey());
            t.m_128405_("kind", e.getValue());
            kl.add(t);
        }
        tag.m_128365_("kinds", kl);
        return tag;
    }

    // ---------------------------------------------------------------------------------------
    // The mark
    // ---------------------------------------------------------------------------------------

    /** What is recorded about one planet: its status, holder, colour, position and garrison. */
    public static final class Mark {

        public int status;
        /** The holder's display name. */
        public String holder = "";
        /** The holder's id, as a string. */
        public String holderId = "";
        /**
         * The default applies only to new marks, because load always overwrites this with the
         * stored int.
         */
        public int colour = 0xFFD35A;
        public int day;
        public int defended;
        public boolean standing;
        public boolean placed;
        public int x, y, z;
        /** A faction ordinal. */
        public int faction;
        /** The population band. */
        public int band;
        /** Ids of the garrison. */
        public final List<UUID> garrison = new ArrayList<>();
    }
}
