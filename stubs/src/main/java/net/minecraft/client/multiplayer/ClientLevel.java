/* Stand-in for Minecraft (net.minecraft.client.multiplayer), which cannot be had here: the level as the client sees it
 * (its player, and client-side copies of the server level's entities near it, kept in step as the game's entity
 * tracking does; sounds played here go to the client's sound manager). */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();

    /** Host-facing: the client's level of a dimension. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Host-facing: the game time, as the client's tick and the server's time packets keep it. */
    public void setGameTime(long time) { gameTime = time; }

    /** Host-facing: the sky settings of this dimension (registered through Forge's event). */
    public void setEffects(DimensionSpecialEffects effects) { this.effects = effects; }

    /** How far from the player the server's entities are copied here (ten chunks, the game's usual view distance). */
    private static final double TRACKED = 160.0;
    /** The ids of the copies follow made (entities the client adds itself are left to it). */
    private final java.util.Set<Integer> copies = new java.util.HashSet<>();

    /** Host-facing, each client tick: the entities of the server's level near the viewer (players aside) get a copy
     *  here under the same id and UUID, made from their type and saved state; each tick the copies take on their
     *  place, facing, motion, synced values and health; a copy whose entity is gone or out of range is removed. */
    public void follow(Level server, Entity viewer) {
        java.util.Set<Integer> tracked = new java.util.HashSet<>();
        copies.removeIf(id -> !entities.containsKey(id));
        for (Entity each : server.m_8583_()) {
            if (each instanceof net.minecraft.world.entity.player.Player || each.m_20280_(viewer) > TRACKED * TRACKED) continue;
            Entity copy = entities.get(each.m_19879_());
            if (copy == null || copy.m_6095_() != each.m_6095_()) {
                copy = each.m_6095_().m_20615_(this);
                if (copy == null) continue;
                copy.m_20234_(each.m_19879_());
                copy.m_20258_(each.m_20240_(new net.minecraft.nbt.CompoundTag()));
                if (!m_7967_(copy)) continue;
                copies.add(copy.m_19879_());
            }
            tracked.add(each.m_19879_());
            copy.m_7678_(each.m_20185_(), each.m_20186_(), each.m_20189_(), each.m_146908_(), each.m_146909_());
            copy.m_20256_(each.m_20184_());
            copy.m_6593_(each.m_7770_());
            copy.f_19797_ = copy.tickCount = each.f_19797_;
            copy.hostEntityData().hostFollow(each.hostEntityData());
            if (each instanceof net.minecraft.world.entity.LivingEntity from && copy instanceof net.minecraft.world.entity.LivingEntity to) {
                to.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(from.m_21233_());
                to.m_21153_(from.m_21223_());
                to.f_20885_ = from.f_20885_;
                to.f_20883_ = from.f_20883_;
            }
        }
        for (Integer id : new ArrayList<>(copies)) {
            if (!tracked.contains(id)) {
                copies.remove(id);
                m_171642_(id, Entity.RemovalReason.DISCARDED);
            }
        }
    }

    /** Every entity of the client's level. */
    public Iterable<Entity> m_104735_() { return new ArrayList<>(entities.values()); }

    public void m_104630_(int id, AbstractClientPlayer player) { m_7967_(player); }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = m_6815_(id);
        if (entity == null) return;
        entity.m_142687_(reason);
        standInForget(entity);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    public float m_104805_(float partialTick) { return 1.0F; }

    public DimensionSpecialEffects m_104583_() { return effects; }

    /** A sound heard only here: handed to the client's sound manager (nothing is heard). */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) mc.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, f_46441_, x, y, z));
    }

    /** addParticle: a particle is added to the client's world (none are kept). */
    @Override
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        super.m_7106_(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void m_6493_(net.minecraft.core.particles.ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        super.m_6493_(particle, force, x, y, z, dx, dy, dz);
    }
}
