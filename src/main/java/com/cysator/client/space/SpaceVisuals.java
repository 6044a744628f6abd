/*
 * Draws Noea's space bodies with this mod's own shaders when the upgrade setting is on and no
 * shader pack is in use, through the sphere, ring, point, black hole and destruction calls that
 * CelestialVisual routes here. A world frame runs from AFTER_SKY, where beginWorld empties the
 * queues and raises worldPass, to AFTER_PARTICLES, where drawCards runs the queued solid plates
 * and then the blended cards; outside that span every card is drawn at once. For each sphere the
 * caller brackets body and rings between beginBody and endBody, which share the static current
 * Body, while lookOf builds the per-kind uniform setter and place sets the uniforms every kind
 * shares. A destruction raises destroying and sets breaking around a second render through Noea,
 * so that body and rings record a Living snapshot of where the body was drawn. Static caches of
 * star light, world looks, light directions and played sounds are each cleared whole once they
 * pass a fixed size.
 */
package com.cysator.client.space;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.CelestialDestructionPacket;
import com.butterjaffa.noeabosses.CelestialDestructionStyle;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.NoeaClientConfig;
import com.butterjaffa.noeabosses.client.CelestialVisual;
import com.butterjaffa.noeabosses.client.DeadSpaceVisibility;
import com.butterjaffa.noeabosses.client.DeepSpaceFarLandmarks;
import com.butterjaffa.noeabosses.client.DeepSpaceSphereRenderer;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.BlackHoleRiftClient;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.space.end.EndScenes;
import com.cysator.client.ui.UltraUi;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shader-drawn planets, stars, rings, black holes and destructions for Noea's
 * space bodies, replacing Noea's own drawing when the upgrade is on.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SpaceVisuals {

    /** Black hole event horizon as a fraction of its visual radius. */
    private static final float HORIZON = 0.11F;
    /** How far a black hole's card reaches, in horizon radii. */
    private static final float REACH = 15.6F;

    /** Transparent world-pass cards, drawn after the solid ones. */
    private static final List<Runnable> LATER = new ArrayList<>();
    /** Body plates queued during the world pass, drawn first. */
    private static final List<Runnable> SOLID = new ArrayList<>();
    /**
     * The body between beginBody and endBody, read by body, rings and ownLight; null outside that
     * bracket, where those calls return false.
     */
    private static Body current;
    /** True between AFTER_SKY and AFTER_PARTICLES: cards are queued instead of drawn at once. */
    private static boolean worldPass;
    /**
     * Per-sphere state built by beginBody. taken means the plate was drawn here or an end scene
     * hid the body, and it decides whether shells and rings are handled; inside means the camera
     * sat within the plate's cover; hidden means an end scene owns the body. sunlight starts as
     * the shared WHITE array and is only replaced here, not written into.
     */
    private static final class Body {
        long id, seed;
        int kind, palette;
        float age;
        Vector3f light = new Vector3f();
        boolean taken, inside, hidden;
        float seconds;
        float[] sunlight = WHITE;
    }

    /**
     * Shared by every body and returned from starlight, so nothing may write into it: a write
     * would tint every later body that has no star.
     */
    private static final float[] WHITE = {1f, 1f, 1f};

    /** How much of the source star's tint reaches a body's surface. */
    private static final float STAR_TINT = 0.5f;

    /**
     * Per-id tint cache behind sunlightOf; the arrays it holds are also held by Body.sunlight, so
     * they are not changed in place.
     */
    private static final Map<Long, float[]> SUNLIGHT = new HashMap<>();
    /**
     * Clock reading at the last time SUNLIGHT was emptied.
     */
    private static long sunlightAt;
    private static Field noeaBodies;
    private static Field noeaLandmarks;
    /**
     * Raised before the lookup is tried, so a failed lookup is never retried and both fields stay
     * null.
     */
    private static boolean noeaLooked;

    /**
     * Reads a static list field with field.get(null); a null field, a value that is not a List, or
     * any reflective or runtime failure all give an empty list, so the star searches simply find
     * nothing. Elements are cast unchecked.
     */
    @SuppressWarnings("unchecked")
    private static List<DeepSpaceLandmarksPacket.Entry> noeaList(Field field) {
        if (field == null) return List.of();
        try {
            Object list = field.get(null);
            return list instanceof List ? (List<DeepSpaceLandmarksPacket.Entry>) list : List.of();
        } catch (ReflectiveOperationException | RuntimeException unread) {
            return List.of();
        }
    }

    /** The light a body's nearest star throws on it, cached for about two seconds. */
    static float[] sunlightOf(long id) {
        long now = Util.m_137550_();
        // The whole cache is dropped, not single entries, once more than 2000 has passed on the
        // clock since the last drop or it holds over 512 ids; lookups after that rebuild from
        // Noea's current lists.
        if (now - sunlightAt > 2_000L || SUNLIGHT.size() > 512) {
            SUNLIGHT.clear();
            sunlightAt = now;
        }
        // computeIfAbsent keeps the result even when it is WHITE, so a body with no known star
        // stays white until the next drop.
        return SUNLIGHT.computeIfAbsent(id, SpaceVisuals::starlight);
    }

    private static float[] starlight(long id) {
        // The lookup runs on the first call only, whichever of starlight or lampOf makes it.
        if (!noeaLooked) {
            noeaLooked = true;
            try {
                noeaBodies = DeepSpaceFarLandmarks.class.getDeclaredField("frameBodies");
                noeaBodies.setAccessible(true);
                noeaLandmarks = DeepSpaceFarLandmarks.class.getDeclaredField("entries");
                noeaLandmarks.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Without Noea's lists the searches below find nothing and worlds are lit white.
                CysaTor.LOGGER.warn("[Space] Noea's list of the bodies it draws could not be read ({}): worlds are lit white.",
                        e.toString());
            }
        }
        // Both lists are read afresh on every call, so they show Noea's state at that moment
        // rather than at lookup time.
        List<DeepSpaceLandmarksPacket.Entry> frame = noeaList(noeaBodies);
        List<DeepSpaceLandmarksPacket.Entry> protocol = noeaList(noeaLandmarks);

        Vec3 from = null;
        // The canonical solar system is tried first; only a body missing from it is searched for
        // in Noea's lists, by type 0 and a matching id.
        var solar = CanonicalSolarSystem.body(id);
        if (solar != null) from = new Vec3(solar.x(), solar.y(), solar.z());
        if (from == null) {
            // The bodies drawn this frame first, and failing that the whole list.
            for (int pass = 0; pass < 2 && from == null; pass++) {
                for (var entry : pass == 0 ? frame : protocol) {
                    if (entry.type() == 0 && entry.id() == id) {
                        from = new Vec3(entry.x(), entry.y(), entry.z());
                        break;
                    }
                }
            }
        }
        // A body whose position is found nowhere is lit white.
        if (from == null) return WHITE;

        // The nearest star, from Noea's list and the canonical system alike, gives the colour.
        int palette = -1;
        double best = Double.MAX_VALUE;
        // Only type 0 entries of bodyKind 4 count as stars, and a candidate whose m_82531_ result
        // from the body is 1 or less is passed over. Canonical stars are checked second and
        // replace the pick only when strictly lower, so a tie keeps Noea's entry.
        for (var entry : protocol) {
            if (entry.type() != 0 || entry.bodyKind() != 4) continue;
            double d = from.m_82531_(entry.x(), entry.y(), entry.z());
            if (d > 1 && d < best) { best = d; palette = entry.palette(); }
        }
        for (var star : CanonicalSolarSystem.bodies()) {
            if (star.kind() != 4) continue;
            double d = from.m_82531_(star.x(), star.y(), star.z());
            if (d > 1 && d < best) { best = d; palette = star.palette(); }
        }
        // palette stays -1 when no star passed the tests.
        if (palette < 0) return WHITE;

        // The star's packed colour is handed on with STAR_TINT, 0.5, as the share of it that
        // reaches the surface.
        return BodyLook.sunlight(CelestialVisual.starColor(palette), STAR_TINT);
    }

    /**
     * World looks from BodyLook.world keyed by body id, kept until the map passes 512 entries and
     * is cleared whole.
     */
    private static final Map<Long, BodyLook.World> WORLDS = new HashMap<>();

    /**
     * The id last given to farBody; point feeds it to its Seed uniform, so it must be set before
     * point is called.
     */
    private static long farBody;

    // Iris is optional, so its API is reached by reflection.
    private static Method shaderPackInUse;
    /**
     * The instance returned by getInstance, the receiver for shaderPackInUse.
     */
    private static Object irisApi;
    /**
     * Raised before the first lookup so the class search runs once per session.
     */
    private static boolean irisLooked;
    /**
     * Outer ring edge in body radii, shared by the globe shader's Ring uniform, the world ring
     * card and the sky ring cards.
     */
    private static final float RING_OUTER = 1.9F;
    /**
     * Destruction progress, 0 to 1, fed to the Break uniform of every plate drawn while it is set;
     * formerDestruction sets it before its render and puts it back to 0 afterwards.
     */
    private static float breaking;
    /**
     * True only while a destruction renders a body again through Noea, and always reset in a
     * finally. While true, beginBody records no light, no seen-alive mark and no flare, and body
     * skips the end-scene check and records a Living.
     */
    private static boolean destroying;

    private SpaceVisuals() {}

    private static boolean shaderPack() {
        if (!irisLooked) {
            // With neither package present shaderPackInUse stays null and a shader pack always
            // counts as absent.
            irisLooked = true;
            // The current and the older package name.
            for (String root : new String[] {"net.irisshaders.iris", "net.coderbot.iris"}) {
                try {
                    Class<?> api = Class.forName(root + ".api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance").invoke(null);
                    shaderPackInUse = api.getMethod("isShaderPackInUse");
                    break;
                } catch (ClassNotFoundException absent) {
                    // try the other package
                } catch (ReflectiveOperationException broken) {
                    // A class that exists but cannot be used is logged, and the loop goes on to
                    // try the other package name.
                    CysaTor.LOGGER.warn("[Space] The shader loader could not be asked whether a shader pack is in use: {}",
                            broken.toString());
                }
            }
        }
        // The API is asked on every call, so turning a shader pack on or off takes effect on the
        // next body; a failing call or a non-Boolean answer counts as no pack.
        if (shaderPackInUse == null) return false;
        try {
            return Boolean.TRUE.equals(shaderPackInUse.invoke(irisApi));
        } catch (ReflectiveOperationException broken) {
            return false;
        }
    }

    /** Whether a shader pack is in use. */
    public static boolean shaderPackActive() { return shaderPack(); }

    /**
     * The gate for every shader path: a loaded shader, the upgrade setting on and no shader pack.
     * It asks Iris each time, once per body and per card.
     */
    private static boolean on(ShaderInstance shader) {
        return shader != null && UltraClientConfig.upgradeSpaceVisuals() && !shaderPack();
    }

    // ── the world pass ───────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beginWorld(RenderLevelStageEvent event) {
        // HIGHEST priority empties the queues and raises worldPass before lower-priority AFTER_SKY
        // listeners run; emptying also drops anything left over if a frame never reached
        // AFTER_PARTICLES.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            LATER.clear();
            SOLID.clear();
            worldPass = true;
            // SpaceMaps.frame is called once per world frame, at this point.
            SpaceMaps.frame();
        }
    }

    /** Animation clock in seconds: game time when a level is loaded, the cinema clock otherwise. */
    private static float clock() {
        // Without a level, as in menus, the cinema clock is used instead of game time.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return CinemaShaders.time();
        long gameTime = mc.f_91073_.m_46467_();
        // Game time wraps every 1,728,000 ticks, that is 86,400 seconds at 20 ticks a second,
        // which keeps the float precise; the animation jumps back to zero at each wrap. Example:
        // tick 1,728,100 with m_91296_ at 0.5 gives (100 + 0.5) / 20 = 5.025 seconds.
        long t = Math.floorMod(gameTime, 1_728_000L);
        return (float) ((t + (double) mc.m_91296_()) / 20.0);
    }

    /** Screen size in pixels of a radius at the given view-space centre. */
    private static float pixels(Vector3f centre, float radius) {
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        float half = Minecraft.m_91087_().m_91268_().m_85442_() * 0.5f;
        // A non-zero m33 marks an orthographic projection, where size does not shrink with
        // distance; under perspective m33 is zero and the radius is divided by the distance,
        // floored at 0.001. Example: m11 of 2 and a half of 540, with radius 1 at distance 100,
        // gives 1 / 100 * 2 * 540 = 10.8 pixels.
        if (projection.m33() != 0f) {
            return radius * Math.abs(projection.m11()) * half;
        }
        return radius / Math.max(centre.length(), 0.001f) * Math.abs(projection.m11()) * half;
    }

    private static float noeaStarGlow() {
        // Noea's STAR_GLOW value, or 1 while its config is not loaded or cannot be read.
        try {
            return NoeaClientConfig.SPEC.isLoaded() ? ((Double) NoeaClientConfig.STAR_GLOW.get()).floatValue() : 1f;
        } catch (RuntimeException unread) {
            return 1f;
        }
    }

    private static float noeaCoronaSize() {
        // Noea's corona size, 2.8 when unavailable; reachOf divides by 2.8, so the default gives
        // its base corona of 3.6 radii.
        try {
            return NoeaClientConfig.SPEC.isLoaded() ? ((Double) NoeaClientConfig.STAR_CORONA_SIZE.get()).floatValue()
                    : 2.8f;
        } catch (RuntimeException unread) {
            return 2.8f;
        }
    }

    /** End of the world pass: draws the queued cards, solid ones first. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void drawCards(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage ends the world pass; LOW priority lets other listeners of
        // that stage run first.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // worldPass is lowered before any card runs, so a card that draws or queues another card
        // makes it run at once rather than landing in lists about to be emptied.
        worldPass = false;
        if (LATER.isEmpty() && SOLID.isEmpty()) return;
        // Copied into one list with the solid plates first, so halos, rings, blasts and black
        // holes blend over them; the queues are emptied before the cards run.
        List<Runnable> cards = new ArrayList<>(SOLID);
        cards.addAll(LATER);
        LATER.clear();
        SOLID.clear();
        for (Runnable card : cards) card.run();
    }

    /** Queued with the solid cards during the world pass, drawn at once everywhere else. */
    private static void drawSolid(Runnable card) {
        // Plates go to SOLID during the world pass and run before every LATER card.
        if (worldPass) SOLID.add(card);
        else card.run();
    }

    private static void draw(Runnable card) {
        // Blended cards go to LATER during the world pass and run after every solid plate.
        if (worldPass) LATER.add(card);
        else card.run();
    }

    // ── the black hole disc ──────────────────────────────────────────────

    /** The seeded, stable tilt of the accretion disc. */
    public static Vector3f discAxis(long seed) {
        // inc is 12 to 35 degrees from the seed bits above the twelfth, node 0 to 359 degrees from
        // the seed itself; the axis leans inc from +Y towards -X and is then turned node about Y.
        // Example: seed 0 gives inc 12 and node 0, an axis of about (-0.208, 0.978, 0).
        // blackHole's menu card uses the same inc.
        float inc = (float) Math.toRadians(12 + Math.floorMod(seed >>> 12, 24));
        float node = (float) Math.toRadians(Math.floorMod(seed, 360));
        return new Vector3f((float) -Math.sin(inc), (float) Math.cos(inc), 0).rotateY(node);
    }

    /** The time the disc shader is fed, offset by the seed. */
    public static float discTime(float age, long seed) {
        // Age runs at a twentieth of its rate plus a seeded start of 0 to 999, so holes with
        // different seeds are out of step.
        return age * 0.05f + Math.floorMod(seed >>> 20, 1000);
    }

    /** The event horizon for a visual radius. */
    public static float horizon(float visualRadius) { return visualRadius * HORIZON; }

    /**
     * A camera-facing card covering a sphere of {@code reach} x radius around the
     * view-space centre, or null when the camera is inside or the body is behind it.
     */
    private static float[] coverCard(Vector3f centre, float radius, float reach) {
        float distance = centre.length();
        // A camera within 4% of the radius, or a radius of zero or less, gets no card.
        if (distance < radius * 1.04f || radius <= 0) return null;
        // stub scales the centre back along the view ray to the sphere's near surface, where the
        // card is placed.
        float stub = (distance - radius) / distance;
        // View space looks down -Z, so a body beside or behind the camera gives 0.01 or less and
        // no card.
        float planeDistance = -centre.z * stub;
        if (planeDistance <= 0.01f) return null;
        // Angle of the centre off the camera axis, and the angular size of the reach.
        double offAxis = Math.acos(Math.max(-1, Math.min(1, -centre.z / distance)));
        // A reach sphere that would hold the camera gets an angular size of a right angle, which
        // always takes the full-view branch below.
        double edge = radius * reach >= distance ? Math.PI / 2 : Math.asin(radius * reach / distance);
        // Too far off axis for the tangent to hold: cover the whole view instead.
        if (offAxis + edge > Math.toRadians(80)) {
            // A card on the view axis, six plane distances in half-size, which covers the whole
            // view at that depth.
            return new float[] {0, 0, -planeDistance, planeDistance * 6};
        }
        // Half-size on the card plane: the tangent at the reach's far edge less the tangent at the
        // centre, widened 4%, with a floor of 5% of the radius. Example: centre (0, 0, -100),
        // radius 10, reach 1 gives distance 100, stub 0.9, plane at 90, offAxis 0 and edge
        // asin(0.1) of about 0.1002, whose tangent is about 0.1005, so the card is {0, 0, -90,
        // about 9.41}.
        float radiusAt = planeDistance
                * (float) (Math.tan(offAxis + edge) - Math.tan(offAxis))
                * 1.04f;
        return new float[] {centre.x * stub, centre.y * stub, -planeDistance,
                Math.max(radiusAt, radius * 0.05f)};
    }

    /** World-scale of a local frame: the X axis's length. */
    private static float scaleOf(Matrix4f pose) {
        // Only the X axis is measured, so a scale that differs on the other axes is not seen.
        return pose.transformDirection(new Vector3f(1, 0, 0)).length();
    }

    private static float colour(int packed, int shift) {
        // One channel byte as 0 to 1; example: 0xFF8000 at shift 8 gives 0x80 / 255, about 0.502.
        return ((packed >> shift) & 0xFF) / 255f;
    }

    // ── the body pass: CelestialVisual routes its spheres here ─────────────

    public static void beginBody(PoseStack poseStack, long id, long seed, int kind, int palette, float age, Vec3 sunDirection) {
        if (sunDirection != null && !destroying) {
            // The map is cleared whole once it passes 256 ids.
            if (LAST_LIGHT.size() > 256) LAST_LIGHT.clear();
            LAST_LIGHT.put(id, sunDirection);
        }
        // A body seen during a destruction render is not marked as seen alive.
        if (!destroying) EndScenes.seenAlive(id);
        Body body = new Body();
        body.id = id;
        body.seed = seed;
        body.kind = kind;
        body.palette = palette;
        body.age = age;
        // The clock is read now, so queued cards animate with the time of this call.
        body.seconds = clock();
        // The surface is tinted by its own nearest star. See sunlightOf.
        if (kind != 4 && worldPass) {
            body.sunlight = sunlightOf(id);
            // A flare brightens the light falling on the body.
            if (flare > 0.01f && !destroying) {
                // Example: a flare of 0.5 gives a boost of 2.1, so a white channel of 1 becomes 1
                // * 2.1 + 0.25 = 2.35; a new array is built so the cached one is left as it was.
                float boost = 1f + flare * 2.2f;
                body.sunlight = new float[]{
                        body.sunlight[0] * boost + 0.5f * flare,
                        body.sunlight[1] * boost + 0.5f * flare,
                        body.sunlight[2] * boost + 0.5f * flare};
            }
        }
        // The sun direction is carried into view space by the pose; a missing or zero direction
        // leaves body.light at zero.
        if (sunDirection != null && sunDirection.m_82556_() > 1e-8) {
            poseStack.m_85850_().m_252922_().transformDirection(
                    body.light.set((float) sunDirection.f_82479_, (float) sunDirection.f_82480_, (float) sunDirection.f_82481_));
            if (body.light.lengthSquared() > 1e-10f) body.light.normalize();
        }
        current = body;
    }

    /**
     * Must follow every beginBody; a leftover body would make later body, rings and ownLight calls
     * act on stale state.
     */
    public static void endBody() { current = null; }

    /** A repeatable number off the body seed. */
    private static float seedNumber(long seed) {
        // Residues of 9973 divided by 97 give 0 to about 102.8; example: seed 10,000 gives 27 /
        // 97, about 0.278.
        return (float) (Math.floorMod(seed, 9973L)) / 97f;
    }

    private static ShaderInstance shaderOf(int kind) {
        // Kind 4 uses the star shader, kind 2 the gas shader and every other kind the globe
        // shader.
        return kind == 4 ? CinemaShaders.star : kind == 2 ? CinemaShaders.gas : CinemaShaders.globe;
    }

    /** True iff this body kind will draw on the shader path. */
    public static boolean draws(int kind) { return on(shaderOf(kind)); }

    /** Sets an rgb uniform; 0 sets it to black. */
    private static void rgbOrNone(ShaderInstance shader, String name, int packed) {
        // Packed 0 is sent as black directly rather than through CinemaShaders.rgb.
        if (packed == 0) shader.m_173356_(name).m_5889_(0f, 0f, 0f);
        else CinemaShaders.rgb(shader, name, packed);
    }

    /** Linear interpolation between two packed rgbs. */
    private static int blend(int from, int to, float t) {
        // Each channel moves t of the way from one colour to the other and is rounded; alpha bits
        // are dropped. Example: 0x000000 to 0xFF0000 at t 0.5 gives red round(127.5) = 128, so
        // 0x800000.
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The per-kind uniform setup for one body. Returns null for a gas body whose band
     * texture is not available, so the caller skips the body for that frame.
     */
    private static Runnable lookOf(ShaderInstance shader, long id, long seed, int kind, int palette, Vector3f ring, float[] sunlight) {
        // Everything seeded is worked out here, once per call; the returned runnable only sets
        // uniforms, so it can be queued and run later on a shader that other bodies share, which
        // is why each card runs its look again before place.
        if (kind == 4) {
            BodyLook.Star star = BodyLook.star(seed, palette);
            int starColor = CelestialVisual.starColor(palette);
            // The glow setting is read now, so queued cards use its value at queue time.
            float glow = noeaStarGlow();
            return () -> {
                shader.m_173350_("Sampler0", SpaceNoise.texture());
                CinemaShaders.rgb(shader, "Tint", starColor);
                shader.m_173356_("Temp").m_5985_(star.temp);
                shader.m_173356_("Flow").m_5985_(star.flow);
                shader.m_173356_("Contrast").m_5985_(star.contrast);
                shader.m_173356_("Spots").m_5985_(star.spots);
                shader.m_173356_("Corona").m_5985_(star.corona);
                shader.m_173356_("Fuzz").m_5985_(star.fuzz);
                shader.m_173356_("Glow").m_5985_(glow);
                shader.m_173356_("Seed").m_5889_(star.seed[0], star.seed[1], star.seed[2]);
            };
        }

        // Air colour from id and palette, used by gas bodies and by the worlds that do not take
        // their own below.
        int air = CelestialVisual.air(id, palette);

        if (kind == 2) {
            BodyLook.Gas gas = BodyLook.gas(seed, palette);
            var strip = SpaceMaps.strip(gas.palette, gas.variant);
            // A missing strip drops the body for this frame, and body and skyBody then return
            // false.
            if (strip == null) return null;
            return () -> {
                shader.m_173350_("Sampler0", strip);
                shader.m_173350_("Sampler1", SpaceNoise.texture());
                shader.m_173356_("Sunlight").m_5889_(sunlight[0], sunlight[1], sunlight[2]);
                CinemaShaders.rgb(shader, "Air", air);
                CinemaShaders.rgb(shader, "Accent", gas.accent);
                shader.m_173356_("Storms").m_5985_(gas.storms);
                shader.m_173356_("Seed").m_5889_(gas.seed[0], gas.seed[1], gas.seed[2]);
            };
        }

        if (WORLDS.size() > 512) WORLDS.clear();
        // The lambda captures id, seed, kind and palette rather than using its key, which holds
        // the same id.
        BodyLook.World world = WORLDS.computeIfAbsent(id,
                (java.util.function.Function<Long, BodyLook.World>) key -> BodyLook.world(id, seed, kind, palette));
        // A world with a picture draws from Noea's planet texture.
        SpaceMaps.World maps = SpaceMaps.world(id, seed, world.moon, palette, world.picture,
                world.picture >= 0 ? DeepSpaceSphereRenderer.Planet.textureFor(id, kind) : null);
        // Maps not built yet leave mapped at 0 and point the samplers at the noise texture.
        float mapped = maps == null ? 0f : maps.ready();
        // Land colour fades towards the map's as the map becomes ready.
        int mappedLand = maps == null ? world.land : blend(world.land, maps.landColour, mapped);
        // A world with no picture that is not a moon takes its air from its own airPalette; the
        // others keep the palette air.
        int worldAir = world.picture < 0 && !world.moon ? CelestialVisual.air(id, world.airPalette) : air;
        float[] seedVector = world.seed;
        float ringSeed = seedNumber(seed);
        return () -> {
            DynamicTexture noise = SpaceNoise.texture();
            shader.m_173350_("Sampler0", maps == null ? noise : maps.data);
            shader.m_173350_("Sampler1", maps == null ? noise : maps.colour);
            shader.m_173350_("Sampler2", noise);
            shader.m_173356_("Sunlight").m_5889_(sunlight[0], sunlight[1], sunlight[2]);

            // An air value of 0 or less sends black, which gives no atmosphere colour.
            rgbOrNone(shader, "Air", world.air > 0 ? worldAir : 0);
            rgbOrNone(shader, "Water", world.water);
            CinemaShaders.rgb(shader, "Land", mappedLand);
            shader.m_173356_("CloudTint").m_5889_(0.96f, 0.97f, 1.0f);

            shader.m_173356_("Surface").m_5805_(world.seaLevel, world.iceCaps, world.snow, world.variety);
            shader.m_173356_("Weather").m_5805_(world.clouds, world.air, world.lava, world.dunes);
            shader.m_173356_("Extra").m_5805_(world.craters, world.lights, mapped, world.painted ? 1f : 0f);

            // With no ring the uniform holds a +Y normal and an outer edge of 0.
            if (ring == null) shader.m_173356_("Ring").m_5805_(0, 1, 0, 0);
            else shader.m_173356_("Ring").m_5805_(ring.x, ring.y, ring.z, RING_OUTER);
            shader.m_173356_("RingSeed").m_5985_(ringSeed);
            shader.m_173356_("Theme").m_5985_(world.theme);
            shader.m_173356_("Seed").m_5889_(seedVector[0], seedVector[1], seedVector[2]);
        };
    }

    /** Uniforms every body kind shares. */
    private static void place(
            ShaderInstance shader, Vector3f centre, float radius,
            Vector3f x, Vector3f y, Vector3f z, Vector3f sunDir,
            float pass, float reach, float seconds, float dying, float opacity
    ) {
        // Flat and Sky are set to 0 on every call so a sky card's setting never carries over to a
        // world plate; skyBody sets them after place. Pass is 0 for plates, 1 for halos and 2 for
        // sky cards.
        shader.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
        shader.m_173356_("Radius").m_5985_(radius);
        shader.m_173356_("AxisX").m_5889_(x.x, x.y, x.z);
        shader.m_173356_("AxisY").m_5889_(y.x, y.y, y.z);
        shader.m_173356_("AxisZ").m_5889_(z.x, z.y, z.z);
        shader.m_173356_("SunDir").m_5889_(sunDir.x, sunDir.y, sunDir.z);
        shader.m_173356_("Pass").m_5985_(pass);
        shader.m_173356_("Flat").m_5985_(0);
        shader.m_173356_("Sky").m_5985_(0);
        shader.m_173356_("Reach").m_5985_(reach);
        shader.m_173356_("Time").m_5985_(seconds);
        shader.m_173356_("Break").m_5985_(dying);
        shader.m_173356_("Fade").m_5985_(opacity);
    }

    /** How far past the surface a body's glow reaches, in radii. */
    private static float reachOf(int kind, int palette, long id, float pixels) {
        // Example with the corona size at 2.8: a star 100 pixels in radius gets nearness 1 and a
        // reach of 3.6; at 1 pixel nearness is 5 and the reach 1 + 2.6 * 5 = 14; at half a pixel
        // or less nearness stays at 10, a reach of 27.
        if (kind == 4) {
            // Noea's star glow setting of 0 turns the corona off.
            float glow = noeaStarGlow();
            if (glow <= 0f) return 0f;
            // Small stars on screen get a wider corona, capped at 60 radii.
            float nearness = Math.max(1f, 5f / Math.max(pixels, 0.5f));
            return Math.min(60f, 1f + (3.6f * noeaCoronaSize() / 2.8f - 1f) * nearness);
        }
        // Kind 1 has no glow and so no halo card; every other non-star kind reaches 1.25.
        return kind == 1 ? 0f : 1.25f;
    }

    /**
     * Draws the current body's sphere with its kind's shader: a solid plate and,
     * where the glow reaches past the surface, an additive halo card.
     */
    public static boolean body(PoseStack poseStack, float radius, int tint) {
        Body body = current;
        if (body == null) return false;
        ShaderInstance shader = shaderOf(body.kind);
        // False tells the caller that nothing was drawn on this path.
        if (!on(shader)) return false;

        // A body an end scene has taken is not drawn.
        if (!destroying && !body.hidden && EndScenes.hides(body.id)) {
            body.taken = true;
            body.hidden = true;
        }
        // A hidden body reports true, so its caller draws nothing for it.
        if (body.hidden) return true;
        // Larger shells around the body are not drawn separately.
        if (radius > 1.005f) return body.taken;

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Vector3f centre = pose.transformPosition(new Vector3f());
        float scale = scaleOf(pose);
        float footprint = scale * radius;

        float[] fixed = coverCard(centre, footprint, 1f);
        // With the camera inside, the body is left to its caller, while ownLight still reports
        // true for it.
        if (fixed == null) {
            body.inside = true;
            return false;
        }

        // The ring plane's normal is the model frame's +Y carried through the body's tilt.
        Vector3f ring = null;
        if (body.kind == 3) {
            // phase grows 0.08 degrees per age unit from a seeded start; the frame is turned by
            // minus phase, then by the seed's 0 to 359 degrees, then tilted 22 to 39 degrees about
            // Z.
            float phase = body.age * 0.08f + Math.floorMod(body.seed, 360);
            Matrix4f plane = new Matrix4f(pose)
                    .rotateY((float) Math.toRadians(-phase))
                    .rotateY((float) Math.toRadians((float) Math.floorMod(body.seed, 360)))
                    .rotateZ((float) Math.toRadians((float) (22 + Math.floorMod(body.seed >>> 8, 18))));
            ring = plane.transformDirection(new Vector3f(0, 1, 0)).normalize();
        }

        final Vector3f fring = ring;
        Runnable look = lookOf(shader, body.id, body.seed, body.kind, body.palette, fring, body.sunlight);
        // A gas body with no strip returns before taken is set, so its rings are not drawn here
        // either.
        if (look == null) return false;
        Vector3f axisX = pose.transformDirection(new Vector3f(1, 0, 0)).normalize();
        Vector3f axisY = pose.transformDirection(new Vector3f(0, 1, 0)).normalize();
        Vector3f axisZ = pose.transformDirection(new Vector3f(0, 0, 1)).normalize();
        Vector3f light = new Vector3f(body.light);
        float seconds = body.seconds;
        // Opacity and the break amount are read now, because breaking is reset right after a
        // destruction render, before the queued card runs.
        float opacity = DeadSpaceVisibility.opacity();
        float dying = breaking;

        float reach = reachOf(body.kind, body.palette, body.id, pixels(centre, footprint));
        // taken is set only once every check has passed; it lets rings draw and makes shells
        // report true.
        body.taken = true;
        // While a destruction renders the body, keep where it was drawn.
        if (destroying) {
            // The vectors are copied so the snapshot stays apart from those the queued cards use;
            // the sunlight array is shared.
            living = new Living(new Vector3f(centre), footprint,
                    new Vector3f(axisX), new Vector3f(axisY), new Vector3f(axisZ),
                    new Vector3f(light), body.sunlight);
        }
        drawSolid(() -> {
            look.run();
            // The plate's reach is at least 1.2, even for kinds with no glow.
            place(shader, centre, footprint, axisX, axisY, axisZ, light, 0, Math.max(reach, 1.2f), seconds, dying, opacity);
            CinemaShaders.solidCard(shader, new Matrix4f(), fixed[0], fixed[1], fixed[2], fixed[3], true);
        });

        // A halo is added only when the glow reaches past the surface and its cover card exists;
        // it is drawn additively after all plates.
        float[] aura = reach > 1f ? coverCard(centre, footprint, reach) : null;
        if (aura != null) {
            draw(() -> {
                look.run();
                place(shader, centre, footprint, axisX, axisY, axisZ, light, 1, reach, seconds, dying, opacity);
                CinemaShaders.card(shader, new Matrix4f(), aura[0], aura[1], aura[2], aura[3], CinemaShaders.Blend.ADD, true);
            });
        }
        return true;
    }

    /**
     * Sun directions recorded by beginBody outside destructions, capped by a whole clear past 256;
     * living and formerDestruction fall back to (-0.4, 0.3, -1.0) when an id is missing.
     */
    private static final Map<Long, Vec3> LAST_LIGHT = new HashMap<>();
    /**
     * Cleared whole past 64 entries; a destruction whose entry was cleared counts as unheard
     * again.
     */
    private static final Map<Long, Integer> HEARD = new HashMap<>();
    /**
     * Snapshot filled by body and rings during a destruction render; living() empties it before
     * and after.
     */
    private static Living living;
    /** Strength of a star flare, 0 to 1: brightens the light on the bodies. */
    private static float flare;

    /** How far a body has broken, 0 intact to 1, clamped. */
    public static void breaking(float amount) {
        // Values outside 0 to 1 are clamped, so -0.3 gives 0 and 1.4 gives 1.
        breaking = Math.max(0f, Math.min(1f, amount));
    }

    /** The current body's rings, drawn only when the body itself was drawn here. */
    public static boolean rings(PoseStack poseStack, float visualRadius, long seed, boolean earthlike) {
        ShaderInstance ringShader = CinemaShaders.rings;
        Body body = current;
        // A hidden body reports true so its caller draws no ring.
        if (body != null && body.hidden) return true;
        // Rings follow the plate: a body left to its caller, including one with the camera inside,
        // gets no rings here.
        if (body == null || !body.taken || !on(ringShader)) return false;
        Matrix4f plane = new Matrix4f(poseStack.m_85850_().m_252922_());
        Vector3f centre = plane.transformPosition(new Vector3f());
        Vector3f normal = plane.transformDirection(new Vector3f(0, 1, 0)).normalize();
        float radius = visualRadius * scaleOf(plane);
        // The ring normal is recorded once per snapshot, from the first ring drawn.
        if (destroying && living != null && living.ring == null) {
            living.ring = new Vector3f(normal);
            living.jade = earthlike;
        }
        Vector3f light = new Vector3f(body.light);
        float fseed = seedNumber(seed);
        float plateFade = DeadSpaceVisibility.opacity();
        // The ring card lies flat in the ring plane.
        Matrix4f flat = plane.rotateX((float) (Math.PI / 2));
        float space = RING_OUTER;
        float[] ringSun = body.sunlight;
        // The card sits in the ring's local frame at visualRadius times 1.9 and is blended
        // premultiplied after the plates; centre and radius go to the shader in view space.
        draw(() -> {
            ringShader.m_173356_("Sunlight").m_5889_(ringSun[0], ringSun[1], ringSun[2]);
            ringShader.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
            ringShader.m_173356_("Radius").m_5985_(radius);
            ringShader.m_173356_("Normal").m_5889_(normal.x, normal.y, normal.z);
            ringShader.m_173356_("SunDir").m_5889_(light.x, light.y, light.z);
            if (earthlike) {
                ringShader.m_173356_("ColorA").m_5889_(0.64f, 0.9f, 0.52f);
                ringShader.m_173356_("ColorB").m_5889_(0.36f, 0.65f, 0.39f);
            } else {
                ringShader.m_173356_("ColorA").m_5889_(0.85f, 0.8f, 0.69f);
                ringShader.m_173356_("ColorB").m_5889_(0.65f, 0.58f, 0.49f);
            }
            ringShader.m_173356_("Inner").m_5985_(1.28f);
            ringShader.m_173356_("Outer").m_5985_(space);
            ringShader.m_173356_("Seed").m_5985_(fseed);
            ringShader.m_173356_("Fade").m_5985_(plateFade);
            ringShader.m_173356_("Flat").m_5985_(0);
            CinemaShaders.card(ringShader, flat, 0, 0, 0, visualRadius * space, CinemaShaders.Blend.PREMULTIPLIED, true);
        });
        return true;
    }

    /**
     * A body's destruction: handed to the end scenes when they take it, otherwise
     * drawn as a collapse and nova here. The sky view of a distant destruction never
     * goes to the end scenes.
     */
    public static boolean destruction(PoseStack stack, MultiBufferSource buffers, CelestialDestructionPacket packet,
            float age, float scale, Vec3 eye, boolean distant) {
        // The sky view is recognised only by distant together with an eye of exactly (0, 0, -1);
        // any other eye counts as a world view.
        boolean sky = distant && eye != null && eye.f_82479_ == 0.0 && eye.f_82480_ == 0.0 && eye.f_82481_ == -1.0;
        // End scenes may take a packet only when its kind draws on the shader path; a taken packet
        // reports true without drawing here.
        if (!sky && packet != null && on(shaderOf(packet.kind())) && EndScenes.takes(packet)) {
            return true;
        }
        return formerDestruction(stack, buffers, packet, age, scale, eye);
    }

    /** Where a body was last drawn while being destroyed. */
    public static final class Living {
        /**
         * Centre and radius are in view space, the axes are unit directions there, and light is
         * the view-space sun direction.
         */
        public final Vector3f centre;
        public final float radius;
        public final Vector3f x;
        public final Vector3f y;
        public final Vector3f z;
        public final Vector3f light;
        public final float[] sunlight;
        /**
         * Stays null unless rings runs for the body during the snapshot; jade records the
         * earthlike flag with it.
         */
        public Vector3f ring;
        public boolean jade;

        Living(Vector3f centre, float radius, Vector3f x, Vector3f y, Vector3f z, Vector3f light, float[] sunlight) {
            this.centre = centre;
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.z = z;
            this.light = light;
            this.sunlight = sunlight;
        }
    }

    /** Renders the body once through Noea and returns where it was drawn, or null. */
    public static Living living(PoseStack stack, MultiBufferSource buffers, long id, long seed, int kind, int palette,
            float radius, float turning, Vec3 eye) {
        Vec3 light = LAST_LIGHT.getOrDefault(id, new Vec3(-0.4, 0.3, -1.0));
        living = null;
        // destroying makes body and rings fill living as CelestialVisual calls back into this
        // class; the finally lowers it even when the render throws.
        destroying = true;
        try {
            CelestialVisual.render(stack, buffers, id, seed, kind, palette, radius, turning, 40, light, eye);
        } finally {
            destroying = false;
        }
        // Null when the plate was not drawn here during that render.
        Living drawn = living;
        living = null;
        return drawn;
    }

    public static void flare(float amount) {
        // Clamped to 0 to 1; beginBody brightens the sunlight only above 0.01.
        flare = Math.max(0f, Math.min(1f, amount));
    }

    public static Vec3 lastLight(long id) {
        return LAST_LIGHT.get(id);
    }

    public static boolean endOn(int kind) {
        // Destruction end scenes need both their own setting and the body kind's shader path.
        return UltraClientConfig.upgradeDestruction() && on(shaderOf(kind));
    }

    public static void solid(Runnable card) {
        // Lets other classes queue a plate into the same solid pass.
        drawSolid(card);
    }

    public static void later(Runnable card) {
        // Lets other classes queue a blended card after all plates.
        draw(card);
    }

    /**
     * Direction to the nearest star from a world position and its light colour,
     * as {dx, dy, dz, r, g, b}, or null when there is no star.
     */
    public static float[] lampOf(double x, double y, double z) {
        // Called only for the one-time field lookup; the light found for Long.MIN_VALUE is not
        // used, though it is cached.
        if (!noeaLooked) {
            starlight(Long.MIN_VALUE);
        }
        Vec3 at = new Vec3(x, y, z);
        Vec3 best = null;
        int palette = -1;
        double nearest = Double.MAX_VALUE;
        // The same star tests as starlight, over Noea's full list and then the canonical stars,
        // keeping the position as well as the palette.
        for (DeepSpaceLandmarksPacket.Entry entry : noeaList(noeaLandmarks)) {
            if (entry.type() == 0 && entry.bodyKind() == 4) {
                double d = at.m_82531_(entry.x(), entry.y(), entry.z());
                if (d > 1 && d < nearest) {
                    nearest = d;
                    palette = entry.palette();
                    best = new Vec3(entry.x(), entry.y(), entry.z());
                }
            }
        }
        for (CanonicalSolarSystem.Body star : CanonicalSolarSystem.bodies()) {
            if (star.kind() == 4) {
                double d = at.m_82531_(star.x(), star.y(), star.z());
                if (d > 1 && d < nearest) {
                    nearest = d;
                    palette = star.palette();
                    best = new Vec3(star.x(), star.y(), star.z());
                }
            }
        }
        // Null when no star passes the tests in either source.
        if (best == null) return null;
        Vec3 towards = best.m_82546_(at).m_82541_();
        float[] colour = BodyLook.sunlight(CelestialVisual.starColor(palette), STAR_TINT);
        return new float[] {(float) towards.f_82479_, (float) towards.f_82480_, (float) towards.f_82481_,
                colour[0], colour[1], colour[2]};
    }

    /** The collapse (shaking, breaking body under a glow) and then the nova blast. */
    private static boolean formerDestruction(PoseStack stack, MultiBufferSource buffers,
            CelestialDestructionPacket packet, float age, float scale, Vec3 eye) {
        ShaderInstance shader = CinemaShaders.nova;
        // Both the nova shader and the body kind's shader must be on, and a packet, eye and level
        // must exist.
        if (!on(shader) || packet == null || eye == null || !on(shaderOf(packet.kind()))) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        int kind = packet.kind();
        // age is in ticks, like collapse: the blast's seconds divide the ticks past collapse by
        // 20.
        int collapse = CelestialDestructionStyle.collapseTicks(kind);
        float radius = packet.radius() * scale;
        CelestialDestructionStyle style = CelestialDestructionStyle.of(packet.id(), kind, packet.palette());
        // Stars glow in their palette colour; other bodies mix 0xFFFF9A3C with the style's core at
        // 0.38 through UltraUi.mix, with alpha masked off.
        int core = kind == 4 ? CelestialVisual.starColor(packet.palette())
                : UltraUi.mix(0xFFFF9A3C, 0xFF000000 | style.core, 0.38f) & 0xFFFFFF;
        int dust = style.dust;
        float seed = seedNumber(packet.seed());
        float fade = DeadSpaceVisibility.opacity();
        // great is 1 for stars, 0.5 for gas bodies and 0 otherwise, and widens the blast.
        float great = kind == 4 ? 1f : kind == 2 ? 0.5f : 0f;
        float clock = CinemaShaders.time() * 20f;
        // 1 once the break sound has played, 2 once the blast sound has.
        int heard = HEARD.getOrDefault(packet.id(), 0);
        if (HEARD.size() > 64) HEARD.clear();
        // Volume is 900 divided by eye's m_82553_ value, clamped to 0.3 to 1. Example: 1800 gives
        // 0.5; 900 or less gives 1; beyond 3000 it stays 0.3.
        float loud = (float) Math.max(0.3, Math.min(1.0, 900.0 / Math.max(1.0, eye.m_82553_())));
        if (age < collapse) {
            // u runs from 0 to 1 over the collapse.
            float u = Math.max(0f, age / collapse);
            // The break sound plays once, and only if the first half of the collapse is reached
            // unheard.
            if (heard < 1 && age < collapse * 0.5f) {
                HEARD.put(packet.id(), 1);
                CinemaSound.ui(UltraSounds.PLANET_BREAK, kind == 4 ? 0.7f : 1f, loud);
            }
            // The shake grows with u squared: at u 0.5 it is radius times 0.0035.
            float shake = radius * 0.014f * u * u;
            // The shake is pushed onto the stack and popped only after the centre is read, so the
            // glow card shakes with the body.
            stack.m_85836_();
            stack.m_85837_(Math.sin(age * 2.1f) * shake, Math.sin(age * 2.7f + 1f) * shake,
                    Math.sin(age * 1.7f + 2f) * shake);
            Vec3 light = LAST_LIGHT.getOrDefault(packet.id(), new Vec3(-0.4, 0.3, -1.0));
            float turning = mc.f_91073_.m_46467_() + mc.m_91296_();
            // At u 0.5 the break is 0.5 to the power 1.2 times 0.97, about 0.422; during the
            // collapse it never passes 0.97.
            breaking((float) Math.pow(u, 1.2) * 0.97f);
            destroying = true;
            try {
                CelestialVisual.render(stack, buffers, packet.id(), packet.seed(), kind, packet.palette(), radius,
                        turning, 40, light, eye);
            } finally {
                destroying = false;
                breaking(0f);
            }
            Matrix4f pose = stack.m_85850_().m_252922_();
            Vector3f centre = pose.transformPosition(new Vector3f());
            float seen = radius * scaleOf(pose);
            Vector3f ring = ringNormal(pose, seed);
            stack.m_85849_();
            float extent = 4.5f;
            // Collapse glow: Phase 0 with Amount u on a card 4.5 radii wide, added over the body.
            draw(() -> {
                novaUniforms(shader, centre, seen, ring, core, dust, seed, clock, great, fade);
                shader.m_173356_("Phase").m_5985_(0f);
                shader.m_173356_("Amount").m_5985_(u);
                shader.m_173356_("Extent").m_5985_(extent);
                CinemaShaders.card(shader, new Matrix4f(), centre.x, centre.y, centre.z, seen * extent,
                        CinemaShaders.Blend.ADD, true);
            });
            return true;
        }
        // The blast sound plays once; a destruction first seen more than 60 ticks after its
        // collapse is marked heard without a sound.
        if (heard < 2) {
            HEARD.put(packet.id(), 2);
            if (age < collapse + 60) {
                CinemaSound.ui(UltraSounds.PLANET_BLAST, kind == 4 ? 0.75f : 1f, loud);
            }
        }
        Matrix4f pose = stack.m_85850_().m_252922_();
        Vector3f centre = pose.transformPosition(new Vector3f());
        float seen = radius * scaleOf(pose);
        Vector3f ring = ringNormal(pose, seed);
        // Seconds since the blast began.
        float seconds = (age - collapse) / 20f;
        // The blast card is 12 radii wide, 14.5 for gas bodies and 17 for stars.
        float extent = 12f + 5f * great;
        draw(() -> {
            novaUniforms(shader, centre, seen, ring, core, dust, seed, clock, great, fade);
            shader.m_173356_("Phase").m_5985_(1f);
            shader.m_173356_("Amount").m_5985_(seconds);
            shader.m_173356_("Extent").m_5985_(extent);
            CinemaShaders.card(shader, new Matrix4f(), centre.x, centre.y, centre.z, seen * extent,
                    CinemaShaders.Blend.ADD, true);
        });
        return true;
    }

    /** A seeded blast-ring normal, tilted towards the camera. */
    private static Vector3f ringNormal(Matrix4f pose, float seed) {
        // towards is the direction to the view-space centre, falling back to -Z when the centre is
        // at the camera.
        Vector3f towards = pose.transformPosition(new Vector3f());
        if (towards.lengthSquared() < 1e-8f) towards.set(0, 0, -1);
        towards.normalize();
        Vector3f side = new Vector3f(towards).cross(0, 1, 0);
        // Looking straight up or down makes the cross product vanish, so +X is used instead.
        if (side.lengthSquared() < 1e-6f) side.set(1, 0, 0);
        side.normalize();
        Vector3f up = new Vector3f(side).cross(towards).normalize();
        // The normal leans 0.55 back towards the camera and 0.84 across the view, turned by seed
        // times 2.7 radians; 0.55 squared plus 0.84 squared is about 1.008, so the final normalize
        // barely changes it.
        double turn = seed * 2.7;
        return new Vector3f(towards).mul(-0.55f).add(side.mul((float) Math.cos(turn) * 0.84f))
                .add(up.mul((float) Math.sin(turn) * 0.84f)).normalize();
    }

    private static void novaUniforms(ShaderInstance shader, Vector3f centre, float radius, Vector3f ring, int core,
            int dust, float seed, float clock, float great, float fade) {
        // Shared by collapse and blast; each caller sets Phase, Amount and Extent afterwards.
        shader.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
        shader.m_173356_("Radius").m_5985_(radius);
        shader.m_173356_("RingNormal").m_5889_(ring.x, ring.y, ring.z);
        CinemaShaders.rgb(shader, "Core", core);
        CinemaShaders.rgb(shader, "Dust", dust);
        shader.m_173356_("Seed").m_5985_(seed);
        shader.m_173356_("Time").m_5985_(clock);
        shader.m_173356_("Great").m_5985_(great);
        shader.m_173356_("Fade").m_5985_(fade);
    }

    /** A black hole: drawn at once as a flat card in the menu, queued in the world. */
    public static boolean blackHole(PoseStack stack, float radius, float age, long seed, boolean menu) {
        ShaderInstance shader = CinemaShaders.singularity;
        if (!on(shader)) return false;
        // While BlackHoleRiftClient.filming() is true, a world black hole reports drawn but
        // nothing is drawn here.
        if (!menu && BlackHoleRiftClient.filming()) return true;
        Matrix4f pose = new Matrix4f(stack.m_85850_().m_252922_());
        // The same seeded inclination as discAxis.
        float inc = (float) Math.toRadians(12 + Math.floorMod(seed >>> 12, 24));
        float time = discTime(age, seed);
        if (menu) {
            // The menu disc leans 17 degrees towards the viewer and is not turned by the seeded
            // node.
            float tilt = (float) Math.toRadians(17.0);
            Vector3f axis = new Vector3f((float) (-Math.sin(inc) * Math.cos(tilt)),
                    (float) (Math.cos(inc) * Math.cos(tilt)), (float) Math.sin(tilt));
            // Half-size of 1.12 radii, drawn at once in the stack's pose rather than queued.
            float half = radius * 1.12f;
            shader.m_173356_("Flat").m_5985_(1f);
            shader.m_173356_("Extent").m_5985_(11f);
            shader.m_173356_("DiskNormal").m_5889_(axis.x, axis.y, axis.z);
            shader.m_173356_("Time").m_5985_(time);
            shader.m_173356_("Fade").m_5985_(1f);
            shader.m_173356_("Quality").m_5985_(1f);
            CinemaShaders.card(shader, pose, 0, 0, 0, half, CinemaShaders.Blend.PREMULTIPLIED, false);
            return true;
        }
        Vector3f axis = discAxis(seed);
        pose.transformDirection(axis).normalize();
        Vector3f centre = pose.transformPosition(new Vector3f());
        // Horizon in view space: 0.11 visual radii times the pose scale.
        float horizon = radius * HORIZON * scaleOf(pose);
        float distance = centre.length();
        // Close means nearer than 36 horizons, which sets Quality to 1; example: a horizon of 1 at
        // distance 30 gives 9 > 7.5.
        boolean close = horizon * 9f > distance * 0.25f;
        draw(() -> {
            shader.m_173356_("Flat").m_5985_(0f);
            shader.m_173356_("HoleCenter").m_5889_(centre.x, centre.y, centre.z);
            shader.m_173356_("HoleRadius").m_5985_(horizon);
            shader.m_173356_("DiskNormal").m_5889_(axis.x, axis.y, axis.z);
            shader.m_173356_("Time").m_5985_(time);
            shader.m_173356_("Fade").m_5985_(1f);
            shader.m_173356_("Quality").m_5985_(close ? 1f : 0f);
            // The bound is 15.6 horizons, about 1.716 visual radii.
            float bound = horizon * REACH;
            if (distance > bound * 1.02f) {
                // Outside the bound: a card just covering the bounding sphere.
                float ratio = bound / distance;
                // b / sqrt(1 - (b/d) squared) equals d tan(asin(b/d)), the size of the bound's
                // outline on the plane through the centre. Example: a horizon of 1 at distance 100
                // gives bound 15.6, ratio 0.156 and a half-size of about 15.79.
                float half = bound / (float) Math.sqrt(Math.max(1f - ratio * ratio, 0.01f));
                CinemaShaders.card(shader, new Matrix4f(), centre.x, centre.y, centre.z, half,
                        CinemaShaders.Blend.PREMULTIPLIED, true);
            } else if (centre.z < -0.05f) {
                // Inside it: cover the whole view.
                CinemaShaders.card(shader, new Matrix4f(), 0, 0, centre.z, -centre.z * 40f,
                        CinemaShaders.Blend.PREMULTIPLIED, true);
            }
        });
        return true;
    }

    /** Whether the current body lights itself here rather than through Noea. */
    public static boolean ownLight() {
        // True for a body this class drew or hid, and also for one with the camera inside it.
        Body body = current;
        return body != null && (body.taken || body.inside) && on(shaderOf(body.kind));
    }

    public static void farBody(long id) {
        farBody = id;
    }

    /** A far body or star drawn as a glowing point, at least a pixel or so wide. */
    public static boolean point(PoseStack poseStack, boolean sun, float radius, int colour) {
        ShaderInstance shader = CinemaShaders.point;
        if (!on(shader)) return false;
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Vector3f centre = pose.transformPosition(new Vector3f());
        // A point behind the camera reports drawn but draws nothing.
        if (centre.z > -0.1f) return true; // behind the camera
        // pixels(centre, 1) gives pixels per unit at that depth, so pixel is the world size of one
        // pixel there.
        float pixel = 1f / Math.max(pixels(centre, 1f), 1e-6f);
        float inner = sun ? 0.16f : 0.30f;
        float reach = sun ? 1.6f : 1.3f;
        // The point is never narrower than 1.6 pixels for a sun or 1.3 for a body.
        float diameter = Math.max(radius * scaleOf(pose), pixel * reach);
        // The card is sized so its inner core fraction spans the diameter; example: a sun 0.01
        // across with core 0.16 gets a half-size of 0.0625.
        float hits = diameter / inner;
        float phase = clock();
        // The stored far id gives a seed of 0 to about 99.9.
        float jitter = Math.floorMod(farBody, 977L) / 9.77f;
        float fade = DeadSpaceVisibility.opacity();
        draw(() -> {
            CinemaShaders.rgb(shader, "Color", colour);
            shader.m_173356_("Star").m_5985_(sun ? 1f : 0f);
            shader.m_173356_("Core").m_5985_(inner);
            shader.m_173356_("Intensity").m_5985_(sun ? 1.0f : 0.8f);
            shader.m_173356_("Time").m_5985_(phase);
            shader.m_173356_("Seed").m_5985_(jitter);
            shader.m_173356_("Fade").m_5985_(fade);
            CinemaShaders.card(shader, new Matrix4f(), centre.x, centre.y, centre.z, hits, CinemaShaders.Blend.ADD, true);
        });
        return true;
    }

    /** A body on the sky (map or menu), drawn at once as a flat card, with its rings behind and in front. */
    public static boolean skyBody(PoseStack poseStack, long id, long seed, int kind, int palette, float sigmaRadius, float age, Vec3 sunDirection) {
        ShaderInstance shader = shaderOf(kind);
        if (!on(shader) || (kind == 3 && !on(CinemaShaders.rings)) || sigmaRadius <= 0) return false;

        Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
        Vector3f ring = null;
        if (kind == 3) {
            // A seeded inclination with a fixed tilt towards the viewer.
            double inc = Math.toRadians(18 + Math.floorMod(seed, 24));
            // sqrt(0.8844) is about 0.9404, and with the z of 0.34 the normal has length 1, since
            // 0.8844 + 0.1156 = 1; the inclination is 18 to 41 degrees.
            float steepness = (float) Math.sqrt(0.8844);
            ring = new Vector3f((float) (-Math.sin(inc) * steepness), (float) (Math.cos(inc) * steepness), 0.34f);
        }

        // Sky bodies are lit white, not tinted by a star.
        Runnable look = lookOf(shader, id, seed, kind, palette, ring, WHITE);
        if (look == null) return false;

        float seconds = clock();
        // The surface turns 0.0044 turns per second from a seeded start, a full turn about every
        // 227 seconds.
        double spin = (seconds * 20 * 0.00022 + Math.floorMod(seed, 360L) / 360.0) * Math.PI * 2;
        // The surface turns slowly about a slightly tilted axis.
        Matrix3f frame = new Matrix3f().rotateX(0.32f).rotateY((float) spin);
        Vector3f axisX = frame.transform(new Vector3f(1, 0, 0));
        Vector3f axisY = frame.transform(new Vector3f(0, 1, 0));
        Vector3f axisZ = frame.transform(new Vector3f(0, 0, 1));
        Vector3f light = new Vector3f();
        // Sky is set whenever a direction is given, even a zero one, which leaves light at zero.
        final boolean skyLit = sunDirection != null;
        if (sunDirection != null && sunDirection.m_82556_() > 1e-8) {
            // The sky frame's z axis points the other way.
            light.set(
                    (float) sunDirection.f_82479_,
                    (float) sunDirection.f_82480_,
                    (float) -sunDirection.f_82481_).normalize();
        }

        // The pose alone is not in view space here, so the model-view matrix is put in front of it
        // to measure pixels.
        Matrix4f toView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose);
        float pixels = pixels(toView.transformPosition(new Vector3f()), sigmaRadius * scaleOf(toView));
        // Every sky body keeps a small margin around its disc, whatever the glow setting.
        float reach = Math.max(reachOf(kind, palette, id, pixels),
                kind == 4 ? 1.02f : 1.12f);
        // A star's reach is capped at 1 + (corona - 1) * nearness; example: with corona 2.8 at 100
        // pixels, reachOf's 3.6 is cut to 2.8.
        if (kind == 4) reach = Math.min(reach, 1f + (noeaCoronaSize() - 1f)
                        * Math.max(1f, 5f / Math.max(pixels, 0.5f)));
        final Vector3f fring = ring;
        final float fseed = seedNumber(seed);
        final boolean earthlike = palette == 17;
        // Drawn at once in painter's order: the back half of the ring, then the disc, then the
        // front half over it.
        if (fring != null) ringCard(pose, sigmaRadius, fring, light, fseed, earthlike, 1); // ring: behind
        look.run();
        // The disc sits at a fixed (0, 0, -10) with radius 1 in the card's own space, pass 2, no
        // break and full fade.
        place(shader, new Vector3f(0, 0, -10f),
                1, axisX, axisY, axisZ, light, 2, reach, seconds, 0, 1);
        // Flat and Sky are set after place, which puts both back to 0.
        shader.m_173356_("Flat").m_5985_(1);
        shader.m_173356_("Sky").m_5985_(skyLit ? 1 : 0);
        CinemaShaders.card(shader, pose, 0, 0, 0, sigmaRadius * reach, CinemaShaders.Blend.PREMULTIPLIED, false);
        if (fring != null) ringCard(pose, sigmaRadius, fring, light, fseed, earthlike, 2); // ring: in front
        return true;
    }

    /** One half of a sky body's rings; {@code half} picks the back or the front. */
    private static void ringCard(Matrix4f pose, float radius, Vector3f plane, Vector3f light, float seed, boolean jade,
            float half) {
        ShaderInstance shader = CinemaShaders.rings;
        // A unit sphere at the origin with white light and full fade; the Flat uniform carries
        // half, 1 for the back and 2 for the front.
        shader.m_173356_("Sunlight").m_5889_(1f, 1f, 1f);
        shader.m_173356_("Center").m_5889_(0f, 0f, 0f);
        shader.m_173356_("Radius").m_5985_(1f);
        shader.m_173356_("Normal").m_5889_(plane.x, plane.y, plane.z);
        shader.m_173356_("SunDir").m_5889_(light.x, light.y, light.z);
        ringColours(shader, jade);
        shader.m_173356_("Inner").m_5985_(1.28f);
        shader.m_173356_("Outer").m_5985_(RING_OUTER);
        shader.m_173356_("Seed").m_5985_(seed);
        shader.m_173356_("Fade").m_5985_(1f);
        shader.m_173356_("Flat").m_5985_(half);
        // Half-size of 1.9 times 1.03, about 1.957 radii, just past the outer edge.
        CinemaShaders.card(shader, pose, 0, 0, 0, radius * RING_OUTER * 1.03f, CinemaShaders.Blend.PREMULTIPLIED,
                false);
    }

    private static void ringColours(ShaderInstance shader, boolean jade) {
        // Jade for earthlike rings, otherwise sandy tones; the same values rings sets inline.
        if (jade) {
            shader.m_173356_("ColorA").m_5889_(0.64f, 0.9f, 0.52f);
            shader.m_173356_("ColorB").m_5889_(0.36f, 0.65f, 0.39f);
        } else {
            shader.m_173356_("ColorA").m_5889_(0.85f, 0.8f, 0.69f);
            shader.m_173356_("ColorB").m_5889_(0.65f, 0.58f, 0.49f);
        }
    }

}
