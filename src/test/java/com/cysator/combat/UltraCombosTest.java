/*
 * Checks that when meleeWeapons.customCombos is off, loading weapon attributes through
 * WeaponRegistry removes this mod's own ki_blade entry and hands the registered sword's attributes
 * on to minecraft:iron_sword. The test fills the registry by hand, turns the config off, calls
 * loadAttributes so that the mixin runs as it returns, and then turns the config back on and
 * empties the registry.
 */
package com.cysator.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cysator.Play;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** With meleeWeapons.customCombos off, the weapons loaded by DragonMineZ (WeaponComboSwitchMixin) use its own combos. */
class UltraCombosTest {

    @Test
    void customCombosOffHandsTheSwordsToDragonMineZ() {
        Play.host();
        WeaponAttributes sword = new WeaponAttributes("dragonminez:sword");
        ResourceLocation ours = ResourceLocation.fromNamespaceAndPath("cysator", "ki_blade");
        WeaponRegistry.registrations.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "sword"), sword);
        WeaponRegistry.registrations.put(ours, new WeaponAttributes("cysator:ki_blade"));
        Play.config("meleeWeapons.customCombos", false);

        // DragonMineZ loads its weapons; the mixin runs when loadAttributes returns.
        WeaponRegistry.loadAttributes(null);
        assertFalse(WeaponRegistry.registrations.containsKey(ours));
        // assertSame shows that the very object put in for dragonminez:sword is what iron_sword
        // now maps to.
        assertSame(sword, WeaponRegistry.registrations.get(ResourceLocation.fromNamespaceAndPath("minecraft", "iron_sword")));
        Play.config("meleeWeapons.customCombos", true);
        WeaponRegistry.registrations.clear();
    }
}
