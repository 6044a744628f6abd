/* Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), which cannot be had here: the attributes the mod names. */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {}
    // Max health is not held to vanilla's 1024 here: in the game DragonMineZ's fighters (and the foes the mod fits
    // to them) carry health far above it.
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0, 1.0, 1.0E9);
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0, 0.0, 30.0);
}
