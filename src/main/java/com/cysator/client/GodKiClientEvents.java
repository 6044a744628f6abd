/*
 * Subscribes to the client renderer-registration event on the mod bus and keeps one shared
 * EntityRendererProvider that wraps whatever context it is given in a DBSagasRenderer.
 */
package com.cysator.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

//Client renderer hooks; the provider builds DragonMineZ saga renderers.
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GodKiClientEvents {

    private static final EntityRendererProvider PROVIDER = new Provider();

    private GodKiClientEvents() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {}

    /**
     * Builds a new DBSagasRenderer on every call; the instance is held once in PROVIDER.
     */
    private static final class Provider implements EntityRendererProvider {

        @Override
        public EntityRenderer<?> m_174009_(Context context) {
            return new DBSagasRenderer(context);
        }
    }

}
