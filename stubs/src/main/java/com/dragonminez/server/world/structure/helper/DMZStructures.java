/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.world.structure.helper), which cannot be had here: the mod's structure keys. */
package com.dragonminez.server.world.structure.helper;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public class DMZStructures {
    public static final ResourceKey<Structure> TIMECHAMBER = key("timechamber");
    public static final ResourceKey<Structure> BABIDI = key("babidi");
    public static final ResourceKey<Structure> CELL_ARENA = key("cell_arena");
    public static final ResourceKey<Structure> ELDER_GURU = key("elder_guru");
    public static final ResourceKey<Structure> FRIEZA_SHIP = key("frieza_ship");
    public static final ResourceKey<Structure> GERO_LAB = key("gero_lab");
    public static final ResourceKey<Structure> GOKU_HOUSE = key("goku_house");
    public static final ResourceKey<Structure> KAMILOOKOUT = key("kamilookout");
    public static final ResourceKey<Structure> OLDKAI_PILLAR = key("oldkai_pillar");
    public static final ResourceKey<Structure> PICCOLO_HOUSE = key("piccolo_house");
    public static final ResourceKey<Structure> ROSHI_HOUSE = key("roshi_house");
    public static final ResourceKey<Structure> TRUNKS_SHIP = key("trunks_ship");
    public static final ResourceKey<Structure> VEGETA_POD = key("vegeta_pod");
    public static final ResourceKey<Structure> YAMCHA_HOUSE = key("yamcha_house");

    private static ResourceKey<Structure> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dragonminez", name));
    }
}
