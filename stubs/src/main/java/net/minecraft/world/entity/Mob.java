/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: a mob with a target, goals (kept,
   not run; a target is fought in melee), persistence and no-AI flags. */
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    protected PathNavigation f_21344_ = new PathNavigation();
    private LivingEntity target;
    private boolean persistenceRequired, noAi, leashed;
    private int attackCooldown;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22281_);
    }

    protected void m_8099_() {}

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return data;
    }

    /** The game's melee in its plainest form: with its AI on and a live target in its level, the mob walks straight at it by its
        movement speed and, within reach, strikes it every 20 ticks. */
    @Override
    protected void m_6140_() {
        if (attackCooldown > 0) attackCooldown--;
        if (noAi || target == null || !target.m_6084_() || target.m_9236_() != m_9236_()) return;
        m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.m_146892_());
        double reach = m_20205_() * 2.0F * m_20205_() * 2.0F + target.m_20205_(), far = Math.sqrt(m_20280_(target));
        if (far * far > reach) {
            double step = Math.min(m_21133_(Attributes.f_22279_), far) / far;
            m_6034_(m_20185_() + (target.m_20185_() - m_20185_()) * step, m_20186_() + (target.m_20186_() - m_20186_()) * step,
                    m_20189_() + (target.m_20189_() - m_20189_()) * step);
        } else if (attackCooldown <= 0) {
            attackCooldown = 20;
            m_7327_(target);
        }
    }

    /** A melee blow: the target is hurt by the mob's attack damage, as a mob's attack. */
    public boolean m_7327_(Entity target) { return target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_)); }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity target) { this.target = target; }
    public PathNavigation m_21573_() { return f_21344_; }
    public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public boolean m_8023_() { return false; }
    public boolean m_21523_() { return leashed; }
    public boolean m_21525_() { return noAi; }

    // the same members under their readable names (some of the mod's files use them)
    public LivingEntity getTarget() { return m_5448_(); }
    public void setTarget(LivingEntity target) { m_6710_(target); }
    public void setPersistenceRequired() { m_21530_(); }
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return m_6518_(level, difficulty, reason, data, tag);
    }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
