/*
 * Adjusts DragonMineZ's WeaponRegistry so melee combos come from this mod or from DragonMineZ,
 * depending on the server config. afterLoad() runs after registrations exist. With the
 * custom-combo option off, it strips every cysator entry and points vanilla swords, axes and the
 * trident at DM-Z profiles before re-encoding. kiCombo() is consulted per attack and swaps in this
 * mod's ki weapon profile while the player's ki weapon config still names DM-Z's default combo.
 * Because it reads the same registry, after afterLoad has removed the cysator entries it finds no
 * entry and falls back to DM-Z's profile.
 */
package com.cysator.combat;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * customCombos OFF means vanilla weapons use DragonMineZ' combo profiles instead of ours.
 *
 * Ki weapons use our own combo only while they are still on their DM-Z default combo;
 * any other combo choice is kept.
 */
public final class UltraCombos {
    /**
     * Keyed by lowercased ki weapon type. kiCombo relies on these keys matching DMZ_KI_DEFAULTS,
     * so a non-null lookup here guarantees a non-null default there.
     */
    private static final Map<String, String> KI = Map.of(
            "blade", "cysator:ki_blade", "scythe", "cysator:ki_scythe", "clawlance", "cysator:ki_clawlance");

    /** The DM-Z default combo of each ki weapon type. */
    private static final Map<String, String> DMZ_KI_DEFAULTS = Map.of(
            "blade", "dragonminez:sword", "scythe", "dragonminez:scythe", "clawlance", "dragonminez:trident");

    private static final String[] MATERIALS = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};

    private UltraCombos() {
    }

    /** When customCombos is off: erases our registrations and binds the vanilla weapons
     *  to DM-Z's profiles, then re-encodes the registry. */
    public static void afterLoad() {
        if (SparkingServerConfig.ultraCombos()) return;
        // Removes every entry in the cysator namespace, including the ki_ profiles named in KI.
        // Only the key set is touched, and the mapped attributes are removed along with their
        // keys.
        WeaponRegistry.registrations.keySet().removeIf(id -> "cysator".equals(id.m_135827_()));
        // Binds 12 vanilla ids, such as minecraft:iron_sword and minecraft:iron_axe, and
        // afterwards minecraft:trident.
        for (String material : MATERIALS) {
            rebind(material + "_sword", "dragonminez:sword");
            rebind(material + "_axe", "dragonminez:axe");
        }
        rebind("trident", "dragonminez:trident");
        // Re-encodes only after all removals and rebinds, so the encoded registry reflects the
        // final map.
        WeaponRegistry.encodeRegistry();
        CysaTor.LOGGER.info("[Combos] meleeWeapons.customCombos is off: "
                + "vanilla weapons and ki weapons use DragonMineZ' combos.");
    }

    private static void rebind(String item, String profile) {
        // If the DM-Z profile is not registered, the item keeps whatever binding it had. Otherwise
        // the same attributes object is shared by every item bound to that profile.
        WeaponAttributes attributes = (WeaponAttributes) WeaponRegistry.registrations.get(ResourceLocation.parse(profile));
        if (attributes != null) {
            WeaponRegistry.registrations.put(ResourceLocation.fromNamespaceAndPath("minecraft", item), attributes);
        }
    }

    /** The ki weapon's own combo while it is still on its DM-Z default, otherwise the
     *  profile DragonMineZ found. */
    public static WeaponAttributes kiCombo(Player player, WeaponAttributes dragonminez) {
        try {
            String type = (String) StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(stats -> stats.getStatus().getKiWeaponType()).orElse("");
            // A player without stats, or with a null type, gets "", which matches no KI key, so
            // DM-Z's profile is returned. For example, type "Scythe" lowercases to "scythe". A
            // configured combo of " DragonMineZ:Scythe " trims and matches "dragonminez:scythe"
            // ignoring case, so cysator:ki_scythe is returned if it is registered.
            type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            String ours = KI.get(type);
            CombatConfig.KiWeaponConfig config = ConfigManager.getCombatConfig().getKiWeaponConfig(type);
            if (ours == null || config == null || config.getWeaponCombo() == null) return dragonminez;
            String current = config.getWeaponCombo().trim();
            // Still on the DM-Z default -> the item's own combo wins, whatever DM-Z's lookup found.
            if (!DMZ_KI_DEFAULTS.get(type).equalsIgnoreCase(current)) return dragonminez;
            WeaponAttributes attributes = (WeaponAttributes) WeaponRegistry.registrations.get(ResourceLocation.parse(ours));
            return attributes != null ? attributes : dragonminez;
        } catch (RuntimeException e) {
            return dragonminez;
        }
    }
}
