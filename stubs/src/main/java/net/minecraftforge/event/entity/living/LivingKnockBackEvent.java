/* Stand-in for Minecraft Forge (net.minecraftforge.event.entity.living), which cannot be had here: a Forge event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    private float strength;
    private double ratioX;
    private double ratioZ;

    public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
        super(entity);
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float value) {
        strength = value;
    }

    public double getRatioX() {
        return ratioX;
    }

    public void setRatioX(double value) {
        ratioX = value;
    }

    public double getRatioZ() {
        return ratioZ;
    }

    public void setRatioZ(double value) {
        ratioZ = value;
    }
}
