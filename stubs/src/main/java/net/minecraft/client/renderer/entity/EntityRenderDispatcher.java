/* Stand-in for Minecraft (net.minecraft.client.renderer.entity), which cannot be had here: the entity renderers by entity
 * type (registered through Forge's renderer event), made on first use; drawing does nothing. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();

    /** Host-facing (Forge's renderer registration hands them here): the provider of an entity type's renderer. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** The renderer of the entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityType<?> type = entity.m_6095_();
        EntityRenderer<?> made = renderers.get(type);
        if (made == null && providers.containsKey(type)) {
            made = providers.get(type).m_174009_(EntityRendererProvider.Context.ofClient());
            renderers.put(type, made);
        }
        return (EntityRenderer<? super T>) made;
    }

    public Quaternionf m_253208_() { return cameraOrientation; }

    public void m_114468_(boolean renderShadow) {}

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose,
                                             MultiBufferSource buffers, int light) {}
}
