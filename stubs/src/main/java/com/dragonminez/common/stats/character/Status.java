/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.character), which cannot be had here:
   one holder of a player's character data, saved as NBT. */
package com.dragonminez.common.stats.character;

import com.dragonminez.common.stats.extras.ActionMode;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class Status {
    private boolean hasCreatedCharacter, alive = true, auraActive, permanentAura, chargingKi, actionCharging,
            stunEffect, stunned, blocking, knockedDown, androidUpgraded, strikeLocked, fused, friendlyFistEnabled;
    private ActionMode selectedAction = ActionMode.FORM;
    private String pothalaColor = "", kiWeaponType = "";
    private UUID fusionPartnerUUID;
    private int flightMode;

    public boolean isHasCreatedCharacter() { return hasCreatedCharacter; }
    public void setHasCreatedCharacter(boolean v) { hasCreatedCharacter = v; }
    public boolean isAlive() { return alive; }
    public void setAlive(boolean v) { alive = v; }
    public boolean isAuraActive() { return auraActive; }
    public void setAuraActive(boolean v) { auraActive = v; }
    public boolean isPermanentAura() { return permanentAura; }
    public void setPermanentAura(boolean v) { permanentAura = v; }
    public boolean isChargingKi() { return chargingKi; }
    public void setChargingKi(boolean v) { chargingKi = v; }
    public boolean isActionCharging() { return actionCharging; }
    public void setActionCharging(boolean v) { actionCharging = v; }
    public boolean isStunEffect() { return stunEffect; }
    public void setStunEffect(boolean v) { stunEffect = v; }
    public boolean isStunned() { return stunned; }
    public void setStunned(boolean v) { stunned = v; }
    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean v) { blocking = v; }
    public boolean isKnockedDown() { return knockedDown; }
    public void setKnockedDown(boolean v) { knockedDown = v; }
    public boolean isAndroidUpgraded() { return androidUpgraded; }
    public void setAndroidUpgraded(boolean v) { androidUpgraded = v; }
    public boolean isStrikeLocked() { return strikeLocked; }
    public void setStrikeLocked(boolean v) { strikeLocked = v; }
    public boolean isFused() { return fused; }
    public void setFused(boolean v) { fused = v; }
    public boolean isFriendlyFistEnabled() { return friendlyFistEnabled; }
    public void setFriendlyFistEnabled(boolean v) { friendlyFistEnabled = v; }
    public ActionMode getSelectedAction() { return selectedAction; }
    public void setSelectedAction(ActionMode v) { selectedAction = v; }
    public String getPothalaColor() { return pothalaColor; }
    public void setPothalaColor(String v) { pothalaColor = v; }
    public String getKiWeaponType() { return kiWeaponType; }
    public void setKiWeaponType(String v) { kiWeaponType = v; }
    public UUID getFusionPartnerUUID() { return fusionPartnerUUID; }
    public void setFusionPartnerUUID(UUID v) { fusionPartnerUUID = v; }
    public int getFlightMode() { return flightMode; }
    public void setFlightMode(int v) { flightMode = v; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128379_("Created", hasCreatedCharacter); t.m_128379_("Alive", alive); t.m_128379_("Aura", auraActive);
        t.m_128379_("PermanentAura", permanentAura); t.m_128379_("ChargingKi", chargingKi);
        t.m_128379_("ActionCharging", actionCharging); t.m_128379_("StunEffect", stunEffect); t.m_128379_("Stunned", stunned);
        t.m_128379_("AndroidUpgraded", androidUpgraded); t.m_128379_("StrikeLocked", strikeLocked); t.m_128379_("Fused", fused);
        t.m_128379_("FriendlyFist", friendlyFistEnabled); t.m_128359_("Action", selectedAction.name());
        t.m_128359_("Pothala", pothalaColor); t.m_128359_("KiWeapon", kiWeaponType); t.m_128405_("FlightMode", flightMode);
        if (fusionPartnerUUID != null) t.m_128359_("FusionPartner", fusionPartnerUUID.toString());
        return t;
    }
    public void load(CompoundTag t) {
        if (!t.m_128441_("Action")) return;
        hasCreatedCharacter = t.m_128471_("Created"); alive = t.m_128471_("Alive"); auraActive = t.m_128471_("Aura");
        permanentAura = t.m_128471_("PermanentAura"); chargingKi = t.m_128471_("ChargingKi");
        actionCharging = t.m_128471_("ActionCharging"); stunEffect = t.m_128471_("StunEffect"); stunned = t.m_128471_("Stunned");
        androidUpgraded = t.m_128471_("AndroidUpgraded"); strikeLocked = t.m_128471_("StrikeLocked"); fused = t.m_128471_("Fused");
        friendlyFistEnabled = t.m_128471_("FriendlyFist"); selectedAction = ActionMode.valueOf(t.m_128461_("Action"));
        pothalaColor = t.m_128461_("Pothala"); kiWeaponType = t.m_128461_("KiWeapon"); flightMode = t.m_128451_("FlightMode");
        fusionPartnerUUID = t.m_128441_("FusionPartner") ? UUID.fromString(t.m_128461_("FusionPartner")) : null;
    }
}
