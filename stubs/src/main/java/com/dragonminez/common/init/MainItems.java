/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's items the add-on reads, registered through a DeferredRegister on the mod bus. */
package com.dragonminez.common.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

    public static final RegistryObject<Item> SENZU_BEAN = ITEMS.register("senzu_bean", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> POTHALA_LEFT = ITEMS.register("pothala_left", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> POTHALA_RIGHT = ITEMS.register("pothala_right", () -> new Item(new Item.Properties().m_41487_(1)));

    /** The armour sets' chest pieces ("<set>_chestplate"), which the add-on dresses absorbed bodies in. */
    static {
        for (String set : new String[] {"a13", "a14", "a16", "a17", "a18", "a20", "age1000", "broly_z", "capsule_corp", "chaoz",
                "cooler_soldier", "dragon_clan", "evil_buu", "fighter", "future_gohan", "gogeta", "goku", "goten", "kibito",
                "majin_buu", "piccolo", "raditz", "shin", "slug", "super_buu", "tien", "trunks_kid", "trunks_z", "turles",
                "vegeta_buu", "vegeta_namek", "vegeta_saiyan", "vegeta_z", "vegetto", "videl", "warrior_clan"}) {
            ITEMS.register(set + "_armor_chestplate", () -> new Item(new Item.Properties().m_41487_(1)));
        }
    }

    public static void register(IEventBus modBus) { ITEMS.register(modBus); }
}
