/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the common settings, as a Forge config spec (read through value(), defaults until loaded). */
package com.butterjaffa.noeabosses;

import net.minecraftforge.common.ForgeConfigSpec;

public final class V1Config {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.BooleanValue REALISM_STORY = BUILDER.define("realism.story", true);
    public static final ForgeConfigSpec.BooleanValue CLIMATE_EFFECTS = BUILDER.define("worlds.climateEffects", true);
    public static final ForgeConfigSpec.BooleanValue MOON_GRAVITY = BUILDER.define("worlds.moonGravity", true);
    public static final ForgeConfigSpec.DoubleValue EARTH_MOON_GRAVITY = BUILDER.defineInRange("worlds.earthMoonGravity", 0.6, 0.05, 2.0);
    public static final ForgeConfigSpec.DoubleValue GENERATED_MOON_GRAVITY = BUILDER.defineInRange("worlds.generatedMoonGravity", 0.7, 0.05, 2.0);
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private V1Config() {}

    /** The value in force: the loaded one, or the default while the file is not loaded. */
    public static Object value(ForgeConfigSpec.ConfigValue<?> value) {
        if (value == null) return null;
        try {
            return SPEC.isLoaded() ? value.get() : value.getDefault();
        } catch (RuntimeException unread) {
            return value.getDefault();
        }
    }
}
