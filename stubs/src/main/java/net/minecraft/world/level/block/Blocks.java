/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: the vanilla blocks the mod
   names, and a plain block registry by id (blocks named by other ids are made on demand). Each vanilla block here
   carries its game id ("minecraft:stone" is f_50069_), so a block read by name is the field; the two whose id the
   mod's use does not tell keep the field name as their id path. */
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    private static final Map<ResourceLocation, Block> BY_ID = new LinkedHashMap<>();
    private static final Map<Block, ResourceLocation> IDS = new LinkedHashMap<>();

    /**
     * Every vanilla block here, stairs, slabs, panes, beds and water among them, is a plain Block
     * or BedBlock built from the same default properties. In the game these are their own block
     * classes, each with its own strength, sound, shape and behaviour, so nothing here stands for
     * how such a block acts.
     */
    public static final Block f_152480_ = register("light", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152481_ = register("dirt_path", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152490_ = register("amethyst_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152491_ = register("budding_amethyst", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152492_ = register("amethyst_cluster", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152495_ = register("small_amethyst_bud", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152497_ = register("calcite", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152510_ = register("cut_copper", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152549_ = register("rooted_dirt", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152555_ = register("polished_deepslate", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152566_ = register("cut_copper_stairs", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152570_ = register("cut_copper_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152597_ = register("smooth_basalt", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220835_ = register("stripped_mangrove_log", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220843_ = register("packed_mud", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220844_ = register("mud_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220848_ = register("f_220848_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220851_ = register("f_220851_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220865_ = register("mangrove_planks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49990_ = register("water", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49992_ = register("sand", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49993_ = register("red_sand", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49994_ = register("gravel", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49999_ = register("oak_log", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50001_ = register("birch_log", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50002_ = register("jungle_log", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50005_ = register("stripped_spruce_log", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * Air is a plain Block with no collision and the air flag set, rather than the game's own air
     * block class.
     */
    public static final Block f_50016_ = air("air");
    public static final Block f_50017_ = register("light_blue_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50018_ = register("yellow_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50019_ = register("lime_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50020_ = register("pink_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50023_ = register("cyan_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50024_ = register("purple_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50025_ = register("blue_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50027_ = register("green_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50028_ = register("red_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50034_ = register("grass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50035_ = register("fern", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50036_ = register("dead_bush", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50050_ = register("oak_leaves", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50052_ = register("birch_leaves", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50053_ = register("jungle_leaves", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50064_ = register("cut_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50066_ = register("white_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50067_ = register("orange_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50068_ = register("magenta_bed", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50080_ = register("obsidian", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50083_ = register("fire", new Block(BlockBehaviour.Properties.m_284310_())); // stand-in member, written from its caller VfxAudit's fire sweep
    public static final Block f_50090_ = register("diamond_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50091_ = register("crafting_table", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50111_ = register("dandelion", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50112_ = register("poppy", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50115_ = register("azure_bluet", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50125_ = register("snow", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50127_ = register("snow_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50128_ = register("cactus", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50130_ = register("sugar_cane", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50132_ = register("oak_fence", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50147_ = register("white_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50148_ = register("orange_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50185_ = register("glass_pane", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50196_ = register("lily_pad", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50202_ = register("magenta_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50203_ = register("light_blue_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50204_ = register("yellow_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50205_ = register("lime_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50206_ = register("pink_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50207_ = register("gray_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50208_ = register("light_gray_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50209_ = register("cyan_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50210_ = register("purple_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50211_ = register("blue_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50212_ = register("brown_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50213_ = register("green_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50214_ = register("red_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50215_ = register("black_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50222_ = register("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50263_ = register("sandstone_stairs", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50268_ = register("emerald_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50282_ = register("chiseled_quartz_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50283_ = register("quartz_pillar", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50284_ = register("quartz_stairs", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50306_ = register("light_blue_stained_glass_pane", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50330_ = register("redstone_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50352_ = register("terracotta", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50354_ = register("packed_ice", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50365_ = register("cyan_stained_glass_pane", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50373_ = register("dark_oak_stairs", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50375_ = register("barrier", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50378_ = register("prismarine_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50379_ = register("dark_prismarine", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50382_ = register("dark_prismarine_stairs", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50385_ = register("dark_prismarine_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50386_ = register("sea_lantern", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50387_ = register("polished_andesite", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50394_ = register("red_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50403_ = register("dark_oak_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50406_ = register("sandstone_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50413_ = register("quartz_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50470_ = register("smooth_stone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50472_ = register("smooth_quartz", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50489_ = register("end_rod", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50493_ = register("dirt", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50542_ = register("white_concrete", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50545_ = register("light_blue_concrete", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50546_ = register("coarse_dirt", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50568_ = register("blue_ice", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50599_ = register("podzol", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50609_ = register("stone_brick_wall", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50618_ = register("barrel", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50645_ = register("mossy_stone_brick_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50681_ = register("lantern", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50682_ = register("soul_lantern", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50705_ = register("oak_planks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50718_ = register("beehive", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50734_ = register("polished_blackstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50738_ = register("polished_blackstone_brick_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50741_ = register("spruce_planks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50742_ = register("birch_planks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(BlockBehaviour.Properties.m_284310_()));

    private static Block air(String path) {
        Block b = new Block(BlockBehaviour.Properties.m_284310_().noCollission());
        b.air = true;
        return register(path, b);
    }

    private static Block register(String path, Block block) { return register(new ResourceLocation("minecraft", path), block); }

    /** Names a block (the registries call this for the mod's blocks). */
    public static synchronized Block register(ResourceLocation id, Block block) {
        // A second registration under an id already taken replaces the block stored for that id,
        // while the first id given to a block object stays its id. The game's block registry
        // instead refuses a duplicate id.
        BY_ID.put(id, block);
        IDS.putIfAbsent(block, id);
        return block;
    }

    /** The id of a block: a vanilla one's, else the one it was registered under (through a DeferredRegister). */
    public static synchronized ResourceLocation idOf(Block block) {
        ResourceLocation id = IDS.get(block);
        return id != null ? id : net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(block);
    }

    /** The block of an id; an id nobody registered gets a plain block of its own. */
    public static synchronized Block byId(ResourceLocation id) {
        Block known = BY_ID.get(id);
        if (known != null) return known;
        // A block a mod registered (through its DeferredRegister) is that same block.
        if (net.minecraftforge.registries.ForgeRegistries.BLOCKS.containsKey(id)) {
            Block registered = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(id);
            if (registered != null) return registered;
        }
        // A block that is no full cube (a carpet, a stair, a pane...) hides nothing behind it.
        BlockBehaviour.Properties made = BlockBehaviour.Properties.m_284310_();
        if (id.m_135815_().matches(".*(_carpet|_stairs|_slab|glass|_pane|_fence|_fence_gate|_wall|_door|_trapdoor"
                + "|_button|_pressure_plate|_sign|_banner|torch|lantern|chain|_rod|ladder|rail)")) made.m_60955_();
        // An id that is neither vanilla nor registered through Forge becomes a new plain block
        // under that id, so later lookups return that same block. The game's block registry
        // answers air for an id it does not know.
        return register(id, new Block(made));
    }

    public static synchronized Map<ResourceLocation, Block> all() { return Map.copyOf(BY_ID); }
}
