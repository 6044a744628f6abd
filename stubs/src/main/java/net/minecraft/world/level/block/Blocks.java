/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: the vanilla blocks the mod
   names, and a plain block registry by id (blocks named by other ids are made on demand). The vanilla blocks here
   carry the field name as their id path ("minecraft:f_50069_"), air is "minecraft:air". */
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    private static final Map<ResourceLocation, Block> BY_ID = new LinkedHashMap<>();
    private static final Map<Block, ResourceLocation> IDS = new LinkedHashMap<>();

    public static final Block f_152480_ = register("f_152480_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152481_ = register("f_152481_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152490_ = register("f_152490_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152491_ = register("f_152491_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152492_ = register("f_152492_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152495_ = register("f_152495_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152497_ = register("f_152497_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152510_ = register("f_152510_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152549_ = register("f_152549_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152551_ = register("f_152551_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152555_ = register("f_152555_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152566_ = register("f_152566_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152570_ = register("f_152570_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152589_ = register("f_152589_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152597_ = register("f_152597_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220835_ = register("f_220835_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220843_ = register("f_220843_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220844_ = register("f_220844_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220848_ = register("f_220848_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220851_ = register("f_220851_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_220865_ = register("f_220865_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49990_ = register("f_49990_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49992_ = register("f_49992_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49993_ = register("f_49993_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49994_ = register("f_49994_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49999_ = register("f_49999_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50001_ = register("f_50001_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50002_ = register("f_50002_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50005_ = register("f_50005_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50016_ = air("air");
    public static final Block f_50017_ = register("f_50017_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50018_ = register("f_50018_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50019_ = register("f_50019_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50020_ = register("f_50020_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50023_ = register("f_50023_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50024_ = register("f_50024_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50025_ = register("f_50025_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50027_ = register("f_50027_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50028_ = register("f_50028_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50034_ = register("f_50034_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50035_ = register("f_50035_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50036_ = register("f_50036_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50050_ = register("f_50050_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50052_ = register("f_50052_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50053_ = register("f_50053_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50063_ = register("f_50063_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50064_ = register("f_50064_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50066_ = register("f_50066_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50067_ = register("f_50067_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50068_ = register("f_50068_", new BedBlock(BlockBehaviour.Properties.m_284310_())); // a bed
    public static final Block f_50069_ = register("f_50069_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50080_ = register("f_50080_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50090_ = register("f_50090_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50091_ = register("f_50091_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50111_ = register("f_50111_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50112_ = register("f_50112_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50115_ = register("f_50115_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50125_ = register("f_50125_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50127_ = register("f_50127_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50128_ = register("f_50128_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50130_ = register("f_50130_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50132_ = register("f_50132_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50147_ = register("f_50147_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50148_ = register("f_50148_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50185_ = register("f_50185_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50196_ = register("f_50196_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50202_ = register("f_50202_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50203_ = register("f_50203_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50204_ = register("f_50204_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50205_ = register("f_50205_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50206_ = register("f_50206_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50207_ = register("f_50207_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50208_ = register("f_50208_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50209_ = register("f_50209_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50210_ = register("f_50210_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50211_ = register("f_50211_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50212_ = register("f_50212_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50213_ = register("f_50213_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50214_ = register("f_50214_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50215_ = register("f_50215_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50222_ = register("f_50222_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50225_ = register("f_50225_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50263_ = register("f_50263_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50268_ = register("f_50268_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50282_ = register("f_50282_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50283_ = register("f_50283_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50284_ = register("f_50284_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50306_ = register("f_50306_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50330_ = register("f_50330_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50352_ = register("f_50352_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50354_ = register("f_50354_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50365_ = register("f_50365_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50373_ = register("f_50373_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50375_ = register("f_50375_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50378_ = register("f_50378_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50379_ = register("f_50379_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50382_ = register("f_50382_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50385_ = register("f_50385_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50386_ = register("f_50386_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50387_ = register("f_50387_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50394_ = register("f_50394_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50403_ = register("f_50403_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50406_ = register("f_50406_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50413_ = register("f_50413_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50440_ = register("f_50440_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50470_ = register("f_50470_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50471_ = register("f_50471_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50472_ = register("f_50472_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50489_ = register("f_50489_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50493_ = register("f_50493_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50542_ = register("f_50542_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50545_ = register("f_50545_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50546_ = register("f_50546_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50568_ = register("f_50568_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50599_ = register("f_50599_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50609_ = register("f_50609_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50618_ = register("f_50618_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50645_ = register("f_50645_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50681_ = register("f_50681_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50682_ = register("f_50682_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50685_ = register("f_50685_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50705_ = register("f_50705_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50718_ = register("f_50718_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50734_ = register("f_50734_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50735_ = register("f_50735_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50737_ = register("f_50737_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50738_ = register("f_50738_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50741_ = register("f_50741_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50742_ = register("f_50742_", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50745_ = register("f_50745_", new Block(BlockBehaviour.Properties.m_284310_()));

    private static Block air(String path) {
        Block b = new Block(BlockBehaviour.Properties.m_284310_().noCollission());
        b.air = true;
        return register(path, b);
    }

    private static Block register(String path, Block block) { return register(new ResourceLocation("minecraft", path), block); }

    /** Names a block (the registries call this for the mod's blocks). */
    public static synchronized Block register(ResourceLocation id, Block block) {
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
        return register(id, new Block(BlockBehaviour.Properties.m_284310_()));
    }

    public static synchronized Map<ResourceLocation, Block> all() { return Map.copyOf(BY_ID); }
}
