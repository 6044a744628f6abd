/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.combat.logic.player), which cannot be had here: attack checks on players. */
package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class PlayerAttackHelper {
    /** Whether the player holds a ki weapon: a ki weapon type is set in the player's status. */
    public static boolean isKiWeaponActive(Player player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getStatus().getKiWeaponType() != null && !data.getStatus().getKiWeaponType().isEmpty();
    }

    /** The combo profile of the player's ki weapon: the one its config names, from the weapon registry; null without one. */
    public static WeaponAttributes getKiWeaponAttributes(Player player) {
        if (!isKiWeaponActive(player)) return null;
        String type = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getStatus().getKiWeaponType().toLowerCase(Locale.ROOT);
        CombatConfig.KiWeaponConfig config = ConfigManager.getCombatConfig().getKiWeaponConfig(type);
        if (config == null || config.getWeaponCombo() == null) return null;
        return WeaponRegistry.getAttributes(ResourceLocation.parse(config.getWeaponCombo().trim()));
    }
}
