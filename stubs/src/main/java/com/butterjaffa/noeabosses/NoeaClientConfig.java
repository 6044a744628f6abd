/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the client settings (star look), as a Forge config spec. */
package com.butterjaffa.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

public final class NoeaClientConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.DoubleValue STAR_GLOW = BUILDER.defineInRange("space.starGlow", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue STAR_CORONA_SIZE = BUILDER.defineInRange("space.starCoronaSize", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private NoeaClientConfig() {}
}
