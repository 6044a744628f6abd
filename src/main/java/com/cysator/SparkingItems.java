/*
 * Declares the mod's non-block items on one deferred register and keeps an ordered list of them
 * for display. Each dev tool goes through dev(), which registers a plain Item and records its
 * handle in DEV_TOOLS. everything() lists the regular items in a fixed order and appends
 * DEV_TOOLS. The pair item reaches its left and right halves through suppliers, so it obtains them
 * only when it calls those suppliers, not when the pair is constructed.
 */
package com.cysator;

import com.cysator.item.AngelPothala;
import com.cysator.item.AngelStaffItem;
import com.cysator.item.CellMaxWishItem;
import com.cysator.item.SenzuPouchItem;
import com.dragonminez.common.init.item.PothalaPairItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Our non-block items. Dev tools are tracked separately and listed after the
 * regular items in {@link #everything()}.
 */
public final class SparkingItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, CysaTor.MOD_ID);

    /**
     * dev() fills this list during class initialisation, so it must stay declared above the DEV_
     * fields; declared below them, it would still be null when dev() adds to it.
     */
    private static final List<RegistryObject<Item>> DEV_TOOLS = new ArrayList<>();

    private static RegistryObject<Item> dev(String name) {
        // Every dev tool gets a plain Item whose properties pass 1 to m_41487_, the same settings
        // scouter_recording uses.
        RegistryObject<Item> item = ITEMS.register(name, () -> new Item(new Item.Properties().m_41487_(1)));
        DEV_TOOLS.add(item);
        return item;
    }

    /**
     * The order of these calls is also the order the dev tools appear in everything(), because
     * DEV_TOOLS keeps insertion order.
     */
    public static final RegistryObject<Item> DEV_ALIGNMENT = dev("dev_alignment");
    public static final RegistryObject<Item> DEV_EVERYTHING = dev("dev_everything");
    public static final RegistryObject<Item> DEV_MASTERY = dev("dev_mastery");
    public static final RegistryObject<Item> DEV_POWER = dev("dev_power");
    public static final RegistryObject<Item> DEV_RESTORE = dev("dev_restore");
    public static final RegistryObject<Item> DEV_SKILLS = dev("dev_skills");
    public static final RegistryObject<Item> DEV_TECHNIQUES = dev("dev_techniques");

    public static final RegistryObject<Item> SENZU_POUCH = ITEMS.register("senzu_pouch", SenzuPouchItem::new);

    public static final RegistryObject<Item> SCOUTER_RECORDING =
            ITEMS.register("scouter_recording", () -> new Item(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> CELL_MAX_WISH = ITEMS.register("cell_max_wish", CellMaxWishItem::new);

    public static final RegistryObject<Item> ANGEL_POTHALA_LEFT =
            ITEMS.register("angel_pothala_left", AngelPothala::new);
    public static final RegistryObject<Item> ANGEL_POTHALA_RIGHT =
            ITEMS.register("angel_pothala_right", AngelPothala::new);

    /** The left and right angel pothala as one item. */
    public static final RegistryObject<Item> ANGEL_POTHALA_PAIR =
            ITEMS.register("angel_pothala_pair", () -> new PothalaPairItem(
                    new Item.Properties().m_41487_(1),
                    () -> ANGEL_POTHALA_LEFT.get(), () -> ANGEL_POTHALA_RIGHT.get()));

    public static final RegistryObject<Item> ANGEL_STAFF = ITEMS.register("angel_staff", AngelStaffItem::new);

    /**
     * Builds a new list on every call, so a caller may change it freely. The regular items appear
     * in the order written here, which differs from declaration order because cell_max_wish comes
     * before scouter_recording. The seven dev tools follow, for 14 entries in all.
     */
    public static List<RegistryObject<Item>> everything() {
        List<RegistryObject<Item>> all = new ArrayList<>();
        all.add(SENZU_POUCH);
        all.add(CELL_MAX_WISH);
        all.add(SCOUTER_RECORDING);
        all.add(ANGEL_POTHALA_LEFT);
        all.add(ANGEL_POTHALA_RIGHT);
        all.add(ANGEL_POTHALA_PAIR);
        all.add(ANGEL_STAFF);
        all.addAll(DEV_TOOLS);
        return all;
    }

    private SparkingItems() {}
}
