/*
 * Adds eleven ki techniques, IDs 22 to 32, to the saga-enemy skill lookup of DragonMineZ and lets
 * an enemy be handed one of them. A static table maps each ID to an Effect lambda. Each lambda
 * builds a ki blast, laser or wave entity from the casting enemy's level, its ki blast speed and
 * its current pool skill size. registerEnemyTechniques reaches the REGISTRY map of SkillManager by
 * reflection and stores every Effect under its ID, wrapped in a dynamic KiAction proxy. give
 * builds a KiSkill by reflection and appends it to an enemy's skill pool.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

public final class EnemyTechniqueRegistry {

    /**
     * Lowest ID used here, and the others follow one by one. The final log line works out the
     * upper bound as FIRST_ID + OURS.size() - 1, which is 22 + 11 - 1 = 32 only while the IDs stay
     * contiguous and match the number of table entries.
     */
    public static final int FIRST_ID = 22;

    public static final int DODONPA = FIRST_ID;
    public static final int KAMEHAMEHA_10X = 23;
    public static final int REVENGE_DEATH_BALL = 24;
    public static final int SUPER_GALICK_GUN = 25;
    public static final int BIG_BANG_CRASH = 26;
    public static final int GOLDEN_DEATH_BALL = 27;
    public static final int EXPLOSIVE_DEMON_WAVE = 28;
    public static final int KAMEHAMEHA_BLACK = 29;
    public static final int KAMEHAMEHA_BLACK_SUPER = 30;
    public static final int ERASER_CANNON = 31;
    public static final int OMEGA_BLASTER = 32;

    /**
     * One technique call: the casting enemy, its target and the damage to deal. The proxy in
     * registerEnemyTechniques forwards the three execute arguments here unchanged.
     */
    private interface Effect {
        void run(DBSagasEntity subject, LivingEntity target, float damage);
    }

    /**
     * Maps each ID to its technique. LinkedHashMap keeps insertion order, so registration and its
     * skip messages go in ascending ID order from 22.
     */
    private static final Map<Integer, Effect> OURS = new LinkedHashMap<>();

    static {
        // The only laser entry. It passes speed and a fixed trailing 30 but no colours or size,
        // unlike the wave and blast entries below.
        OURS.put(DODONPA, (subject, target, damage) -> {
            KiLaserEntity beamPart = new KiLaserEntity(subject.m_9236_(), subject);
            beamPart.setupKiDodonpa(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    30);
        });

        // Wave entries take three colour values, a width scaled from the current pool skill size
        // and a final integer. With a pool size of 2.0, the factor 2.5 gives a width of 5.0.
        OURS.put(KAMEHAMEHA_10X, (subject, target, damage) -> {
            KiWaveEntity wave = new KiWaveEntity(subject.m_9236_(), subject);
            wave.setupKiWave(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0xFF3020,
                    0xFF6040,
                    0xFFC0A0,
                    subject.getCurrentPoolSkillSize() * 2.5F,
                    50);
            // Set after setupKiWave, so it is the last value applied. Only the three Kamehameha
            // entries set it.
            wave.setKiRenderType(1);
        });

        // Death-ball entries pass no size argument. This one, the golden one and Omega Blaster
        // differ only in their colours and in the final integer: 60, 60 and 90.
        OURS.put(REVENGE_DEATH_BALL, (subject, target, damage) -> {
            KiBlastEntity ball = new KiBlastEntity(subject.m_9236_(), subject);
            ball.setupKiDeathBall(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0xE83820,
                    0xFF7048,
                    0xFFD8C0,
                    60);
        });

        // setupKiGalickGun takes a single colour value, and the width comes before it, which is a
        // different argument order from setupKiWave.
        OURS.put(SUPER_GALICK_GUN, (subject, target, damage) -> {
            KiWaveEntity wave = new KiWaveEntity(subject.m_9236_(), subject);
            wave.setupKiGalickGun(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    subject.getCurrentPoolSkillSize() * 2.0F,
                    0xFFC0F0,
                    50);
        });

        // Large blasts scale size from the pool the same way waves do: 1.8 here and 2.2 for Eraser
        // Cannon.
        OURS.put(BIG_BANG_CRASH, (subject, target, damage) -> {
            KiBlastEntity ball = new KiBlastEntity(subject.m_9236_(), subject);
            ball.setupKiLargeBlast(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0xF04830,
                    0xFF9060,
                    0xFFE0D0,
                    subject.getCurrentPoolSkillSize() * 1.8F,
                    40);
        });

        OURS.put(GOLDEN_DEATH_BALL, (subject, target, damage) -> {
            KiBlastEntity ball = new KiBlastEntity(subject.m_9236_(), subject);
            ball.setupKiDeathBall(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0xFFC820,
                    0xFFE880,
                    0xFFFFE0,
                    60);
        });

        OURS.put(EXPLOSIVE_DEMON_WAVE, (subject, target, damage) -> {
            KiWaveEntity wave = new KiWaveEntity(subject.m_9236_(), subject);
            wave.setupKiWave(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0x8ABF5A,
                    0xB8E888,
                    0xE8FFD0,
                    subject.getCurrentPoolSkillSize() * 2.2F,
                    45);
        });

        OURS.put(KAMEHAMEHA_BLACK, (subject, target, damage) -> {
            KiWaveEntity wave = new KiWaveEntity(subject.m_9236_(), subject);
            wave.setupKiWave(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0x2A2A38,
                    0x6A3A78,
                    0xC090E0,
                    subject.getCurrentPoolSkillSize() * 2.3F,
                    50);
            wave.setKiRenderType(1);
        });

        // Same factor of 2.5 and final 50 as KAMEHAMEHA_10X. Only the three colours differ.
        OURS.put(KAMEHAMEHA_BLACK_SUPER, (subject, target, damage) -> {
            KiWaveEntity wave = new KiWaveEntity(subject.m_9236_(), subject);
            wave.setupKiWave(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0xE84A90,
                    0xFF80B8,
                    0xFFD8E8,
                    subject.getCurrentPoolSkillSize() * 2.5F,
                    50);
            wave.setKiRenderType(1);
        });

        OURS.put(ERASER_CANNON, (subject, target, damage) -> {
            KiBlastEntity ball = new KiBlastEntity(subject.m_9236_(), subject);
            ball.setupKiLargeBlast(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0x50E048,
                    0x90FF80,
                    0xE0FFD0,
                    subject.getCurrentPoolSkillSize() * 2.2F,
                    35);
        });

        OURS.put(OMEGA_BLASTER, (subject, target, damage) -> {
            KiBlastEntity ball = new KiBlastEntity(subject.m_9236_(), subject);
            ball.setupKiDeathBall(
                    subject,
                    damage,
                    subject.getKiBlastSpeed(),
                    0x40D038,
                    0x80F870,
                    0xD8FFC8,
                    90);
        });
    }

    private EnemyTechniqueRegistry() {}

    /**
     * Builds a DBSagasEntity$KiSkill through its (int, int, float, int, int, int) constructor from
     * id, cooldown, size and the core, border and outline values. It then sets the public role
     * field to the SkillRole constant named roleName and appends the skill to the enemy's pool.
     */
    public static void give(DBSagasEntity subject, int id, int cooldown,
                            float size, int core, int border, int outline, String roleName) {
        try {
            Class<?> skillClass = Class.forName(
                    "com.dragonminez.common.init.entities.sagas.DBSagasEntity$KiSkill");
            Object skill = skillClass.getConstructor(
                            int.class, int.class, float.class, int.class, int.class, int.class)
                    .newInstance(id, cooldown, size, core, border, outline);

            Class<?> roleClass = Class.forName(
                    "com.dragonminez.common.init.entities.sagas.DBSagasEntity$SkillRole");
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for
            // any other name. That exception is caught below, so a misspelt role logs an error and
            // no skill is added.
            Object role = Enum.valueOf(roleClass.asSubclass(Enum.class), roleName);
            skillClass.getField("role").set(skill, role);

            // Reached only after every reflective step has succeeded, so a failure leaves the pool
            // unchanged.
            subject.getSkillPool().add((DBSagasEntity.KiSkill) skill);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            CysaTor.LOGGER.error("[Technique] Technique {} could not be assigned to {}: {}",
                    id, subject.getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * Works in three stages: find the SkillManager class, read its static REGISTRY field, then
     * find the nested KiAction interface. Each failure logs and returns before anything goes into
     * the map. Once all three succeed, single IDs can still be skipped one at a time.
     */
    @SuppressWarnings("unchecked")
    public static void registerEnemyTechniques() {
        final Class<?> manager;
        try {
            manager = Class.forName("com.dragonminez.common.init.entities.sagas.helper.SkillManager");
        } catch (ClassNotFoundException e) {
            CysaTor.LOGGER.error("[Technique] SkillManager not found - the DMZ layout has changed. "
                            + "Our {} techniques are missing, DMZ own ones keep working.",
                    OURS.size());
            return;
        }

        final Map<Integer, Object> registry;
        try {
            Field fieldRef = manager.getDeclaredField("REGISTRY");
            fieldRef.setAccessible(true);
            Object value = fieldRef.get(null);
            // A null value also fails this test and is logged as the text null.
            if (!(value instanceof Map<?, ?> lookupTable)) {
                CysaTor.LOGGER.error(
                        "[Technique] SkillManager.REGISTRY is not a Map but {}. Our techniques are missing.",
                        value == null ? "null" : value.getClass());
                return;
            }
            // Unchecked cast: the keys are taken to be Integer IDs, and this code puts KiAction
            // proxies in as values.
            registry = (Map<Integer, Object>) lookupTable;
        } catch (ReflectiveOperationException e) {
            CysaTor.LOGGER.error("[Technique] SkillManager.REGISTRY not reachable: {} - our {} techniques are missing.",
                    e.toString(), OURS.size());
            return;
        }

        final Class<?> action;
        try {
            action = Class.forName("com.dragonminez.common.init.entities.sagas.helper.SkillManager$KiAction");
        } catch (ClassNotFoundException e) {
            CysaTor.LOGGER.error("[Technique] KiAction not found - our techniques are missing.");
            return;
        }

        int taken = 0;
        int registered = 0;
        for (Map.Entry<Integer, Effect> entry : OURS.entrySet()) {
            int id = entry.getKey();

            // An ID already in the map is never overwritten. It is counted in taken and reported
            // again in the summary after the loop.
            if (registry.containsKey(id)) {
                CysaTor.LOGGER.error("[Technique] ID {} is now taken by DMZ itself. Skipped so that nothing breaks.", id);
                taken++;
                continue;
            }

            // Captured anew on each pass, so every proxy calls the Effect of its own entry.
            Effect effect = entry.getValue();
            // KiAction is only reachable by reflection, so it is implemented through a dynamic proxy
            Object proxy = Proxy.newProxyInstance(
                    action.getClassLoader(),
                    new Class[] { action },
                    (self, methodRef, args) -> {
                        // An execute call with three arguments is the technique call: enemy,
                        // target and damage. The damage is unboxed from its Float, and the handler
                        // returns null.
                        if ("execute".equals(methodRef.getName())
                                && args != null && args.length == 3) {
                            effect.run((DBSagasEntity) args[0],
                                    (LivingEntity) args[1],
                                    (float) args[2]);
                            return null;
                        }
                        // Object methods are answered by identity, so a proxy equals only itself.
                        // Any other interface method returns null.
                        return switch (methodRef.getName()) {
                            case "equals" -> self == args[0];
                            case "hashCode" -> System.identityHashCode(self);
                            case "toString" -> "cysator:technique";
                            default -> null;
                        };
                    });

            registry.put(id, proxy);
            registered++;
        }

        if (taken > 0) {
            CysaTor.LOGGER.warn("[Technique] {} of {} techniques skipped because their ID was already taken.",
                    taken, OURS.size());
        }
        // The upper ID comes from FIRST_ID and the table size, not from what was actually
        // registered. The total counts every entry in the shared map, DMZ's own included.
        CysaTor.LOGGER.info("[Technique] {} own techniques registered (ID {} to {}), DMZ has {} in total.",
                registered, FIRST_ID, FIRST_ID + OURS.size() - 1, registry.size());
    }
}
