/*
 * Loads the Angel Staff's mesh from a resource and draws the staff from it: a flat two-layer
 * picture in GUI slots, and the lit mesh with glow sprites, a turning swirl and glass everywhere
 * else. reload fills the shared static shape and orb parts, and the render method returns without
 * drawing anything while that shape is null. flare, dim and returned stamp times on the
 * millisecond clock, and each frame turns them into fading 0-to-1 strengths. Those strengths,
 * together with the accent from StaffLook, scale the size and brightness of every glow.
 */
package com.cysator.client.staff;

import com.cysator.CysaTor;
import com.cysator.divine.AngelStaffBond;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws the Angel Staff.
 *
 * <p>In the world the staff is drawn from its mesh: the body shaded by the world, the ring at full
 * light, glow sprites around the orb, a turning swirl inside it and the glass over that. In a GUI
 * slot it is a flat picture with a light layer tinted by the staff's accent.
 *
 * <p>The 3D mesh is read from {@code staff/angel_staff.mesh.json}, its parts written as quads of
 * position, normal and UV per vertex.
 *
 * <p>The effects follow the accent colour: a flare, a dim, and the swell after your staff returns
 * each fade out on the client clock.
 *
 * <p>If the mesh cannot be read, nothing is drawn until the next reload.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffItemRenderer extends BlockEntityWithoutLevelRenderer {

    public static final ResourceLocation MESH =
            ResourceLocation.fromNamespaceAndPath("cysator", "staff/angel_staff.mesh.json");
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/staff/angel_staff.png");
    public static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/staff/angel_staff_glow.png");
    // Two inventory sizes, picked by how large the picture will land, each with its own light layer.
    public static final ResourceLocation ICON16 =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/staff/angel_staff_icon16.png");
    /** Uncoloured light, multiplied by the accent and added on top of the flat one. */
    public static final ResourceLocation ICON16_LIGHT =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/staff/angel_staff_icon16_light.png");

    public static final ResourceLocation ICON32 =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/staff/angel_staff_icon32.png");


    public static final ResourceLocation ICON32_LIGHT =
            ResourceLocation.fromNamespaceAndPath("cysator", "textures/staff/angel_staff_icon32_light.png");

    /** How strongly the light layer shines at rest. */
    private static final float ICON_LIGHT = 0.55F;

    /**
     * Fade lengths in milliseconds: flare and dim decay through since, while ready and tap are
     * bumps timed from a single stamp that only your own staff shows.
     */
    private static final long FLARE_MS = 900L;
    private static final long DIM_MS = 450L;
    private static final long READY_MS = 800L;
    private static final long TAP_MS = 300L;

    /**
     * The only mesh in use, shared by every staff; it is null before the first successful reload
     * and after any failed one, which hides the staff in every context.
     */
    private static Shape staff;

    /** One shape within the mesh, read from its own fields. */
    public record Shape(float[] body, float[] ring,
                        float orbX, float orbY, float orbZ, float orbRadius,
                        float foot, float top) {}

    // Where the orb sits in each inventory picture (x, y, radius); the mesh may override these.
    private static float[] iconOrb16 = {11.5F / 16F, 4.5F / 16F, 3.3F / 16F};
    private static float[] iconOrb32 = {23.0F / 32F, 9.0F / 32F, 7.3F / 32F};

    /**
     * Quad arrays shared with every shape, read on each reload; draw returns early while either is
     * null.
     */
    private static float[] orbGlass;
    private static float[] orbSwirl;

    /**
     * Last flare or dim time per owner, written by flare and dim and pruned only when since finds
     * the entry expired or when clear runs.
     */
    private static final Map<UUID, Long> FLARES = new HashMap<>();
    private static final Map<UUID, Long> DIMS = new HashMap<>();
    /**
     * Starting at half of Long.MIN_VALUE keeps now minus this from overflowing, so t comes out
     * huge and positive and no swell or tap shows before the first stamp.
     */
    private static long readyAt = Long.MIN_VALUE / 2;
    private static long tapAt = Long.MIN_VALUE / 2;

    public StaffItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    /** Rebuilds the shapes from the mesh after a resource reload, or leaves them empty. */
    public static void reload(ResourceManager resources) {
        // Cleared first, so a reload that fails or returns early leaves the staff hidden rather
        // than showing the previous mesh.
        staff = null;
        try {
            Resource resource = resources.m_213713_(MESH).orElse(null);
            if (resource == null) {
                CysaTor.LOGGER.warn("[AngelStaff] {} is missing: the staff is drawn flat.", MESH);
                return;
            }
            try (Reader reader = resource.m_215508_()) {
                JsonObject root = GsonHelper.m_13859_(reader);
                JsonObject parts = GsonHelper.m_13930_(root, "parts");
                // The orb parts are assigned before the staff shape is built, so a failure later
                // in the read leaves the new parts in place with staff still null.
                orbGlass = floats(parts, "orb_glass");
                orbSwirl = floats(parts, "orb_swirl");
                Shape built = shape(root, parts, "staff");
                // The icon block is optional, and each key in it falls back on its own, so one bad
                // entry keeps the current value for that size only.
                if (root.has("icon")) {
                    JsonObject icon = GsonHelper.m_13930_(root, "icon");
                    iconOrb16 = triple(icon, "orb16", iconOrb16);
                    iconOrb32 = triple(icon, "orb32", iconOrb32);
                }
                // Published only after every read has succeeded; any exception skips this
                // assignment and ends in the catch below.
                staff = built;
            }
        } catch (Exception broken) {
            // Any malformed JSON, missing field or bad quad count from floats ends here, leaving
            // the staff hidden until the next reload.
            staff = null;
            CysaTor.LOGGER.error("[AngelStaff] The staff's mesh could not be read ({}): the"
                    + " staff is drawn flat.", broken.toString());
        }
    }

    /** One coordinate from the icon block, checked rather than trusted. */
    private static float[] triple(JsonObject icon, String key, float[] fallback) {
        // Anything other than a three-element array keeps the fallback; elements that are not
        // numbers still throw, and reload catches that.
        if (!icon.has(key) || !icon.get(key).isJsonArray()
                || icon.getAsJsonArray(key).size() != 3) {
            return fallback;
        }
        JsonArray values = icon.getAsJsonArray(key);
        return new float[]{values.get(0).getAsFloat(), values.get(1).getAsFloat(),
                values.get(2).getAsFloat()};
    }

    /** One staff's shapes, the arrays named after it and its orb stated beside them. */
    private static Shape shape(JsonObject root, JsonObject parts, String name) {
        // The named object must hold an orb array of at least three numbers and the numeric fields
        // orb_radius, foot and top, and the parts must include name_body and name_ring, or reading
        // fails.
        JsonObject own = GsonHelper.m_13930_(root, name);
        JsonArray orb = GsonHelper.m_13933_(own, "orb");
        return new Shape(floats(parts, name + "_body"), floats(parts, name + "_ring"),
                orb.get(0).getAsFloat(), orb.get(1).getAsFloat(), orb.get(2).getAsFloat(),
                GsonHelper.m_13915_(own, "orb_radius"), GsonHelper.m_13915_(own, "foot"),
                GsonHelper.m_13915_(own, "top"));
    }

    private static float[] floats(JsonObject parts, String key) {
        JsonArray array = GsonHelper.m_13933_(parts, key);
        // A quad is 4 vertices of 8 floats each, so a valid part has a multiple of 32 numbers; 64
        // numbers make two quads, while 40 throws.
        if (array.size() % 32 != 0) {
            throw new IllegalStateException("part " + key + " is not a list of quads");
        }
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    /** True once the mesh has been read, so callers know whether a held staff will draw. */
    public static boolean ready() {
        return staff != null;
    }

    /** The staff's shape, or null while the mesh is missing. */
    public static Shape held() {
        return staff;
    }


    /** Flares the given owner's staff; your own staff also taps in first person. */
    public static void flare(UUID owner) {
        // A null owner stamps nothing, so neither a flare nor a tap happens.
        if (owner == null) {
            return;
        }
        FLARES.put(owner, Util.m_137550_());
        Minecraft mc = Minecraft.m_91087_();
        // Also starts the first-person dip when the owner is your own, per the Javadoc, and needs
        // the player field to be non-null.
        if (mc.f_91074_ != null && owner.equals(mc.f_91074_.m_20148_())) {
            tapAt = Util.m_137550_();
        }
    }

    /** Dims the given owner's staff. */
    public static void dim(UUID owner) {
        if (owner != null) {
            DIMS.put(owner, Util.m_137550_());
        }
    }

    /** Wakes your staff as it comes back to you. */
    public static void returned() {
        // Not keyed by owner: the render method applies this swell only to a staff that is yours.
        readyAt = Util.m_137550_();
    }

    /** Drops the pulses. */
    public static void clear() {
        // Leaves readyAt and tapAt alone; those bumps run out on their own.
        FLARES.clear();
        DIMS.clear();
    }

    /** An accent's freshness, decaying over {@code span} millis from the map given. */
    private static float since(Map<UUID, Long> times, UUID owner, long span) {
        // Returns (1 - t) squared for elapsed fraction t, so a 900 ms flare is worth 0.25 after
        // 450 ms and 0 from 900 ms on.
        Long moment = owner == null ? null : times.get(owner);
        if (moment == null) {
            return 0F;
        }
        float t = (Util.m_137550_() - moment) / (float) span;
        if (t >= 1F) {
            // Expired entries are removed here on read, which keeps the maps from growing while
            // those staffs are still being drawn.
            times.remove(owner);
            return 0F;
        }
        // A stamp later than now, where t is negative, gives 0 rather than a value above 1.
        return t < 0F ? 0F : (1F - t) * (1F - t);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // Read once into a local so that a reload running between this check and the draw cannot
        // swap the shape mid-frame.
        Shape built = staff;
        if (built == null) {   // mesh broken: the staff is invisible until the next reload
            return;
        }
        UUID owner = AngelStaffBond.owner(stack);
        Minecraft mc = Minecraft.m_91087_();
        // True only when the stack has an owner and it matches the player field's m_20148_, which
        // is what gates the swell and the tap.
        boolean mine = owner != null && mc.f_91074_ != null && owner.equals(mc.f_91074_.m_20148_());

        float flare = since(FLARES, owner, FLARE_MS);
        float dim = since(DIMS, owner, DIM_MS);
        // Your own staff swells for a moment after it returns.
        float ready = 0F;
        if (mine) {
            // Elapsed fraction of the 800 ms swell: a call 400 ms after returned gives t = 0.5,
            // and outside the range 0 to 1 ready stays 0.
            float t = (Util.m_137550_() - readyAt) / (float) READY_MS;
            ready = (t >= 0F && t < 1F) ? Mth.m_14031_(t * 3.1415927F) : 0F;
        }

        // The slot shows the same accent as the hand, but a picture never moves, so the glow has
        // to carry it.
        if (context == ItemDisplayContext.GUI) {
            // The time passed on is milliseconds modulo one hour in seconds, so it repeats within
            // 0 to 3600 and the pulses restart every hour.
            icon(pose, buffers, StaffLook.light(stack), Util.m_137550_() % 3_600_000L / 1000F,
                flare, dim, ready);
            return;
        }

        pose.m_85836_();
        pose.m_252880_(0.5F, 0.5F, 0.5F);   // mesh units are 1/16 of a block
        pose.m_85841_(0.0625F, 0.0625F, 0.0625F);

        // A tap dips your own staff in first person when it flares.
        if (context.m_269069_() && mine) {
            // Same shape of bump as ready, over 300 ms, moving the staff by up to 1.9 mesh units
            // along y.
            float tap = (Util.m_137550_() - tapAt) / (float) TAP_MS;
            if (tap >= 0F && tap < 1F) {
                pose.m_252880_(0F, -1.9F * Mth.m_14031_(tap * 3.1415927F), 0F);
            }
        }

        // The accent comes from the stack's own tag, so a staff with no teacher tag glows in WHIS.
        draw(pose, buffers, light, overlay, built, StaffLook.light(stack),
                Util.m_137550_() % 3_600_000L / 1000F, flare, dim, ready);
        pose.m_85849_();
    }

    /**
     * One inventory picture: the flat picture, then its light layer tinted by the accent and
     * stacked by strength, and a glow at the orb while the staff flares or swells.
     *
     * <p>The slot scales our pose matrix, so the picture's size on screen is recovered from the
     * matrix and the GUI scale. The larger picture is used only where it samples evenly.
     */
    private static void icon(PoseStack pose, MultiBufferSource buffers, int light, float seconds,
                             float flare, float dim, float ready) {
        PoseStack.Pose last = pose.m_85850_();
        Matrix4f matrix = last.m_252922_();
        // Length of the matrix's first row, which is the x scale whatever the rotation; the
        // picture's 0-to-1 quad therefore spans this many GUI units.
        float scaleX = (float) Math.sqrt(matrix.m00() * matrix.m00() + matrix.m01() * matrix.m01()
                + matrix.m02() * matrix.m02());
        // Multiplied by the window's GUI scale factor to give real pixels; for example, a scale of
        // 16 at GUI scale 2 gives 32 pixels.
        float pixels = scaleX * (float) Minecraft.m_91087_().m_91268_().m_85449_();
        ResourceLocation texture;
        float[] orb;

        // Pick the smaller picture unless the scale is a near-whole multiple of 32 pixels,
        // or large enough anyway.
        float oversample = pixels / 32F;
        // At 32 or 64 pixels the large picture is used, since the ratios 1.0 and 2.0 are whole,
        // while 48 pixels gives 1.5 and falls back to the 16-pixel one, as does anything under
        // 31.5.
        boolean large = pixels >= 31.5F && (Math.abs(oversample - Math.round(oversample)) < 0.02F
                || pixels >= 63.5F);
        texture = large ? ICON32 : ICON16;
        orb = large ? iconOrb32 : iconOrb16;

        VertexConsumer picture = buffers.m_6299_(RenderType.m_110497_(texture));
        // The second pass reverses the corner order, so the quad is wound both ways and shows from
        // either side.
        for (int turn = 0; turn < 2; turn++) {
            for (int c = 0; c < 4; c++) {
                // Corner c maps to (0,0), (1,0), (1,1) and (0,1); v is 1 - y, so the image's top
                // row sits at y = 1.
                int corner = turn == 0 ? c : 3 - c;
                float x = (corner == 1 || corner == 2) ? 1F : 0F;
                float y = corner >= 2 ? 1F : 0F;
                picture.m_252986_(matrix, x, y, 0.5F).m_85950_(1F, 1F, 1F, 1F)
                        .m_7421_(x, 1F - y).m_85969_(15728880).m_5752_();
            }
        }

        // Unpacks 0xRRGGBB into 0 to 1 channels; 0xFF8000 gives r = 1, g = 0.5 and b = 0.
        float r = ((light >> 16) & 0xFF) / 255F;
        float g = ((light >> 8) & 0xFF) / 255F;
        float b = (light & 0xFF) / 255F;
        float pulse = 0.5F + 0.5F * Mth.m_14031_(seconds * 2.1F);
        float lift = 1F - 0.7F * dim;
        // At rest with pulse at 1 this is 0.55; a fresh flare adds 0.9 to make 1.45, and a full
        // dim multiplies the whole by 0.3.
        float strength = (ICON_LIGHT * (0.86F + 0.14F * pulse) + 0.9F * flare + 0.35F * ready) * lift;
        VertexConsumer lights = buffers.m_6299_(RenderType.m_110488_(
                large ? ICON32_LIGHT : ICON16_LIGHT));
        // Each pass adds one layer at brightness min(1, what is left), so 1.45 draws a layer at 1
        // and then one at 0.45; the light pictures sit at z 0.51, just in front of the flat one at
        // 0.5.
        for (float left = strength; left > 0.004F; left -= 1F) {
            float k = Math.min(1F, left);
            for (int turn = 0; turn < 2; turn++) {
                for (int c = 0; c < 4; c++) {
                    int corner = turn == 0 ? c : 3 - c;
                    float x = (corner == 1 || corner == 2) ? 1F : 0F;
                    float y = corner >= 2 ? 1F : 0F;
                    lights.m_252986_(matrix, x, y, 0.51F).m_85950_(r * k, g * k, b * k, 1F)
                            .m_7421_(x, 1F - y).m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(15728880).m_5601_(0F, 0F, 1F).m_5752_();
                }
            }
        }

        // The flare or swell glow on the spot where the picture's orb sits.
        if (flare > 0.01F || ready > 0.01F) {
            // The orb's image position has its y flipped to match the quad, and the sprite sits at
            // z 0.52 above both layers, growing with flare and swell.
            sprite(last, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    orb[0], 1F - orb[1], 0.52F,
                    orb[2] * (1F + 1.1F * flare + 0.5F * ready), r, g, b,
                    (0.85F * flare + 0.35F * ready) * lift);
        }
    }

    /**
     * Draws the mesh through our pose. Every colour and light level is a parameter. A null mesh
     * draws nothing.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                            Shape built, int accent, float seconds,
                            float flare, float dim, float ready) {
        // Checks all three mesh inputs, since the orb parts can be loaded while the shape is not.
        if (built == null || orbGlass == null || orbSwirl == null) {
            return;
        }
            // uncoloured, shaded by the world
            VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
            // Body and ring share one buffer and both draw white; only their light value differs,
            // the ring taking the full-light value that corner also uses.
            part(pose.m_85850_(), solid, built.body(), 1F, 1F, 1F, 1F, light, overlay);

            part(pose.m_85850_(), solid, built.ring(), 1F, 1F, 1F, 1F, 15728880, overlay);

            // The accent colour from here on: the orb's glow, the flare's burst and the swirl.
            float r = ((accent >> 16) & 0xFF) / 255F;
            float g = ((accent >> 8) & 0xFF) / 255F;
            float b = (accent & 0xFF) / 255F;
            // The orb radius sets the size of both glows and the swirl's scale, so a larger orb in
            // the mesh scales every orb effect with it.
            float aurora = built.orbRadius();
            float pulse = 0.5F + 0.5F * Mth.m_14031_(seconds * 2.1F);
            float lift = 1F - 0.7F * dim;   // a dimmed staff's whole glow fades
            float x = built.orbX();
            // The orb's centre bobs by up to 0.07 units times the curve of seconds times 1.7, and
            // the glows and swirl follow it.
            float y = built.orbY() + 0.07F * Mth.m_14031_(seconds * 1.7F);
            float z = built.orbZ();
            VertexConsumer lights = buffers.m_6299_(RenderType.m_110488_(GLOW));
            // The orb's wide glow, then its brighter core.
            sprite(pose.m_85850_(), lights, x, y, z,
                    aurora * (3.4F + 0.5F * pulse + 2.6F * flare + 1.6F * ready), r, g, b,
                    (0.34F + 0.08F * pulse + 0.8F * flare + 0.35F * ready) * lift);
            // The core's colour is pulled toward white by 0.45 + 0.55 times each channel: a zero
            // channel becomes 0.45 and a full one stays 1, while its strength above 1 stacks
            // copies in sprite.
            sprite(pose.m_85850_(), lights, x, y, z,
                    aurora * (1.05F + 0.5F * flare), 0.45F + 0.55F * r, 0.45F + 0.55F * g,
                    0.45F + 0.55F * b, (1.1F + 0.6F * flare + 0.25F * ready) * lift);

            // The swirl inside the glass: tilted, turning and scaled to the orb.
            pose.m_85836_();
            pose.m_252880_(x, y, z);
            pose.m_85841_(aurora, aurora, aurora);
            pose.m_85836_();
            // A fixed 23-degree tilt, then a spin of 30 degrees per second that wraps at 360, for
            // a full turn every 12 seconds.
            pose.m_252781_(Axis.f_252403_.m_252977_(23F));
            pose.m_252781_(Axis.f_252436_.m_252977_(seconds * 30F % 360F));
            pose.m_85841_(0.82F, 0.82F, 0.82F);
            // The swirl's brightness is 0.6 of the accent, reduced by the same dim factor as the
            // glows.
            float vigour = 0.6F * lift;
            part(pose.m_85850_(), buffers.m_6299_(RenderType.m_110488_(TEXTURE)),
                    orbSwirl, r * vigour, g * vigour, b * vigour, 1F,
                    15728880, OverlayTexture.f_118083_);
            pose.m_85849_();

            // The glass, last.
            part(pose.m_85850_(), buffers.m_6299_(RenderType.m_110470_(TEXTURE)),
                    orbGlass, 1F, 1F, 1F, 1F, 15728880, OverlayTexture.f_118083_);
            // Closes the pose level opened before the swirl's translate, leaving the stack at the
            // depth it had when draw was called.
            pose.m_85849_();
    }


    /** Quads from the mesh: 8 numbers per vertex, the position, normal then UV each. */
    private static void part(PoseStack.Pose last, VertexConsumer out, float[] q,
                             float r, float g, float b, float a, int light, int overlay) {
        Matrix4f matrix = last.m_252922_();
        Matrix3f normal = last.m_252943_();
        // Reads one vertex per 8 floats (position, normal, then UV), and stops before any
        // incomplete trailing vertex.
        for (int i = 0; i + 7 < q.length; i += 8) {
            out.m_252986_(matrix, q[i], q[i + 1], q[i + 2]).m_85950_(r, g, b, a)
                    .m_7421_(q[i + 6], q[i + 7]).m_86008_(overlay).m_85969_(light)
                    .m_252939_(normal, q[i + 3], q[i + 4], q[i + 5]).m_5752_();
        }
    }

    /**
     * A camera-facing quad around a point, drawn in view space from the transformed centre and
     * facing both ways. {@code strength} stacks copies of the quad, so an additive glow can go
     * past full brightness.
     */
    private static void sprite(PoseStack.Pose last, VertexConsumer out, float x, float y, float z,
                               float radius, float r, float g, float b, float strength) {
        // Nothing to draw for a near-zero strength or a radius that is not positive.
        if (strength <= 0.004F || radius <= 0F) {
            return;
        }
        Matrix4f matrix = last.m_252922_();
        // Only the centre goes through the matrix; the corners are then offset in view space, so
        // the quad always faces the camera.
        Vector4f centre = new Vector4f(x, y, z, 1F).mul(matrix);
        // The size conversion must ignore the orientation, or the billboard shrinks as it turns
        float scaleX = (float) Math.sqrt(matrix.m00() * matrix.m00()
                + matrix.m01() * matrix.m01() + matrix.m02() * matrix.m02());
        // The world radius becomes a view-space half-width, so a radius of 2 under a scale of
        // 0.0625 gives 0.125.
        float half = radius * scaleX;
        // Each pass is a full-brightness copy until the remainder, so a strength of 2.3 draws
        // copies at 1, 1 and 0.3.
        for (float left = strength; left > 0.004F; left -= 1F) {
            float k = Math.min(1F, left);
            corner(out, centre.x() - half, centre.y() - half, centre.z(), 0F, 1F, r * k, g * k, b * k);
            corner(out, centre.x() + half, centre.y() - half, centre.z(), 1F, 1F, r * k, g * k, b * k);
            corner(out, centre.x() + half, centre.y() + half, centre.z(), 1F, 0F, r * k, g * k, b * k);
            corner(out, centre.x() - half, centre.y() + half, centre.z(), 0F, 0F, r * k, g * k, b * k);
            // The same four corners in reverse order make the back face, so the glow shows from
            // both sides.
            corner(out, centre.x() - half, centre.y() + half, centre.z(), 0F, 0F, r * k, g * k, b * k);
            corner(out, centre.x() + half, centre.y() + half, centre.z(), 1F, 0F, r * k, g * k, b * k);
            corner(out, centre.x() + half, centre.y() - half, centre.z(), 1F, 1F, r * k, g * k, b * k);
            corner(out, centre.x() - half, centre.y() - half, centre.z(), 0F, 1F, r * k, g * k, b * k);
        }
    }

    /** One vertex of a glow quad, at full light and with no overlay. */
    private static void corner(VertexConsumer out, float x, float y, float z, float u, float v,
                               float r, float g, float b) {
        // The position is passed unchanged because sprite has already placed it in view space.
        out.m_5483_(x, y, z).m_85950_(r, g, b, 1F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0F, 0F, 1F).m_5752_();
    }
}
