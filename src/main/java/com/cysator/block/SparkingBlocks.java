/*
 * Registers the mod's decorative blocks, each with a block item of the same name in the cysator
 * namespace. Each public field calls register during class initialisation, which queues a block
 * supplier on BLOCKS and an item supplier on ITEMS, and records the item in FOR_DISPLAY. Nothing
 * is built until the registers run those suppliers. Static fields initialise top to bottom, so
 * BLOCKS, ITEMS and FOR_DISPLAY must stay declared above the first register call, or register
 * would meet null. On the mod bus, intoCreativeTab adds every recorded item to one creative tab.
 */
package com.cysator.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Decorative blocks of the mod, each with its block item.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingBlocks {

    /**
     * Both registers use the same namespace, so a block and its item share one id.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "cysator");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "cysator");

    /**
     * Filled only by register, in the order of the field declarations below, which sets the order
     * in the creative tab and in everything().
     */
    private static final List<RegistryObject<Item>> FOR_DISPLAY = new ArrayList<>();

    /**
     * Called inside the block supplier, so each non-dome block gets its own properties chain when
     * the register builds it.
     */
    private static BlockBehaviour.Properties stoneBlock() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283947_)
                .m_60913_(25.0F, 1200.0F)
                .m_60999_()
                .m_60918_(SoundType.f_56742_);
    }

    /**
     * Used only by the dome branch of register; its four predicates return false for every input.
     */
    private static BlockBehaviour.Properties glassBlock() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283808_)
                .m_60978_(0.3F)
                .m_60918_(SoundType.f_56744_)
                .m_60955_()
                .m_60922_((state, level, pos, entityType) -> false)
                .m_60924_((s, l, p) -> false)
                .m_60960_((s, l, p) -> false)
                .m_60971_((s, l, p) -> false);
    }

    /**
     * The dome flag picks class and properties together: true gives a DomeGlass with glassBlock(),
     * false a plain Block with stoneBlock().
     */
    private static RegistryObject<Block> register(String name, boolean dome) {
        RegistryObject<Block> block = BLOCKS.register(name, dome
                ? () -> (Block) new DomeGlass(glassBlock())
                : () -> new Block(stoneBlock()));

        // The item supplier reads block.get(), so it relies on the block entry being filled before
        // ITEMS builds the item. The item is recorded here at call time, not when it is built.
        FOR_DISPLAY.add(ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties())));
        return block;
    }

    private SparkingBlocks() {
    }

    /**
     * Kachi Katchin blocks, numbered zero to fifteen.
     */
    public static final RegistryObject<Block> TILE_0 = register("kachi_katchin_0", false);
    /**
     * Each family runs from 0 to 15, and the field number always matches the name suffix.
     */
    public static final RegistryObject<Block> TILE_1 = register("kachi_katchin_1", false);
    public static final RegistryObject<Block> TILE_2 = register("kachi_katchin_2", false);
    public static final RegistryObject<Block> TILE_3 = register("kachi_katchin_3", false);
    public static final RegistryObject<Block> TILE_4 = register("kachi_katchin_4", false);
    public static final RegistryObject<Block> TILE_5 = register("kachi_katchin_5", false);
    public static final RegistryObject<Block> TILE_6 = register("kachi_katchin_6", false);
    public static final RegistryObject<Block> TILE_7 = register("kachi_katchin_7", false);
    public static final RegistryObject<Block> TILE_8 = register("kachi_katchin_8", false);
    public static final RegistryObject<Block> TILE_9 = register("kachi_katchin_9", false);
    public static final RegistryObject<Block> TILE_10 = register("kachi_katchin_10", false);
    public static final RegistryObject<Block> TILE_11 = register("kachi_katchin_11", false);
    public static final RegistryObject<Block> TILE_12 = register("kachi_katchin_12", false);
    public static final RegistryObject<Block> TILE_13 = register("kachi_katchin_13", false);
    public static final RegistryObject<Block> TILE_14 = register("kachi_katchin_14", false);
    public static final RegistryObject<Block> TILE_15 = register("kachi_katchin_15", false);

    /**
     * Variantes de la famille colored_stone.
     */
    public static final RegistryObject<Block> STONE_0 = register("colored_stone_0", false);
    public static final RegistryObject<Block> STONE_1 = register("colored_stone_1", false);
    public static final RegistryObject<Block> STONE_2 = register("colored_stone_2", false);
    public static final RegistryObject<Block> STONE_3 = register("colored_stone_3", false);
    public static final RegistryObject<Block> STONE_4 = register("colored_stone_4", false);
    public static final RegistryObject<Block> STONE_5 = register("colored_stone_5", false);
    public static final RegistryObject<Block> STONE_6 = register("colored_stone_6", false);
    public static final RegistryObject<Block> STONE_7 = register("colored_stone_7", false);
    public static final RegistryObject<Block> STONE_8 = register("colored_stone_8", false);
    public static final RegistryObject<Block> STONE_9 = register("colored_stone_9", false);
    public static final RegistryObject<Block> STONE_10 = register("colored_stone_10", false);
    public static final RegistryObject<Block> STONE_11 = register("colored_stone_11", false);
    public static final RegistryObject<Block> STONE_12 = register("colored_stone_12", false);
    public static final RegistryObject<Block> STONE_13 = register("colored_stone_13", false);
    public static final RegistryObject<Block> STONE_14 = register("colored_stone_14", false);
    public static final RegistryObject<Block> STONE_15 = register("colored_stone_15", false);

    /**
     * Variantes de la famille stone_pattern.
     */
    public static final RegistryObject<Block> PATTERN_0 = register("stone_pattern_0", false);
    public static final RegistryObject<Block> PATTERN_1 = register("stone_pattern_1", false);
    public static final RegistryObject<Block> PATTERN_2 = register("stone_pattern_2", false);
    public static final RegistryObject<Block> PATTERN_3 = register("stone_pattern_3", false);
    public static final RegistryObject<Block> PATTERN_4 = register("stone_pattern_4", false);
    public static final RegistryObject<Block> PATTERN_5 = register("stone_pattern_5", false);
    public static final RegistryObject<Block> PATTERN_6 = register("stone_pattern_6", false);
    public static final RegistryObject<Block> PATTERN_7 = register("stone_pattern_7", false);
    public static final RegistryObject<Block> PATTERN_8 = register("stone_pattern_8", false);
    public static final RegistryObject<Block> PATTERN_9 = register("stone_pattern_9", false);
    public static final RegistryObject<Block> PATTERN_10 = register("stone_pattern_10", false);
    public static final RegistryObject<Block> PATTERN_11 = register("stone_pattern_11", false);
    public static final RegistryObject<Block> PATTERN_12 = register("stone_pattern_12", false);
    public static final RegistryObject<Block> PATTERN_13 = register("stone_pattern_13", false);
    public static final RegistryObject<Block> PATTERN_14 = register("stone_pattern_14", false);
    public static final RegistryObject<Block> PATTERN_15 = register("stone_pattern_15", false);

    /**
     * The only call with dome set to true, so magic_glass is the single DomeGlass and the only
     * user of glassBlock().
     */
    public static final RegistryObject<Block> MAGIC_GLASS = register("magic_glass", true);
    /**
     * Field name and registry name differ here; it is registered last, so it comes last in
     * FOR_DISPLAY.
     */
    public static final RegistryObject<Block> ARENA_ROCK = register("arena_red_stone", false);

    /**
     * Returns a read-only view of FOR_DISPLAY rather than a copy, so callers cannot add or remove
     * entries.
     */
    public static List<RegistryObject<Item>> everything() {
        return Collections.unmodifiableList(FOR_DISPLAY);
    }

    @SubscribeEvent
    public static void intoCreativeTab(BuildCreativeModeTabContentsEvent incoming) {
        // Items go into this one tab only; for every other tab key nothing is added.
        if (incoming.getTabKey() == CreativeModeTabs.f_256788_) {
            // Adds in FOR_DISPLAY order and calls get() on each entry, so this needs the items to
            // exist in the registry by then.
            FOR_DISPLAY.forEach(i -> incoming.m_246326_(i.get()));
        }
    }
}
