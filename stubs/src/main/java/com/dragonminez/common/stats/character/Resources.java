/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.character), which cannot be had here:
   one holder of a player's character data, saved as NBT; TP paid to a player on the server go through TPGainEvent. */
package com.dragonminez.common.stats.character;

import com.dragonminez.common.events.DMZEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

public class Resources {
    private final Player owner;
    private float currentEnergy, currentStamina, currentPoise;
    private int trainingPoints;
    private int powerRelease = 50, releaseLimit = 100, actionCharge, alignment = 50, racialSkillCount, pendingAttributePoints;

    public Resources(Player owner) { this.owner = owner; }

    public float getCurrentEnergy() { return currentEnergy; }
    public void setCurrentEnergy(float v) { currentEnergy = Math.max(0f, v); }
    public void removeEnergy(float v) { setCurrentEnergy(currentEnergy - v); }
    public float getCurrentStamina() { return currentStamina; }
    public void setCurrentStamina(float v) { currentStamina = Math.max(0f, v); }
    public void removeStamina(float v) { setCurrentStamina(currentStamina - v); }
    public float getCurrentPoise() { return currentPoise; }
    public void setCurrentPoise(float v) { currentPoise = v; }
    /** TP are whole points, held between 0 and Integer.MAX_VALUE. */
    public int getTrainingPoints() { return trainingPoints; }
    public void setTrainingPoints(float v) { trainingPoints = (int) Math.max(0f, Math.min((float) Integer.MAX_VALUE, v)); }
    public void addTrainingPoints(float v) { setTrainingPoints((float) trainingPoints + v); }
    /** Pays TP: on the server, TPGainEvent is posted first (not shared with the party) and what its listeners leave
     *  is paid, nothing when one cancels it; the flag says whether the gain is multiplied (the stand-in applies no
     *  multiplier). */
    public void addTrainingPoints(float v, boolean multiplied) {
        if (!(owner instanceof ServerPlayer player)) { addTrainingPoints(v); return; }
        DMZEvent.TPGainEvent gain = new DMZEvent.TPGainEvent(player, (int) Math.min(Integer.MAX_VALUE, v), false);
        if (!MinecraftForge.EVENT_BUS.post(gain)) addTrainingPoints(gain.getTpGain());
    }
    public void removeTrainingPoints(float v) { setTrainingPoints(trainingPoints - v); }
    public int getPowerRelease() { return powerRelease; }
    public void setPowerRelease(int v) { powerRelease = v; }
    public int getReleaseLimit() { return releaseLimit; }
    public void setReleaseLimit(int v) { releaseLimit = v; }
    public int getActionCharge() { return actionCharge; }
    public void setActionCharge(int v) { actionCharge = v; }
    public int getAlignment() { return alignment; }
    public void setAlignment(int v) { alignment = Math.max(0, Math.min(100, v)); }
    public void removeAlignment(int v) { setAlignment(alignment - v); }
    public int getRacialSkillCount() { return racialSkillCount; }
    public void setRacialSkillCount(int v) { racialSkillCount = v; }
    public int getPendingAttributePoints() { return pendingAttributePoints; }
    public void setPendingAttributePoints(int v) { pendingAttributePoints = v; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128350_("Energy", currentEnergy); t.m_128350_("Stamina", currentStamina); t.m_128350_("Poise", currentPoise);
        t.m_128405_("TP", trainingPoints); t.m_128405_("Release", powerRelease); t.m_128405_("ReleaseLimit", releaseLimit);
        t.m_128405_("ActionCharge", actionCharge); t.m_128405_("Alignment", alignment);
        t.m_128405_("RacialSkillCount", racialSkillCount); t.m_128405_("PendingPoints", pendingAttributePoints);
        return t;
    }
    public void load(CompoundTag t) {
        if (!t.m_128441_("TP")) return;
        currentEnergy = t.m_128457_("Energy"); currentStamina = t.m_128457_("Stamina"); currentPoise = t.m_128457_("Poise");
        trainingPoints = t.m_128451_("TP"); powerRelease = t.m_128451_("Release"); releaseLimit = t.m_128451_("ReleaseLimit");
        actionCharge = t.m_128451_("ActionCharge"); alignment = t.m_128451_("Alignment");
        racialSkillCount = t.m_128451_("RacialSkillCount"); pendingAttributePoints = t.m_128451_("PendingPoints");
    }
}
