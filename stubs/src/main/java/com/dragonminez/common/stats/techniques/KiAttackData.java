/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.techniques), which cannot be had here:
   a ki technique (shape, colours, speed, size, cast time, secondary effect). */
package com.dragonminez.common.stats.techniques;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;

public class KiAttackData extends TechniqueData {
    public enum KiType { SMALL_BALL, MEDIUM_BALL, GIANT_BALL, WAVE, LASER, BEAM, DISK, BARRAGE, AREA, SHIELD, EXPLOSION }
    public enum Utility { NONE, HEAL }
    public enum SecondaryEffectType { NONE, BUFF, DEBUFF }
    public enum AffectedStat { STR, SKP, DEF, VIT, PWR, ENE }

    private KiType kiType = KiType.SMALL_BALL;
    private Utility utility = Utility.NONE;
    private int colorInterior = 0xFFFFFF, colorExterior = 0xFFFFFF, colorOutline = 0xFFFFFF;
    private float speed = 1.0f, size = 1.0f;
    private int armorPenetration, castTime, sizeLevel, speedLevel;
    private String animation = "";
    private List<String> allowedRaces = new ArrayList<>();
    private SecondaryEffectType secondaryEffectType = SecondaryEffectType.NONE;
    private AffectedStat affectedStat = AffectedStat.STR;
    private float secondaryIntensity, outputMultiplier = 1.0f;
    private int secondaryDuration;

    public KiType getKiType() { return kiType; }
    public void setKiType(KiType v) { kiType = v; }
    public Utility getUtility() { return utility; }
    public void setUtility(Utility v) { utility = v; }
    public Utility getEffectiveUtility() { return utility; }
    public int getColorInterior() { return colorInterior; }
    public void setColorInterior(int v) { colorInterior = v; }
    public int getColorExterior() { return colorExterior; }
    public void setColorExterior(int v) { colorExterior = v; }
    public int getColorOutline() { return colorOutline; }
    public void setColorOutline(int v) { colorOutline = v; }
    public float getSpeed() { return speed; }
    public void setSpeed(float v) { speed = v; }
    public float getSize() { return size; }
    public void setSize(float v) { size = v; }
    public int getSizeLevel() { return sizeLevel; }
    public void setSizeLevel(int v) { sizeLevel = v; }
    public int getSpeedLevel() { return speedLevel; }
    public void setSpeedLevel(int v) { speedLevel = v; }
    public int getArmorPenetration() { return armorPenetration; }
    public void setArmorPenetration(int v) { armorPenetration = v; }
    public int getCastTime() { return castTime; }
    public void setCastTime(int v) { castTime = v; }
    public boolean isInstantCast() { return castTime <= 0; }
    public String getAnimation() { return animation; }
    public void setAnimation(String v) { animation = v; }
    public List<String> getAllowedRaces() { return allowedRaces; }
    public void setAllowedRaces(ArrayList<String> v) { allowedRaces = v; }
    public SecondaryEffectType getSecondaryEffectType() { return secondaryEffectType; }
    public void setSecondaryEffectType(SecondaryEffectType v) { secondaryEffectType = v; }
    public AffectedStat getAffectedStat() { return affectedStat; }
    public void setAffectedStat(AffectedStat v) { affectedStat = v; }
    public float getSecondaryIntensity() { return secondaryIntensity; }
    public void setSecondaryIntensity(float v) { secondaryIntensity = v; }
    public int getSecondaryDuration() { return secondaryDuration; }
    public void setSecondaryDuration(int v) { secondaryDuration = v; }
    public float getOutputMultiplier() { return outputMultiplier; }
    public float getConfiguredDamageMultiplier() { return getDamageMultiplier(); }
    public float getActualDamageMultiplier() { return getDamageMultiplier() * outputMultiplier; }

    @Override
    public CompoundTag save() {
        CompoundTag t = super.save();
        t.m_128359_("KiType", kiType.name()); t.m_128359_("Utility", utility.name());
        t.m_128405_("ColorInterior", colorInterior); t.m_128405_("ColorExterior", colorExterior); t.m_128405_("ColorOutline", colorOutline);
        t.m_128350_("Speed", speed); t.m_128350_("Size", size); t.m_128405_("ArmorPenetration", armorPenetration);
        t.m_128405_("CastTime", castTime); t.m_128359_("Animation", animation);
        t.m_128405_("SizeLevel", sizeLevel); t.m_128405_("SpeedLevel", speedLevel);
        return t;
    }
    @Override
    public void load(CompoundTag t) {
        super.load(t);
        if (t.m_128441_("KiType")) kiType = KiType.valueOf(t.m_128461_("KiType"));
        if (t.m_128441_("Utility")) utility = Utility.valueOf(t.m_128461_("Utility"));
        colorInterior = t.m_128451_("ColorInterior"); colorExterior = t.m_128451_("ColorExterior"); colorOutline = t.m_128451_("ColorOutline");
        speed = t.m_128457_("Speed"); size = t.m_128457_("Size"); armorPenetration = t.m_128451_("ArmorPenetration");
        castTime = t.m_128451_("CastTime"); animation = t.m_128461_("Animation");
        sizeLevel = t.m_128451_("SizeLevel"); speedLevel = t.m_128451_("SpeedLevel");
    }
}
