/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.combat.weapon), which cannot be had here: a weapon's combat attributes (its combo). */
package com.dragonminez.common.combat.weapon;

public class WeaponAttributes {
    private String combo = "";

    public WeaponAttributes() { }
    public WeaponAttributes(String combo) { this.combo = combo == null ? "" : combo; }

    public String getCombo() { return combo; }
    public void setCombo(String v) { combo = v == null ? "" : v; }
}
