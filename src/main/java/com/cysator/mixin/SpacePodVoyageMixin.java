/*
 * When the pod voyage option is on, the server's handling of a travel-to-planet packet is handed
 * to PodVoyage. The packet is marked handled and the original handle is cancelled.
 * PodVoyage.request receives the sender, the destination and a callback that calls handle on this
 * same packet again.
 */
package com.cysator.mixin;

import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.PodVoyage;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;

import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TravelToPlanetC2S.class, remap = false)
public abstract class SpacePodVoyageMixin {

    @Shadow
    @Final
    private String destinationId;

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$voyage(Supplier<NetworkEvent.Context> context, CallbackInfo callback) {
        // If passingThrough returns true, the original handling runs untouched. This is what keeps
        // the callback's second call to handle from being deferred again.
        if (PodVoyage.passingThrough()) return;
        if (!SparkingServerConfig.podVoyage()) return;

        TravelToPlanetC2S self = (TravelToPlanetC2S) (Object) this;
        String destination = this.destinationId;
        NetworkEvent.Context ctx = context.get();
        // enqueueWork runs the request on the server thread. The destination was copied
        // beforehand, so the callback does not need to read the packet's field later.
        ctx.enqueueWork(() -> PodVoyage.request(ctx.getSender(), destination, () -> self.handle(context)));
        ctx.setPacketHandled(true);
        callback.cancel();
    }
}
