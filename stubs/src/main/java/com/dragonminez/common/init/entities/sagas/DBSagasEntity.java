/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.sagas), which cannot be had here:
   a saga enemy: battle power, ki blast settings, combat toggles and its pool of ki skills, which it casts at its target. */
package com.dragonminez.common.init.entities.sagas;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.helper.SkillManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class DBSagasEntity extends Monster implements IBattlePower, GeoEntity {
    public enum ComboType { BASIC, AIR, RAPID_KICKS, METEOR_COMBINATION, KI_CHARGE_ATTACK, ANDROID_ABSORPTION }
    public enum KiSkillType {
        KI_SMALL, KI_VOLLEY, KI_AIR_VOLLEY, KI_LASER, TRIPLE_LASER, KI_BARRIER, KI_EXPLOSION, GENERIC_KI_WAVE, KAMEHAMEHA,
        GALICK_GUN, BIG_BANG, DEATH_BALL, KIENZAN, MAKANKOSAPPO, MAJIN_CANDY, OOZARU_BEAM, OOZARU_ROAR
    }
    public enum SkillRole { RANGED_TRAVEL, HITSCAN, GUARD_BREAK }

    /** One ki skill in an enemy's pool: technique id, cooldown, size and colours, and its role. */
    public static class KiSkill {
        public final int id, cooldown, core, border, outline;
        public final float size;
        public SkillRole role = SkillRole.RANGED_TRAVEL;
        public KiSkill(int id, int cooldown, float size, int core, int border, int outline) {
            this.id = id; this.cooldown = cooldown; this.size = size; this.core = core; this.border = border; this.outline = outline;
        }
    }

    private int battlePower = 10, dbzStyle, auraColor = 0xFFFFFF, skillColor = 0xFFFFFF, skillBorderColor = 0xFFFFFF;
    private float kiBlastDamage = 1.0f, kiBlastSpeed = 1.0f, scaleVal = 1.0f;
    private String auraType = "";
    private boolean transformationDisabled, evade, zanzoken, wildSense;
    private int evadeChance, zanzokenChance, wildSenseChance, comboChance;
    private ComboType[] allowedCombos = {ComboType.BASIC};
    private final List<KiSkill> skillPool = new ArrayList<>();
    private final Map<KiSkill, Integer> readyAt = new HashMap<>();

    public DBSagasEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Besides its melee: with its AI on and a live target, each ki skill of its pool that has a technique in
        SkillManager's table is cast at the target (its ki blast damage) at once, and again each time its cooldown has run. */
    @Override
    protected void m_6140_() {
        super.m_6140_();
        LivingEntity target = m_5448_();
        if (m_21525_() || target == null || !target.m_6084_()) return;
        for (KiSkill skill : new ArrayList<>(skillPool)) {
            SkillManager.KiAction action = SkillManager.REGISTRY.get(skill.id);
            if (action == null || f_19797_ < readyAt.getOrDefault(skill, 0)) continue;
            readyAt.put(skill, f_19797_ + skill.cooldown);
            action.execute(this, target, kiBlastDamage);
        }
    }

    private boolean canFly;
    public boolean canFly() { return canFly; }
    public void setCanFly(boolean v) { canFly = v; }

    @Override public int getBattlePower() { return battlePower; }
    @Override public void setBattlePower(int v) { battlePower = v; }
    public float getKiBlastDamage() { return kiBlastDamage; }
    public void setKiBlastDamage(float v) { kiBlastDamage = v; }
    public float getKiBlastSpeed() { return kiBlastSpeed; }
    public void setKiBlastSpeed(float v) { kiBlastSpeed = v; }
    public float getScaleVal() { return scaleVal; }
    public void setScaleVal(float v) { scaleVal = v; }
    public String getAuraType() { return auraType; }
    public void setAuraType(String v) { auraType = v; }
    public int getAuraColor() { return auraColor; }
    public void setAuraColor(int v) { auraColor = v; }
    public int getDBZStyle() { return dbzStyle; }
    public void setDBZStyle(int v) { dbzStyle = v; }
    public void setSkillColors(int color, int border) { skillColor = color; skillBorderColor = border; }
    public int getSkillColor() { return skillColor; }
    public int getSkillBorderColor() { return skillBorderColor; }
    public boolean isTransformationDisabled() { return transformationDisabled; }
    public void setTransformationDisabled(boolean v) { transformationDisabled = v; }
    public void setEvade(boolean on, int chance) { evade = on; evadeChance = chance; }
    public void setZanzoken(boolean on, int chance) { zanzoken = on; zanzokenChance = chance; }
    public void setWildSense(boolean on, int chance) { wildSense = on; wildSenseChance = chance; }
    public boolean isEvade() { return evade; }
    public boolean isZanzoken() { return zanzoken; }
    public boolean isWildSense() { return wildSense; }
    public void setAllowedCombos(int chance, ComboType[] combos) { comboChance = chance; allowedCombos = combos; }
    public ComboType[] getAllowedCombos() { return allowedCombos; }
    public List<KiSkill> getSkillPool() { return skillPool; }
    public int getCurrentPoolSkillSize() { return skillPool.size(); }
    /** One more ki skill in the pool: its type, cooldown, size and colours. */
    public void addKiSkill(KiSkillType type, int cooldown, float size, int core, int border) {
        skillPool.add(new KiSkill(type.ordinal(), cooldown, size, core, border, 0xFFFFFF));
    }
    /** The GeckoLib model name: the entity type's path. */
    public String getGeckolibModelName() {
        net.minecraft.resources.ResourceLocation id = EntityType.m_20613_(m_6095_());
        return id == null ? "" : id.m_135815_();
    }
    /** The size of the body itself (hit zones aside). */
    protected EntityDimensions getCoreDimensions() { return EntityDimensions.m_20395_(0.6f, 1.8f); }
    /** The hit zones of a multi-part enemy; none for a plain one. */
    protected DBSagasPart[] createHitboxParts() { return new DBSagasPart[0]; }
}
