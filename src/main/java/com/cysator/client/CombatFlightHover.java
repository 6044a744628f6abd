/*
 * Clamps the local player's downward speed at the end of each client tick while Combat Flight is
 * on and no vertical key is held. Cheap checks run first: player and options present, jump and
 * sneak released, vertical motion inside the band. Only then is the stats capability read for
 * character, flight mode and the active fly skill. A static flag limits the info log to the first
 * clamp.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a player in Combat Flight (flight mode 1, active "fly" skill) from sinking faster than the
 * configured combat flight sink while neither jump nor sneak is held.
 *
 * <p>Runs at {@code LOWEST} priority at the end of the client tick. If the vertical motion lies between
 * {@link #DELIBERATE_DESCENT} and the configured sink, it is set to the sink value and the fall distance
 * is reset.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class CombatFlightHover {

    /** Falling at least this fast counts as a deliberate descent and is left alone. */
    private static final double DELIBERATE_DESCENT = -0.2;

    /**
     * Set on the first clamp and never cleared, so the log line appears at most once while the
     * class is loaded.
     */
    private static boolean announced;

    private CombatFlightHover() {}

    /**
     * LOWEST priority lets other tick listeners change the motion first, so the clamp judges their
     * result.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_ == null) {
            return;
        }
        // Jump or sneak held: the player steers the height himself.
        if (mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()) {
            return;
        }

        double sink = SparkingServerConfig.combatFlightSink();

        Vec3 motion = player.m_20184_();
        // Example with a sink of -0.05: motion -0.1 lies between -0.2 and -0.05 and becomes -0.05;
        // -0.03 already sinks slower and -0.3 is a deliberate descent, so both stay. A configured
        // sink at or below -0.2 leaves no band and nothing is ever clamped.
        if (motion.f_82480_ >= sink) {
            return;
        }
        if (motion.f_82480_ <= DELIBERATE_DESCENT) {
            return;
        }

        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            if (!data.getStatus().isHasCreatedCharacter() || data.getStatus().getFlightMode() != 1) {
                return;
            }
            Skill flight = data.getSkills().getSkill("fly");
            if (flight == null || !flight.isActive()) {
                return;
            }

            // Only the vertical component is replaced; both horizontal components are written back
            // unchanged.
            player.m_20334_(motion.f_82479_, sink, motion.f_82481_);

            player.f_19789_ = 0.0f;

            if (!announced) {
                announced = true;
                CysaTor.LOGGER.info("[Flight] Combat Flight holds its height (sink {}/tick).", sink);
            }
        });
    }
}
