/*
 * Routes players caught by a deep-space black hole into BlackHoleRift.swallow. On the server,
 * every even tick, the hole finds players in its bounding box grown by the pull radius and
 * swallows those whose body centre falls within that radius. Separately, each drainPlayer call is
 * offered to swallow first and is skipped when swallow returns true.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.cysator.multiverse.BlackHoleRift;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DeepSpaceBlackHoleEntity.class, remap = false)
public abstract class NoeaBlackHoleRiftMixin {

    /**
     * Both method names are listed so that either form of the tick method matches; require = 0
     * lets the one that is absent pass.
     */
    @Inject(method = { "tick", "m_8119_" }, at = @At("HEAD"), require = 0, remap = false)
    private void cysator$takeTheCaught(CallbackInfo callback) {
        Entity hole = (Entity) (Object) this;
        // Every other server tick, non-spectators whose body centre is within the pull radius are swallowed.
        if (!(hole.m_9236_() instanceof ServerLevel level) || hole.f_19797_ % 2 != 0) {
            return;
        }
        // The grown box is only a coarse filter, and the exact test is a straight-line distance.
        // For example, with a radius of 10, a player 1.8 tall whose feet are 10.5 below the hole
        // has a centre 9.6 away and is swallowed.
        double reach = DeepSpaceBlackHoleEntity.pullRadius();
        Vec3 centre = hole.m_20182_();
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class,
                hole.m_20191_().m_82400_(reach), candidate -> !candidate.m_5833_())) {
            if (centre.m_82554_(player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0)) <= reach) {
                // The result of swallow is ignored here, unlike in drainPlayer.
                BlackHoleRift.swallow(player, hole);
            }
        }
    }

    @Inject(method = "drainPlayer", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$fallThrough(ServerPlayer player, double distance, double strength, CallbackInfo callback) {
        // The result of swallow decides whether the original drain runs for this player.
        if (BlackHoleRift.swallow(player, (Entity) (Object) this)) {
            callback.cancel();
        }
    }
}
