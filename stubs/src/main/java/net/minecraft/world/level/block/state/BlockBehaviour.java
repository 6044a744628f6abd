/* Stand-in for Minecraft (net.minecraft.world.level.block.state), which cannot be had here: a block's behaviour
   and the properties it is built with (map colour, strength, sound, light, occlusion, predicates). */
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    /**
     * Gives only 15 or 0 here; Minecraft also yields 1 for a block that is not solid and does not
     * let skylight through.
     */
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return properties.occludes ? 15 : 0; }

    public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }
    public interface StateArgumentPredicate<A> { boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg); }

    public static class Properties {
        public MapColor mapColor = MapColor.f_283808_;
        public float destroyTime, explosionResistance;
        public boolean requiresTool, occludes = true, collides = true;
        public SoundType soundType = SoundType.f_56742_;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> validSpawn;
        /**
         * All null unless set; Minecraft gives each one a default test built on the block's
         * collision shape.
         */
        public StatePredicate redstoneConductor, suffocating, viewBlocking;

        public static Properties m_284310_() { return new Properties(); }


        public Properties m_284180_(MapColor color) { mapColor = color; return this; }
        public Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = resistance; return this; }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties m_60999_() { requiresTool = true; return this; }
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }
        public Properties m_60955_() { occludes = false; return this; }
        public Properties noCollission() { collides = false; occludes = false; return this; }
        public Properties m_60922_(StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> p) { validSpawn = p; return this; }
        public Properties m_60924_(StatePredicate p) { redstoneConductor = p; return this; }
        public Properties m_60960_(StatePredicate p) { suffocating = p; return this; }
        public Properties m_60971_(StatePredicate p) { viewBlocking = p; return this; }
    }
}
