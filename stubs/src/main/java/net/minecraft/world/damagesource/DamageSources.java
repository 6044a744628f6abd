/* Stand-in for Minecraft (net.minecraft.world.damagesource), which cannot be had here: makes the damage sources the mod asks for. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private static final DamageType GENERIC = new DamageType("generic");
    private static final DamageType GENERIC_KILL = new DamageType("genericKill");
    private static final DamageType FALL = new DamageType("fall");
    private static final DamageType FLY_INTO_WALL = new DamageType("flyIntoWall");
    private static final DamageType PLAYER = new DamageType("player");
    private static final DamageType MOB = new DamageType("mob");
    private static final DamageType INDIRECT_MAGIC = new DamageType("indirectMagic");
    private static final DamageType BAD_RESPAWN_POINT = new DamageType("badRespawnPoint");

    public DamageSources() {}

    /**
     * Each call makes a new source, unlike Minecraft, which returns one generic, kill, fall or
     * wall source made when its DamageSources is built.
     */
    public DamageSource m_269264_() { return new DamageSource(GENERIC); }
    public DamageSource m_287172_() { return new DamageSource(GENERIC_KILL, null, null, null, true); }
    public DamageSource m_268989_() { return new DamageSource(FALL); }
    public DamageSource m_269341_() { return new DamageSource(FLY_INTO_WALL); }
    public DamageSource m_269075_(Player attacker) { return new DamageSource(PLAYER, attacker); }
    public DamageSource m_269333_(LivingEntity attacker) { return new DamageSource(MOB, attacker); }
    public DamageSource m_269104_(Entity direct, Entity causing) { return new DamageSource(INDIRECT_MAGIC, direct, causing); }
    public DamageSource m_269488_(Vec3 at) { return new DamageSource(BAD_RESPAWN_POINT, null, null, at, false); }
}
