/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: one player's progress on the Destroyer path, kept in the player's persistent NBT. */
package com.butterjaffa.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public record DestroyerProgressData(int schema, int trainingPoints, int trialsMask, int destructionEnergy,
                                    long lastTrainingGameTime, long lastEnergyGameTime, String source, long revision,
                                    long trialPlanetId, String trialPlanetOutcome, int uniformHue) {
    /** The layout this stand-in writes; a higher one on file came from a newer version. */
    public static final int SCHEMA = 2;
    private static final String KEY = "NoeaDestroyerProgress";

    public static DestroyerProgressData fresh() {
        return new DestroyerProgressData(SCHEMA, 0, 0, 0, 0L, 0L, "", 0L, 0L, "", 0);
    }

    public boolean futureSchema() { return schema > SCHEMA; }

    public DestroyerProgressData begin(String source, long revision) {
        return new DestroyerProgressData(schema, trainingPoints, trialsMask, destructionEnergy, lastTrainingGameTime,
                lastEnergyGameTime, source == null ? "" : source, revision, trialPlanetId, trialPlanetOutcome, uniformHue);
    }

    public DestroyerProgressData uniformHue(int hue) {
        return new DestroyerProgressData(schema, trainingPoints, trialsMask, destructionEnergy, lastTrainingGameTime,
                lastEnergyGameTime, source, revision, trialPlanetId, trialPlanetOutcome, hue);
    }

    public DestroyerProgressData train(long now, int points) {
        return new DestroyerProgressData(schema, Math.max(0, trainingPoints + points), trialsMask, destructionEnergy, now,
                lastEnergyGameTime, source, revision, trialPlanetId, trialPlanetOutcome, uniformHue);
    }

    public DestroyerProgressData complete(DestroyerTrial trial) {
        return new DestroyerProgressData(schema, trainingPoints, trialsMask | trial.bit(), destructionEnergy,
                lastTrainingGameTime, lastEnergyGameTime, source, revision, trialPlanetId, trialPlanetOutcome, uniformHue);
    }

    public DestroyerProgressData planetTrial(long planet, String outcome) {
        return new DestroyerProgressData(schema, trainingPoints, trialsMask, destructionEnergy, lastTrainingGameTime,
                lastEnergyGameTime, source, revision, planet, outcome == null ? "" : outcome, uniformHue);
    }

    /** Sets the destruction energy, held to 0..cap. */
    public DestroyerProgressData energy(int energy, int cap, long now) {
        return new DestroyerProgressData(schema, trainingPoints, trialsMask, Math.max(0, Math.min(energy, cap)),
                lastTrainingGameTime, now, source, revision, trialPlanetId, trialPlanetOutcome, uniformHue);
    }

    public DestroyerProgressData observeRevision(long revision) {
        return new DestroyerProgressData(schema, trainingPoints, trialsMask, destructionEnergy, lastTrainingGameTime,
                lastEnergyGameTime, source, revision, trialPlanetId, trialPlanetOutcome, uniformHue);
    }

    public static DestroyerProgressData get(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(KEY)) return fresh();
        CompoundTag t = data.m_128469_(KEY);
        return new DestroyerProgressData(t.m_128451_("Schema"), t.m_128451_("Training"), t.m_128451_("Trials"),
                t.m_128451_("Energy"), t.m_128454_("LastTraining"), t.m_128454_("LastEnergy"), t.m_128461_("Source"),
                t.m_128454_("Revision"), t.m_128454_("TrialPlanet"), t.m_128461_("TrialOutcome"), t.m_128451_("Hue"));
    }

    public static void save(ServerPlayer player, DestroyerProgressData p) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Schema", p.schema());
        t.m_128405_("Training", p.trainingPoints());
        t.m_128405_("Trials", p.trialsMask());
        t.m_128405_("Energy", p.destructionEnergy());
        t.m_128356_("LastTraining", p.lastTrainingGameTime());
        t.m_128356_("LastEnergy", p.lastEnergyGameTime());
        t.m_128359_("Source", p.source() == null ? "" : p.source());
        t.m_128356_("Revision", p.revision());
        t.m_128356_("TrialPlanet", p.trialPlanetId());
        t.m_128359_("TrialOutcome", p.trialPlanetOutcome() == null ? "" : p.trialPlanetOutcome());
        t.m_128405_("Hue", p.uniformHue());
        player.getPersistentData().m_128365_(KEY, t);
    }
}
