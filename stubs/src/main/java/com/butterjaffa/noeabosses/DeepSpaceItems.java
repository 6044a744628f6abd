/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the deep-space items, on a deferred register (see DeepSpaceEntities.register). */
package com.butterjaffa.noeabosses;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DeepSpaceItems {
    public static final DeferredRegister<Item> REGISTER = DeferredRegister.create(ForgeRegistries.ITEMS, DeepSpaceEntities.MOD_ID);

    public static final RegistryObject<Item> SUPER_DRAGON_BALL_RADAR = REGISTER.register("super_dragon_ball_radar",
            () -> new Item(new Item.Properties().m_41487_(1)));

    /** The raid's legendary core. */
    public static final RegistryObject<Item> LEGENDARY_CORE = REGISTER.register("legendary_core",
            () -> new Item(new Item.Properties().m_41487_(1)));

    private DeepSpaceItems() {}
}
