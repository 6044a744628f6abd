/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the planet missions under way (who leads, kills, stage, outcome), saved as NBT. */
package com.butterjaffa.noeabosses;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PlanetMissionData extends SavedData {
    public static final String NAME = "noeabosses_planet_missions";
    /** Kills a mission's wave needs before its guardian comes. */
    public static final int WAVE = 10;

    /** One planet's mission: mode 1 conquer, 0 liberate; status 0 open, 1 freed, 2 claimed. */
    public static final class Mission {
        public long planet;
        public UUID owner;
        public String name = "";
        public double power;
        public int mode;
        public int stage;
        public int kills;
        public int target = WAVE;
        public int status;
        public boolean complete;
    }

    private final Map<Long, Mission> missions = new LinkedHashMap<>();

    public PlanetMissionData() {}

    public static PlanetMissionData get(ServerLevel level) {
        return level.m_8895_().m_164861_(PlanetMissionData::load, PlanetMissionData::new, NAME);
    }

    public Mission mission(long planet) { return missions.get(planet); }

    /** Starts (or restarts a finished) mission on a planet; an open one is returned as it is. */
    public Mission start(long planet, UUID owner, String name, double power, int mode) {
        Mission m = missions.get(planet);
        if (m != null && !m.complete) return m;
        m = new Mission();
        m.planet = planet;
        m.owner = owner;
        m.name = name == null ? "" : name;
        m.power = power;
        m.mode = mode;
        missions.put(planet, m);
        m_77762_();
        return m;
    }

    /** Counts a kill; the wave done, the mission moves to its guardian stage. */
    public void kill(long planet) {
        Mission m = missions.get(planet);
        if (m == null || m.complete) return;
        m.kills++;
        if (m.kills >= m.target) m.stage = 1;
        m_77762_();
    }

    /** Closes an open mission; false when there is none. */
    public boolean finish(long planet, float tp, int alignment, boolean heroic) {
        Mission m = missions.get(planet);
        if (m == null || m.complete) return false;
        m.complete = true;
        m.status = m.mode == 0 || heroic ? 1 : 2;
        m_77762_();
        return true;
    }

    public void abandon(long planet) {
        if (missions.remove(planet) != null) m_77762_();
    }

    public static PlanetMissionData load(CompoundTag tag) {
        PlanetMissionData data = new PlanetMissionData();
        ListTag list = tag.m_128437_("Missions", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Mission m = new Mission();
            m.planet = t.m_128454_("Planet");
            m.owner = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
            m.name = t.m_128461_("Name");
            m.power = t.m_128459_("Power");
            m.mode = t.m_128451_("Mode");
            m.stage = t.m_128451_("Stage");
            m.kills = t.m_128451_("Kills");
            m.target = t.m_128451_("Target");
            m.status = t.m_128451_("Status");
            m.complete = t.m_128471_("Complete");
            data.missions.put(m.planet, m);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Mission m : missions.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Planet", m.planet);
            if (m.owner != null) t.m_128362_("Owner", m.owner);
            t.m_128359_("Name", m.name);
            t.m_128347_("Power", m.power);
            t.m_128405_("Mode", m.mode);
            t.m_128405_("Stage", m.stage);
            t.m_128405_("Kills", m.kills);
            t.m_128405_("Target", m.target);
            t.m_128405_("Status", m.status);
            t.m_128379_("Complete", m.complete);
            list.add(t);
        }
        tag.m_128365_("Missions", list);
        return tag;
    }
}
