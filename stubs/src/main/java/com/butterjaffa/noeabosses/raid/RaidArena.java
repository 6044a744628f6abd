/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.raid), which cannot be had here: the raid arena dimension. */
package com.butterjaffa.noeabosses.raid;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class RaidArena {
    public static final ResourceKey<Level> KEY =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("noeabosses", "raid_arena"));

    private RaidArena() {}
}
