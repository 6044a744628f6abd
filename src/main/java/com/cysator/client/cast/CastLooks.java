/*
 * Builds, once, a table of replacement looks for Cast fighters from a JSON file on the class path,
 * keyed by entity id path, and answers which look a live fighter should wear. `of` applies the
 * cheap checks first: the client toggle, the `cysator` namespace and the table. Only then does it
 * run a heavier check, cached per entity type in `USABLE`, that the model is baked in GeckoLib and
 * the texture exists as a resource. The reload listener clears only that cache and the fighter
 * heights. The table itself is never rebuilt after its first load.
 */
package com.cysator.client.cast;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.FighterModels;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.cache.GeckoLibCache;

/**
 * Remade looks for Cast fighters, read from {@code assets/cysator/cast_looks.json}: entity id to model, texture and scale.
 * Missing model and texture entries fall back to the mod's own cast paths; scales outside 0.05-20x are dropped.
 *
 * On any problem the table simply stays empty and every fighter keeps its old model.
 */
@OnlyIn(Dist.CLIENT)
public final class CastLooks {

    private CastLooks() {}

    public record Look(ResourceLocation model, ResourceLocation texture, float scale) {}

    /**
     * Null until the first call to `table()`. After that it holds the loaded map, which may be
     * empty, for the rest of the session.
     */
    private static Map<String, Look> table;
    /**
     * Caches, per entity id path, whether the look's model and texture were found. It holds
     * `false` results too, so a missing look is checked and logged once per type until the next
     * resource reload.
     */
    private static final Map<String, Boolean> USABLE = new HashMap<>();

    private static Map<String, Look> table() {
        Map<String, Look> t = table;
        if (t != null) return t;
        t = new HashMap<>();
        try (InputStream in = CastLooks.class.getClassLoader().getResourceAsStream("assets/cysator/cast_looks.json")) {
            // A missing file leaves `t` empty, and that empty map is cached like any other result.
            if (in != null) {
                // Expects a top-level object holding a `fighters` object. If `fighters` is absent,
                // the `entrySet` call below throws, and the catch turns that into an empty table.
                JsonObject fighters = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("fighters");
                for (Map.Entry<String, JsonElement> e : fighters.entrySet()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    String name = e.getKey();
                    // Without a `model` entry the path comes from the key. For example, key `ace`
                    // gives `cysator:geo/entity/cast/ace.geo.json`, and the texture below gives
                    // `cysator:textures/entity/cast/ace.png`.
                    ResourceLocation model = o.has("model")
                            ? ResourceLocation.m_135820_(o.get("model").getAsString())
                            : ResourceLocation.fromNamespaceAndPath("cysator", "geo/entity/cast/" + name + ".geo.json");
                    ResourceLocation tex = o.has("texture")
                            ? ResourceLocation.m_135820_(o.get("texture").getAsString())
                            : ResourceLocation.fromNamespaceAndPath("cysator", "textures/entity/cast/" + name + ".png");
                    float scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
                    // Both bounds are exclusive and out-of-range entries are dropped without a log
                    // line. A scale of 0.05 or 20 is rejected, while 0.06 or 19.9 is kept.
                    if (model != null && tex != null && scale > 0.05f && scale < 20f) {
                        t.put(name, new Look(model, tex, scale));
                    }
                }
            }
        } catch (Exception ex) {
            CysaTor.LOGGER.warn("[Cast] cast_looks.json could not be read; every fighter keeps its old model. {}", ex.toString());
            // Discards entries parsed before the failure, so the table is all-or-nothing.
            t.clear();
        }
        // Caches the result even when it is empty, so a failed file is not read or logged again.
        return table = t;
    }

    /** Does this entity id have a better look to wear? */
    public static boolean has(String entityId) {
        // Reports only table membership. It does not consult the toggle or check that the model
        // and texture exist, unlike `of`.
        return table().containsKey(entityId);
    }

    public static int size() {
        return table().size();
    }

    /** Every listed entity id, sorted. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>(table().keySet());
        Collections.sort(ids);
        return ids;
    }

    /** The look this fighter should wear, or null for its own model. Heavy checks run once per entity type, and nothing runs while the toggle is off. */
    public static Look of(DBSagasEntity fighter) {
        // With the toggle off this returns before touching the table or `USABLE`, so neither is
        // filled.
        if (fighter == null || !UltraClientConfig.noeaStyleCast()) return null;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(fighter.m_6095_());
        // Table keys are bare paths, so only entity types registered under `cysator` can match.
        if (id == null || !"cysator".equals(id.m_135827_())) return null;
        Look look = table().get(id.m_135815_());
        if (look == null) return null;
        // The lambda runs only for a path not yet cached. The result is cached whether true or
        // false, and a missing resource is logged only on that first check.
        boolean present = USABLE.computeIfAbsent(id.m_135815_(), k -> {
            boolean there = GeckoLibCache.getBakedModels().containsKey(look.model())
                    && Minecraft.m_91087_().m_91098_().m_213713_(look.texture()).isPresent();
            if (!there) {
                CysaTor.LOGGER.warn("[Cast] {} is listed as remade but {} or {} is not there; it keeps its old model.",
                        k, look.model(), look.texture());
            }
            return there;
        });
        return present ? look : null;
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}

        @SubscribeEvent
        public static void registerCastLooksReload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                // Dropping the cache makes the next `of` call re-test every look against the newly
                // loaded models and textures.
                USABLE.clear();
                // resources changed: recheck every look and drop the cached heights
                FighterModels.forgetHeights();
            });
        }
    }
}
