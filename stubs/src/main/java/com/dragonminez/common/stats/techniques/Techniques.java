/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.techniques), which cannot be had here:
   the techniques a player has learned, the equipped slots and the one charging, saved as NBT. */
package com.dragonminez.common.stats.techniques;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class Techniques {
    private final Map<String, TechniqueData> unlocked = new LinkedHashMap<>();
    private final String[] equippedSlots = new String[8];
    private int selectedSlot;
    private String chargingTechniqueId = "";
    private float chargePercent;

    public Map<String, TechniqueData> getUnlockedTechniques() { return unlocked; }
    public void unlockTechnique(TechniqueData t) { if (t != null) unlocked.put(t.getId(), t); }
    public String[] getEquippedSlots() { return equippedSlots; }
    public int getSelectedSlot() { return selectedSlot; }
    public void setSelectedSlot(int v) { selectedSlot = v; }
    public TechniqueData getSelectedTechnique() {
        String id = selectedSlot >= 0 && selectedSlot < equippedSlots.length ? equippedSlots[selectedSlot] : null;
        return id == null ? null : unlocked.get(id);
    }
    public String getChargingTechniqueId() { return chargingTechniqueId; }
    public void setChargingTechniqueId(String v) { chargingTechniqueId = v == null ? "" : v; }
    public boolean isTechniqueCharging() { return !chargingTechniqueId.isEmpty(); }
    public float getTechniqueChargePercent() { return chargePercent; }
    public void setTechniqueChargePercent(float v) { chargePercent = v; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        CompoundTag u = new CompoundTag();
        unlocked.forEach((k, v) -> u.m_128365_(k, v.save()));
        t.m_128365_("Unlocked", u);
        for (int i = 0; i < equippedSlots.length; i++) if (equippedSlots[i] != null) t.m_128359_("Slot" + i, equippedSlots[i]);
        t.m_128405_("Selected", selectedSlot);
        return t;
    }
    public void load(CompoundTag t) {
        unlocked.clear();
        CompoundTag u = t.m_128469_("Unlocked");
        for (String k : u.m_128431_()) {
            CompoundTag d = u.m_128469_(k);
            TechniqueData data = "KiAttackData".equals(d.m_128461_("Type")) ? new KiAttackData()
                    : "StrikeAttackData".equals(d.m_128461_("Type")) ? new StrikeAttackData() : new TechniqueData();
            data.load(d);
            unlocked.put(k, data);
        }
        for (int i = 0; i < equippedSlots.length; i++) equippedSlots[i] = t.m_128441_("Slot" + i) ? t.m_128461_("Slot" + i) : null;
        selectedSlot = t.m_128451_("Selected");
    }
}
