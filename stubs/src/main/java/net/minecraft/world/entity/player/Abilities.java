/* Stand-in for Minecraft (net.minecraft.world.entity.player), which cannot be had here: what a player may do. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;   // invulnerable
    public boolean f_35935_;   // flying
    public boolean f_35936_;   // may fly
    public boolean instabuild;   // instant build (creative); the mod reads it by this name
    public boolean f_35938_ = true;   // may build

}
