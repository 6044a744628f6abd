/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.techniques), which cannot be had here:
   a melee strike technique (animation, duration). */
package com.dragonminez.common.stats.techniques;

import net.minecraft.nbt.CompoundTag;

public class StrikeAttackData extends TechniqueData {
    private String animationId = "";
    private int durationTicks;

    public String getAnimationId() { return animationId; }
    public void setAnimationId(String v) { animationId = v; }
    public int getDurationTicks() { return durationTicks; }
    public void setDurationTicks(int v) { durationTicks = v; }
    /** Fills unset values from the config; the stand-in has no strike config, so nothing changes. */
    public void applyConfigDefaults() { }

    @Override
    public CompoundTag save() { CompoundTag t = super.save(); t.m_128359_("AnimationId", animationId); t.m_128405_("Duration", durationTicks); return t; }
    @Override
    public void load(CompoundTag t) { super.load(t); animationId = t.m_128461_("AnimationId"); durationTicks = t.m_128451_("Duration"); }
}
