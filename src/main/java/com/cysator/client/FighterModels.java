/*
 * Gives each fighter id a cached living entity that can be drawn as a 3D preview in a GUI. An id
 * is looked up in each namespace in turn, and one entity is built lazily per id; ids that cannot
 * be built go into a negative cache until close. draw turns the dummy with face and sizes it with
 * fitting, which uses shownHeight. For Saga entities shownHeight measures the top of the GeckoLib
 * baked geometry once per model resource and keeps it in the static TOPS map, which is shared by
 * every instance and emptied only by forgetHeights.
 */
package com.cysator.client;

import com.cysator.client.cast.CastLooks;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Resolves fighter ids to cached {@link LivingEntity} dummies used to show a
 * fighter's model in a 3D preview.
 *
 * <p>{@link #typeOf} tries the {@code cysator:} namespace first, then
 * {@code dragonminez:}. Dummies are drawn through vanilla
 * {@code InventoryScreen.renderEntityInInventory} and freed by {@link #close()}.
 */
public final class FighterModels {

    /**
     * Order matters: when both namespaces register the same path, the first one listed wins.
     */
    private static final String[] NAMESPACES = {"cysator", "dragonminez"};

    /**
     * Holds only non-null living entities, one per fighter id, until close runs.
     */
    private final Map<String, LivingEntity> dummies = new HashMap<>();
    /**
     * Ids whose type was missing, whose construction threw, or whose entity was not living.
     * dummyOf returns null for these without retrying until close clears the set.
     */
    private final Set<String> failed = new HashSet<>();

    /** Resolve a fighter id to its registered {@link EntityType}, or {@code null}. */
    public static EntityType<?> typeOf(String fighter) {
        for (String ns : NAMESPACES) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(ns, fighter);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(key);
            }
        }
        return null;
    }

    /** The registered display name of a fighter, falling back to the raw id. */
    public static Component nameOf(String fighter) {
        EntityType<?> type = typeOf(fighter);
        return type == null ? Component.m_237113_(fighter) : type.m_20676_();
    }

    /** Cached dummy for a fighter, or {@code null} when it can't be built right now. */
    public LivingEntity dummyOf(String fighter) {
        // Runs before the world check, so a cached dummy is still returned while mc.f_91073_ is
        // null.
        if (dummies.containsKey(fighter)) return dummies.get(fighter);
        Minecraft mc = Minecraft.m_91087_();
        // A null mc.f_91073_ returns null without marking the id as failed, so a later call with a
        // world loaded can still build it.
        if (failed.contains(fighter) || mc.f_91073_ == null) return null;
        EntityType<?> type = typeOf(fighter);
        if (type != null) {
            try {
                // Any exception from construction is swallowed and recorded in failed, as is a
                // non-living result.
                Entity entity = type.m_20615_(mc.f_91073_);
                if (entity instanceof LivingEntity living) {
                    dummies.put(fighter, living);
                    return living;
                }
            } catch (Exception ignored) {
                // fall through to the failed cache
            }
        }
        failed.add(fighter);
        return null;
    }

    /**
     * Draw a fighter facing the viewer at the given world yaw. {@code scale} sets
     * how large a person measures; {@code depth} pulls the model toward the screen.
     */
    public void draw(GuiGraphics g, String fighter, int cx, int bottom, int scale, float yawDeg, int depth) {
        LivingEntity dummy = dummyOf(fighter);
        if (dummy == null) return;
        face(dummy, yawDeg);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0, 0, depth);
        // The size comes from fitting, so tall fighters shrink to fit the space a Human would
        // take. The renderer is given a half turn about Z and an identity quaternion.
        InventoryScreen.m_280432_(g, cx, bottom, fitting(dummy, scale),
                new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), dummy);
        g.m_280168_().m_85849_();
    }

    /** Draw a fighter centred in and clipped to a rectangular viewport. */
    public void drawInside(GuiGraphics g, String fighter, int vpX0, int vpY0, int vpX1, int vpY1,
            int bottom, int maxScale, float yawDeg, int depth) {
        UltraUi.scissor(g, vpX0, vpY0, vpX1, vpY1);
        // Centre x is the integer midpoint of the viewport, e.g. 10 and 21 give 15; maxScale
        // becomes draw's scale.
        draw(g, fighter, (vpX0 + vpX1) / 2, bottom, maxScale, yawDeg, depth);
        // Runs even when draw returned early because there was no dummy.
        g.m_280618_();
    }

    /**
     * The {@code renderEntityInInventory} scale for {@code dummy}. {@code maxScale} is
     * what a Human would be drawn at; taller fighters come back proportionally smaller,
     * never below 4.
     */
    public static int fitting(LivingEntity dummy, int maxScale) {
        // Example: maxScale 30 and a shown height of 3.6 give round(30 × 1.8 / 3.6) = 15. A height
        // of 1.2 is raised to 1.8, so short fighters stay at 30 and are never enlarged. maxScale 5
        // with height 9 gives 1, which is lifted to 4.
        float h = shownHeight(dummy);
        int would = Math.round(maxScale * (HUMAN / Math.max(HUMAN, h)));
        return Math.max(4, would);
    }

    /**
     * The rendered height of a dummy in blocks, never less than its hitbox height
     * (at least half a block).
     *
     * <p>For a Saga with a GeckoLib renderer the value is the model's top, read from
     * the baked vertices (see {@link #topOf}), times the entity scale and any cast
     * look scale.
     */
    public static float shownHeight(LivingEntity dummy) {
        // The floor of 0.5 keeps fitting's divisor sensible for tiny hitboxes, and every failure
        // path returns this value.
        float hitbox = Math.max(0.5f, dummy.m_20206_());
        if (!(dummy instanceof DBSagasEntity saga)) return hitbox;
        try {
            var renderer = Minecraft.m_91087_().m_91290_().m_114382_(dummy);
            if (!(renderer instanceof GeoEntityRenderer<?> geo)) return hitbox;
            GeoModel<DBSagasEntity> model = ((GeoEntityRenderer<DBSagasEntity>) geo).getGeoModel();
            // Memoized per model resource. A model that has not been baked measures 0, and that 0
            // stays cached until forgetHeights, so such a Saga keeps falling back to its hitbox.
            Float top = TOPS.computeIfAbsent(model.getModelResource(saga), FighterModels::topOf);
            float scale = saga.m_6134_();
            CastLooks.Look look = CastLooks.of(saga);
            if (look != null) scale *= look.scale();
            // Example: a top of 2.5 at scale 1.2 gives 3.0, which beats a 1.8 hitbox. A zero top
            // means the geometry was not measured.
            return top > 0 ? Math.max(hitbox, top * scale) : hitbox;
        } catch (RuntimeException ignored) {
            return hitbox;
        }
    }

    /** The modelled top of a Saga's geometry, in blocks, from its baked vertices. */
    private static Float topOf(net.minecraft.resources.ResourceLocation model) {
        var baked = GeckoLibCache.getBakedModels().get(model);
        float top = 0f;
        if (baked != null) {
            // Breadth-first walk: poll takes from the head and children join the tail, so every
            // bone in the hierarchy is visited once.
            ArrayDeque<GeoBone> open = new ArrayDeque<>(baked.topLevelBones());
            while (!open.isEmpty()) {
                GeoBone bone = open.poll();
                open.addAll(bone.getChildBones());
                for (GeoCube cube : bone.getCubes()) {
                    for (software.bernie.geckolib.cache.object.GeoQuad quad : cube.quads()) {
                        if (quad == null) continue;
                        for (software.bernie.geckolib.cache.object.GeoVertex v : quad.vertices()) {
                            // Keeps the highest vertex y. Because it starts at 0, geometry lying
                            // wholly below the origin yields 0, which shownHeight treats as
                            // unmeasured.
                            top = Math.max(top, v.position().y());
                        }
                    }
                }
            }
        }
        return top;
    }

    /**
     * Static and shared by every instance, keyed by model resource; entries persist until
     * forgetHeights.
     */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, Float> TOPS =
            new java.util.HashMap<>();

    /** Forget measured model heights. */
    public static void forgetHeights() {
        TOPS.clear();
    }

    /**
     * Reference height in blocks that fitting treats as full size.
     */
    private static final float HUMAN = 1.8f;

    /** Point a dummy's body, head and render-interpolants at a world yaw. */
    public static void face(LivingEntity dummy, float yawDeg) {
        // Each angle goes into paired fields with the same value, and pitch is forced to 0, so the
        // model shows one steady facing.
        dummy.f_20883_ = yawDeg;
        dummy.f_20884_ = yawDeg;
        dummy.m_146922_(yawDeg);
        dummy.f_19859_ = yawDeg;
        dummy.m_146926_(0f);
        dummy.f_19860_ = 0f;
        dummy.f_20885_ = yawDeg;
        dummy.f_20886_ = yawDeg;
    }

    /** Remove and forget every dummy. */
    public void close() {
        for (LivingEntity dummy : dummies.values()) {
            // m_146870_ is called on each cached dummy before the map is emptied.
            if (dummy != null) dummy.m_146870_();
        }
        dummies.clear();
        // Clearing failed lets ids that could not be built before be tried again.
        failed.clear();
    }
}
