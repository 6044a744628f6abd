/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the deep-space world record (planet names, owners, status, destruction), saved as NBT. */
package com.butterjaffa.noeabosses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class DeepSpaceSavedData extends SavedData {
    public static final String NAME = "noeabosses_deep_space";
    /** Kills a planet's minion wave needs when the caller gives no target. */
    private static final int DEFAULT_WAVE = 10;

    private final Set<Long> destroyed = new HashSet<>();
    private final Set<Long> surfaces = new HashSet<>();
    private final Set<Integer> superBalls = new HashSet<>();
    private final Map<Long, String> names = new HashMap<>();
    private final Map<Long, String> owners = new HashMap<>();
    private final Map<Long, String> ownerIds = new HashMap<>();
    private final Map<Long, Integer> status = new HashMap<>();
    private final Map<Long, Integer> stages = new HashMap<>();
    private final Map<Long, Integer> kills = new HashMap<>();
    private boolean moonDestroyed;

    public DeepSpaceSavedData() {}

    /** The one record of the server, kept in the overworld's storage whichever level it is asked through. */
    public static DeepSpaceSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(DeepSpaceSavedData::load, DeepSpaceSavedData::new, NAME);
    }

    public boolean isPlanetDestroyed(long planet) {
        return destroyed.contains(planet) || (planet == CanonicalSolarSystem.HOME_MOON_ID && moonDestroyed);
    }

    public void markPlanetDestroyed(long planet) {
        if (destroyed.add(planet)) m_77762_();
    }

    public void markMoonDestroyed() {
        moonDestroyed = true;
        destroyed.add(CanonicalSolarSystem.HOME_MOON_ID);
        m_77762_();
    }

    /** Makes a destroyed planet whole again; false when it was not destroyed. */
    public boolean restorePlanet(long planet) {
        boolean was = destroyed.remove(planet);
        if (planet == CanonicalSolarSystem.HOME_MOON_ID && moonDestroyed) {
            moonDestroyed = false;
            was = true;
        }
        if (was) m_77762_();
        return was;
    }

    public String getPlanetName(long planet) { return names.getOrDefault(planet, ""); }

    public void setPlanetName(long planet, String name) {
        names.put(planet, name == null ? "" : name);
        m_77762_();
    }

    /** 0 free, 1 held by a player, 2 held by its natives. */
    public int getPlanetStatus(long planet) { return status.getOrDefault(planet, 0); }

    public void setPlanetStatus(long planet, int value, String owner, String ownerId) {
        status.put(planet, value);
        owners.put(planet, owner == null ? "" : owner);
        ownerIds.put(planet, ownerId == null ? "" : ownerId);
        m_77762_();
    }

    public String getPlanetOwner(long planet) { return owners.getOrDefault(planet, ""); }

    public String getPlanetOwnerUuid(long planet) { return ownerIds.getOrDefault(planet, ""); }

    public int getPlanetStage(long planet) { return stages.getOrDefault(planet, 0); }

    public void setPlanetStage(long planet, int stage) {
        stages.put(planet, stage);
        m_77762_();
    }

    public boolean isSurfaceGenerated(long planet) { return surfaces.contains(planet); }

    public void markSurfaceGenerated(long planet) {
        if (surfaces.add(planet)) m_77762_();
    }

    /** Counts one minion kill on a planet; true when this kill completes the wave. */
    public boolean recordPlanetMinionKill(long planet, int target) {
        int now = kills.getOrDefault(planet, 0) + 1;
        kills.put(planet, now);
        m_77762_();
        return now >= (target > 0 ? target : DEFAULT_WAVE);
    }

    public boolean isSuperDragonBallCollected(int star) { return superBalls.contains(star); }

    public void markSuperDragonBallCollected(int star) {
        if (superBalls.add(star)) m_77762_();
    }

    public static DeepSpaceSavedData load(CompoundTag tag) {
        DeepSpaceSavedData data = new DeepSpaceSavedData();
        data.moonDestroyed = tag.m_128471_("MoonDestroyed");
        ListTag planets = tag.m_128437_("Planets", 10);
        for (int i = 0; i < planets.size(); i++) {
            CompoundTag p = planets.m_128728_(i);
            long id = p.m_128454_("Id");
            if (p.m_128471_("Destroyed")) data.destroyed.add(id);
            if (p.m_128471_("Surface")) data.surfaces.add(id);
            if (!p.m_128461_("Name").isEmpty()) data.names.put(id, p.m_128461_("Name"));
            if (!p.m_128461_("Owner").isEmpty()) data.owners.put(id, p.m_128461_("Owner"));
            if (!p.m_128461_("OwnerUuid").isEmpty()) data.ownerIds.put(id, p.m_128461_("OwnerUuid"));
            if (p.m_128451_("Status") != 0) data.status.put(id, p.m_128451_("Status"));
            if (p.m_128451_("Stage") != 0) data.stages.put(id, p.m_128451_("Stage"));
            if (p.m_128451_("Kills") != 0) data.kills.put(id, p.m_128451_("Kills"));
        }
        for (int star : tag.m_128465_("SuperBalls")) data.superBalls.add(star);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        Set<Long> ids = new HashSet<>(destroyed);
        ids.addAll(surfaces);
        ids.addAll(names.keySet());
        ids.addAll(owners.keySet());
        ids.addAll(status.keySet());
        ids.addAll(stages.keySet());
        ids.addAll(kills.keySet());
        ListTag planets = new ListTag();
        for (long id : ids) {
            CompoundTag p = new CompoundTag();
            p.m_128356_("Id", id);
            p.m_128379_("Destroyed", destroyed.contains(id));
            p.m_128379_("Surface", surfaces.contains(id));
            p.m_128359_("Name", names.getOrDefault(id, ""));
            p.m_128359_("Owner", owners.getOrDefault(id, ""));
            p.m_128359_("OwnerUuid", ownerIds.getOrDefault(id, ""));
            p.m_128405_("Status", status.getOrDefault(id, 0));
            p.m_128405_("Stage", stages.getOrDefault(id, 0));
            p.m_128405_("Kills", kills.getOrDefault(id, 0));
            planets.add(p);
        }
        tag.m_128365_("Planets", planets);
        tag.m_128379_("MoonDestroyed", moonDestroyed);
        tag.m_128385_("SuperBalls", superBalls.stream().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    /** Kills a planet's minion wave needs, and those counted so far. */
    public int getPlanetMinionTarget(long planet) { return DEFAULT_WAVE; }

    public int getPlanetMinionKills(long planet) { return kills.getOrDefault(planet, 0); }
}
