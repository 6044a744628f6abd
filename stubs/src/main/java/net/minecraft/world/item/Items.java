/* Stand-in for Minecraft (net.minecraft.world.item), which cannot be had here: the vanilla items the mod names, as
   plain Item objects put into the shared item registry (where the mod's items join them). */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    /** The item registry (the same store Forge's ITEMS registry uses). */
    private static final Registry<Item> REGISTRY = BuiltInRegistries.registry(ResourceKey.<Item>createRegistryKey(new ResourceLocation("minecraft", "item")));

    /** The attack damage a tool adds in the main hand, as its vanilla modifier does. */
    private static final java.util.Map<Item, Double> ATTACK = new java.util.HashMap<>();

    private Items() {}

    public static final Item f_41852_ = plain("air");
    // flowers
    public static final Item f_41939_ = plain("dandelion");
    public static final Item f_41940_ = plain("poppy");
    public static final Item f_41941_ = plain("blue_orchid");
    public static final Item f_41942_ = plain("allium");
    public static final Item f_41943_ = plain("azure_bluet");
    public static final Item f_41948_ = plain("oxeye_daisy");
    public static final Item f_41949_ = plain("cornflower");
    public static final Item f_41950_ = plain("lily_of_the_valley");
    // foods that make a dish
    public static final Item f_42406_ = food("bread", 5, 0.6F);
    public static final Item f_42580_ = food("cooked_beef", 8, 0.8F);
    public static final Item f_42674_ = food("cooked_chicken", 6, 0.6F);
    public static final Item f_42410_ = food("apple", 4, 0.3F);
    public static final Item f_42582_ = food("cooked_porkchop", 8, 0.8F);
    public static final Item f_42687_ = food("baked_potato", 5, 0.6F);
    public static final Item f_42531_ = food("cooked_mutton", 6, 0.8F);
    public static final Item f_42677_ = food("pumpkin_pie", 8, 0.3F);
    public static final Item f_42486_ = food("cooked_salmon", 6, 0.8F);
    public static final Item f_42659_ = food("mushroom_stew", 6, 0.6F);
    // foods that do not
    public static final Item f_42579_ = food("beef", 3, 0.3F);
    public static final Item f_42583_ = named("rotten_flesh", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder()
            .m_38760_(4).m_38758_(0.1F).m_38762_(new MobEffectInstance(new MobEffect(MobEffectCategory.HARMFUL, 0x587653) {}, 600), 0.8F)
            .m_38767_())));   // with its Hunger effect
    public static final Item f_42591_ = food("spider_eye", 2, 0.8F);
    public static final Item f_42675_ = food("pufferfish", 1, 0.1F);
    public static final Item f_42529_ = food("chorus_fruit", 4, 0.3F);
    // tools and things
    public static final Item f_42398_ = plain("stick");
    public static final Item f_42420_ = tool("wooden_sword", 59, 3.0);
    public static final Item f_42427_ = tool("stone_pickaxe", 131, 2.0);
    public static final Item f_42393_ = tool("netherite_sword", 2031, 7.0);
    public static final Item f_42415_ = plain("diamond");
    public static final Item f_42616_ = plain("emerald");
    public static final Item f_42594_ = plain("cobblestone");
    public static final Item f_151049_ = plain("amethyst_shard");

    // items the mod names by id only (the demands): ingots, redstone, tools and raw fish
    static {
        for (String id : new String[] {"iron_ingot", "copper_ingot", "gold_ingot", "redstone", "clock", "compass", "spyglass"}) {
            plain(id);
        }
        food("cod", 2, 0.1F);
        food("salmon", 2, 0.1F);
        food("tropical_fish", 1, 0.1F);
    }

    private static Item plain(String id) { return named(id, new Item(new Item.Properties())); }
    private static Item tool(String id, int durability, double attack) {
        Item item = named(id, new Item(new Item.Properties().m_41503_(durability)));
        ATTACK.put(item, attack);
        return item;
    }
    /** The main-hand attack damage bonus of an item (0 for all but the tools). */
    static double attackBonus(Item item) { return item == null ? 0.0 : ATTACK.getOrDefault(item, 0.0); }
    private static Item food(String id, int nutrition, float saturation) {
        return named(id, new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_())));
    }
    private static Item named(String id, Item item) { return REGISTRY.register(new ResourceLocation("minecraft", id), item); }

    /** The item registered under the id, or null. */
    public static Item byId(ResourceLocation id) { return id == null ? null : REGISTRY.m_7745_(id); }
    /** The registry name of the item, or null before it is registered. */
    public static ResourceLocation idOf(Item item) { return item == null ? null : REGISTRY.m_7981_(item); }
}
