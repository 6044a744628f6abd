/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: an explosion at a spot of a level
   (nothing is blown up here; Forge's explosion event carries it). */
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 position;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.position = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 getPosition() { return position; }
    public Entity source() { return source; }
    public float radius() { return radius; }
}
