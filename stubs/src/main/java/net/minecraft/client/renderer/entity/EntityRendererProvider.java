/* Stand-in for Minecraft (net.minecraft.client.renderer.entity), which cannot be had here: makes an entity renderer from a context. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final EntityModelSet models;
        private final Font font;

        /**
         * The game's context also holds block and held-item renderers and resources; this one
         * keeps four parts.
         */
        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, EntityModelSet models, Font font) {
            this.dispatcher = dispatcher;
            this.itemRenderer = itemRenderer;
            this.models = models;
            this.font = font;
        }

        /** The context of the one client. */
        public static Context ofClient() {
            Minecraft mc = Minecraft.m_91087_();
            return new Context(mc.m_91290_(), mc.m_91291_(), mc.m_167973_(), mc.f_91062_);
        }

        public EntityRenderDispatcher m_174022_() { return dispatcher; }
    }
}
