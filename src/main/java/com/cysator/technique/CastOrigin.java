/*
 * Adjusts ki attacks as they join a level where m_5776_ is false, branching on entity type. Ki
 * blasts are handed to BallAppearance and BallGrowth. Laser parts get a render type and raw attach
 * offsets from the tables. Waves cast by a Player get a render type, an attach point converted
 * from the player's body frame into a look-aligned frame, and an optional cast size. A reflective
 * call then repositions the wave right away. A static check ties every table id to
 * TechniqueCatalog, so a misspelled id fails class initialization.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class CastOrigin {

    /**
     * Values are {side, up, forward} relative to the player's body, as combined in handPoint.
     * Lasers use them unchanged.
     */
    private static final Map<String, float[]> ATTACH_POINTS = Map.ofEntries(
            Map.entry("kamehameha_10x", new float[] {0.40F, -0.60F, 0.00F}),
            Map.entry("kamehameha_angry", new float[] {0.34F, 0.59F, 0.30F}),
            Map.entry("kamehameha_true", new float[] {0.40F, -0.60F, 0.00F}),
            Map.entry("kamehameha_black", new float[] {0.40F, -0.60F, 0.00F}),
            Map.entry("kamehameha_black_super", new float[] {0.40F, -0.60F, 0.00F}),

            Map.entry("final_burst_cannon", new float[] {0.00F, 0.47F, 0.71F}),
            Map.entry("super_galick_gun", new float[] {0.40F, 0.2F, 0.00F}),

            Map.entry("super_masenko", new float[] {0F, 0.9F, 0.2F}),
            Map.entry("ultimate_masenko", new float[] {0F, 0.9F, 0.2F}),

            Map.entry("full_power_special_beam_cannon", new float[] {-0.20F, 0.70F, 0.5F}),

            Map.entry("photon_flash", new float[] {-0.42F, 0.54F, 0.72F}),

            Map.entry("final_shine_attack", new float[] {0.40F, 0.34F, 0.15F}),
            Map.entry("power_blitz", new float[] {0.34F, 0.59F, 0.30F}),

            Map.entry("buster_cannon", new float[] {0.0F, 0.54F, 0.67F}),
            Map.entry("explosive_demon_wave", new float[] {-0.42F, 0.54F, 0.72F}),
            Map.entry("death_cannon", new float[] {-0.42F, 0.54F, 0.72F})
    );

    /**
     * Lasers need an entry here to be touched at all. Waves get it only when they also have an
     * attach point.
     */
    private static final Map<String, Integer> RENDER_TYPE = Map.ofEntries(

            Map.entry("kamehameha_10x", 1),
            Map.entry("kamehameha_angry", 1),

            Map.entry("kamehameha_true", 1),
            Map.entry("kamehameha_black", 1),
            Map.entry("kamehameha_black_super", 1),
            Map.entry("super_galick_gun", 2),
            Map.entry("final_burst_cannon", 3),

            Map.entry("super_masenko", 4),
            Map.entry("ultimate_masenko", 4),

            Map.entry("photon_flash", 4),

            Map.entry("full_power_special_beam_cannon", 1),

            Map.entry("final_shine_attack", 4),

            Map.entry("buster_cannon", 4),
            Map.entry("explosive_demon_wave", 4),
            Map.entry("death_cannon", 4),

            Map.entry("power_blitz", 4)
    );

    /**
     * Empty, so the charge lookup always yields null and setCastSize never runs. Ids added here
     * are also checked against the catalog.
     */
    private static final Map<String, Float> CHARGE = Map.of();

    // Fail fast if any table names a technique the catalog does not know.
    static {
        // A TreeSet gives a sorted, duplicate-free list of ids for the error message.
        Set<String> unknown = new TreeSet<>(ATTACH_POINTS.keySet());
        unknown.addAll(RENDER_TYPE.keySet());
        unknown.addAll(CHARGE.keySet());
        unknown.removeAll(TechniqueCatalog.ids());
        if (!unknown.isEmpty()) {

            throw new IllegalStateException(
                    "CastOrigin names techniques that are not in the catalog: " + unknown);
        }
    }

    private CastOrigin() {}

    @SubscribeEvent
    public static void onAppear(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        // Each check returns, so an entity is handled by the first matching branch only.
        if (entity instanceof KiBlastEntity ball) {
            placeBall(ball);
            return;
        }
        if (entity instanceof KiLaserEntity beamPart) {
            placeBeam(beamPart);
            return;
        }
        if (!(entity instanceof KiWaveEntity waveEntity)) {
            return;
        }
        // Waves whose m_19749_ is not a Player are left unchanged and not logged.
        if (!(waveEntity.m_19749_() instanceof Player player)) {
            return;
        }
        String techniqueId = waveEntity.getTechniqueId();

        // Colours are masked to 24 bits, so 0xFF3366CC logs as #3366CC.
        CysaTor.LOGGER.debug("[Color] Wave {}: inner {}, outer {}, edge {}, render type {}",
                (techniqueId != null && !techniqueId.isEmpty()) ? techniqueId : "(no technique)",
                String.format("#%06X", waveEntity.getColor() & 0xFFFFFF),
                String.format("#%06X", waveEntity.getColorBorder() & 0xFFFFFF),
                String.format("#%06X", waveEntity.getColorOutline() & 0xFFFFFF),
                waveEntity.getKiRenderType());
        // The id is checked before get, because Map.ofEntries throws on a null key.
        float[] attach = (techniqueId != null && !techniqueId.isEmpty()) ? ATTACH_POINTS.get(techniqueId) : null;
        if (attach == null) {

            return;
        }

        // Reached only with an attach point, so waves without one keep their own render type.
        Integer variant = RENDER_TYPE.get(techniqueId);
        if (variant != null) {
            waveEntity.setKiRenderType(variant);
        }

        // Express the body-relative hand point in the look-aligned frame the wave expects.
        Vec3 target = handPoint(player, attach);
        // right is look crossed with world up, and up is right crossed with look, giving three
        // perpendicular axes. The dot products below project the hand point onto them.
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = right.m_82537_(look).m_82541_();
        waveEntity.setCastOffsets(
                (float) target.m_82526_(right),
                (float) target.m_82526_(up),
                (float) target.m_82526_(look));

        Float charge = CHARGE.get(techniqueId);
        if (charge != null) {
            waveEntity.setCastSize(charge);
        }
        // Runs after the offsets and size are set, so the repositioning uses them.
        realign(waveEntity, player);

        // Debug measurement of where the wave actually sits, on the horizontal look direction and
        // its perpendicular. For a look of (0, y, 1), flat is (0,0,1) and rightDir is (-1,0,0).
        Vec3 lookDir = player.m_20154_();
        Vec3 flat = new Vec3(lookDir.f_82479_, 0, lookDir.f_82481_).m_82541_();
        Vec3 rightDir = new Vec3(-flat.f_82481_, 0, flat.f_82479_);
        Vec3 offset = waveEntity.m_20182_().m_82546_(player.m_20182_());
        CysaTor.LOGGER.debug("[Technique] {} is at side {} | up {} (above foot) | forward {} | target {}/{}/{} | eye height {}",
                techniqueId, offset.m_82526_(rightDir), offset.f_82480_, offset.m_82526_(flat),
                attach[0], attach[1], attach[2], player.m_20188_() - player.m_20186_());
        CysaTor.LOGGER.debug("[Technique] {}: render type {}, attach point {}/{}/{}.",
                techniqueId, variant, attach[0], attach[1], attach[2]);
    }

    /**
     * f_20883_ is taken as degrees for the body yaw, which can differ from the head direction used
     * for look. At yaw 0, front is (0,0,1) and side is (-1,0,0). attach[0] scales side, attach[1]
     * is added vertically and attach[2] scales front.
     */
    private static Vec3 handPoint(Player player, float[] attach) {
        float bodyYaw = (float) Math.toRadians(player.f_20883_);

        Vec3 front = new Vec3(-Math.sin(bodyYaw), 0.0, Math.cos(bodyYaw));
        Vec3 side = new Vec3(-front.f_82481_, 0.0, front.f_82479_);
        return side.m_82490_(attach[0])
                .m_82520_(0.0, attach[1], 0.0)
                .m_82549_(front.m_82490_(attach[2]));
    }

    /**
     * Both trackers wait for the technique id on their own, so registration needs no id yet.
     */
    private static void placeBall(KiBlastEntity ball) {
        BallAppearance.observe(ball);

        BallGrowth.observe(ball);
    }

    /**
     * Unlike waves, the attach point is set without frame conversion and no owner is required.
     */
    private static void placeBeam(KiLaserEntity beamPart) {
        String id = beamPart.getTechniqueId();
        if (id == null || id.isEmpty()) {
            return;
        }
        Integer variant = RENDER_TYPE.get(id);
        if (variant == null) {

            return;
        }
        beamPart.setKiRenderType(variant);
        float[] point = ATTACH_POINTS.get(id);
        if (point != null) {
            beamPart.setCastOffsets(point[0], point[1], point[2]);
        }
    }

    // Calls the wave's private placement routine so the new offsets apply immediately.
    private static void realign(KiWaveEntity waveEntity, Player player) {
        try {
            Method method = KiWaveEntity.class.getDeclaredMethod(
                    "updatePositionRelativeToOwner", LivingEntity.class, boolean.class);
            method.setAccessible(true);
            // The method is looked up on every call. Any reflective or runtime failure is logged
            // as a warning, and the offsets already set are kept.
            method.invoke(waveEntity, player, true);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            CysaTor.LOGGER.warn(
                    "[Technique] Position could not be realigned ({}) - the CastOrigin stays the generic one.",
                    ex.toString());
        }
    }
}
