/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.combat.logic.weapon), which cannot be had here: weapon attributes by item id. */
package com.dragonminez.common.combat.logic.weapon;

import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class WeaponRegistry {
    public static final Map<ResourceLocation, WeaponAttributes> registrations = new LinkedHashMap<>();
    // The mod's own bare-hand profile, which its weapon files give.
    static { registrations.put(new ResourceLocation("dragonminez", "fist"), new WeaponAttributes()); }

    /** Loads the weapon attribute files; the stand-in ships none, so what was registered stays. */
    public static void loadAttributes(ResourceManager manager) { }

    public static WeaponAttributes getAttributes(ResourceLocation id) { return id == null ? null : registrations.get(id); }
    public static WeaponAttributes getAttributes(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        return getAttributes(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /** The registrations as JSON text (item id -> combo), as they are sent to clients. */
    public static String encodeRegistry() {
        JsonObject json = new JsonObject();
        registrations.forEach((id, a) -> json.addProperty(id.toString(), a == null ? "" : a.getCombo()));
        return json.toString();
    }
}
