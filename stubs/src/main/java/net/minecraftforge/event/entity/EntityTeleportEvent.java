/* Stand-in for Minecraft Forge (net.minecraftforge.event.entity), which cannot be had here: a Forge event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    private double targetX;
    private double targetY;
    private double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() {
        return targetX;
    }

    public void setTargetX(double value) {
        targetX = value;
    }

    public double getTargetY() {
        return targetY;
    }

    public void setTargetY(double value) {
        targetY = value;
    }

    public double getTargetZ() {
        return targetZ;
    }

    public void setTargetZ(double value) {
        targetZ = value;
    }
}
