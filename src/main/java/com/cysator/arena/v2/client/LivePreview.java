/*
 * Keeps one preview entity and redraws it each frame. show replaces the body when the fighter id
 * changes: it discards the old entity, builds a new one from the entity registry, and takes the
 * scale kind and rest yaw from the two policy classes. render swings the body around its rest yaw
 * and draws it scissored into a rectangle, and tick bumps a counter on the body. close discards
 * the entity, and the owner should call it when the preview goes away.
 */
package com.cysator.arena.v2.client;

import com.cysator.CysaTor;
import com.cysator.client.FighterModels;
import com.cysator.client.ui.UltraUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * The animated 3D figure for the picker - one entity built per shown id and turned slowly.
 * A model that cannot be built is reported through {@link #unavailable()}.
 */
public final class LivePreview {

    /** Degrees the body swings either side of its rest yaw. */
    private static final float SWING = 12f;

    /** Length of one full swing cycle. */
    private static final double SWING_MILLIS = 6000.0;

    private LivingEntity body;
    /**
     * The empty string means nothing is shown; comparing against it lets show skip rebuilding for
     * a repeated id.
     */
    private String showing = "";
    /**
     * Used until a body is built, after which the orientation policy supplies the yaw.
     */
    private float restYaw = 215.0F;
    private PreviewScalePolicy.Kind kind = PreviewScalePolicy.Kind.NORMAL; // the scale policy's key for the showing body
    private boolean failed;

    /** Show this fighter id, building the model on the first request for it. */
    public void show(String fighterId) {
        String id = fighterId == null ? "" : fighterId;
        // A repeated id returns at once, so the entity is built only when the id changes; after
        // close, show("") does nothing.
        if (id.equals(showing)) return;
        close();
        showing = id;
        failed = false;
        if (id.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded level there is nothing to spawn the entity into, so the preview is
        // marked failed.
        if (mc.f_91073_ == null) { failed = true; return; }
        body = make(mc, id);
        if (body != null) {
            kind = PreviewScalePolicy.kindOf(id, body);
            restYaw = PreviewOrientationPolicy.yawFor(id);
            CysaTor.LOGGER.info("[Arena v2] preview {} as {} (box {}x{}) rest yaw {}",
                    id, kind, body.m_20205_(), body.m_20206_(), restYaw);
        }
        // Failed covers both an id no namespace registers and an entity that threw or was not a
        // LivingEntity.
        failed = body == null;
    }

    /** Construct the entity for the first namespace that knows the id. */
    static LivingEntity make(Minecraft mc, String fighterId) {
        try {
            // The mod's own namespace is tried first, so an id registered in both uses the
            // cysator type.
            for (String namespace : new String[] { "cysator", "dragonminez" }) {
                ResourceLocation key = ResourceLocation.m_214293_(namespace, fighterId);
                if (key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)) continue;
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
                // The first namespace that registers the id decides the result; if its entity is
                // not a LivingEntity, null is returned and the other namespace is not tried.
                return (type == null ? null : type.m_20615_(mc.f_91073_)) instanceof LivingEntity living
                        ? living : null;
            }
            return null;
        } catch (Exception cannotBuild) {
            // An entity that fails to build simply gets no preview.
            CysaTor.LOGGER.debug("[Arena v2] no preview for {}", fighterId, cannotBuild);
            return null;
        }
    }

    /** Turn body, head and their previous-tick values to the same yaw, with level pitch. */
    static void face(LivingEntity body, float yaw) {
        // Current and previous-tick values are set alike so rendering between ticks does not blend
        // toward an older angle.
        body.f_20883_ = yaw;
        body.f_20884_ = yaw;
        body.f_20885_ = yaw;
        body.f_20886_ = yaw;
        body.m_146922_(yaw);
        body.f_19859_ = yaw;
        body.m_146926_(0f);
        body.f_19860_ = 0f;
    }

    public boolean unavailable() { return failed; }

    /** Paint the body into the rectangle, swinging slowly around its rest yaw. */
    public void render(GuiGraphics g, int x0, int y0, int x1, int y1) {
        if (body == null) return;

        // A sine sweep of SWING degrees either side of the rest yaw, once every SWING_MILLIS.
        double phase = System.currentTimeMillis() % SWING_MILLIS / SWING_MILLIS;
        face(body, restYaw + (float) (Math.sin(phase * Math.PI * 2.0) * SWING));

        int scale = PreviewScalePolicy.scale(kind, body, x1 - x0, y1 - y0);
        int footY = PreviewScalePolicy.footY(kind, y0, y1);
        // Cap the scale so the body's shown height fits above the foot line.
        float standing = (footY - y0) * 0.97f;
        // With footY − y0 = 100, standing is 97; a shown height of 2.0 caps the scale at 48, so a
        // policy scale of 60 becomes 48, and it never goes below 4.
        scale = Math.max(4, Math.min(scale, (int) (standing / FighterModels.shownHeight(body))));
        UltraUi.scissor(g, x0, y0, x1, y1);
        // The finally undoes the scissor set just above, even if drawing the entity throws.
        try {
            InventoryScreen.m_280432_(g, (x0 + x1) / 2, footY, scale,
                    new Quaternionf().rotateZ((float) Math.PI), null, body);
        } finally {
            g.m_280618_();
        }
    }

    public void tick() {
        if (body != null) body.f_19797_++;
    }

    public void close() {
        if (body != null) {
            // Discards the entity; showing is also cleared, so the next show builds fresh even for
            // the same id.
            body.m_146870_();
            body = null;
        }
        showing = "";
    }
}
