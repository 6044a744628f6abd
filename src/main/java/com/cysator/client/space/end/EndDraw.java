/*
 * Draws one frame of a body's final stages from a scene and its script frame. scene is the entry
 * point: it sends stars to star, and for worlds it works out centre, axes, light and sunlight,
 * either from the living body or from values kept on the scene. It then queues shader cards,
 * through SpaceVisuals.later for blended layers and SpaceVisuals.solid for broken pieces. Each job
 * first runs a Runnable that sets the uniforms its cards share, then sets its own per-card ones.
 * The scene object holds the shared state: its look, pieces, seed matrices, world-space axes,
 * lamp, sunlight, ring and strike direction are filled on first need and reused on later frames,
 * while cover and coverInto turn a view-space sphere into a camera-facing square card.
 */
package com.cysator.client.space.end;

import com.butterjaffa.noeabosses.CelestialDestructionStyle;
import com.butterjaffa.noeabosses.client.CelestialVisual;
import com.butterjaffa.noeabosses.client.DeepSpaceSphereRenderer;
import com.cysator.UltraClientConfig;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.space.BodyLook;
import com.cysator.client.space.SpaceMaps;
import com.cysator.client.space.SpaceNoise;
import com.cysator.client.space.SpaceVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the end of a celestial body: a star's nova and flash, or a world drawn whole
 * or in pieces, with its rings and its fire, dust and flash cards.
 *
 * All of it is reached through {@link SpaceVisuals#later} and
 * {@link SpaceVisuals#solid}.
 */
@OnlyIn(Dist.CLIENT)
final class EndDraw {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private EndDraw() {
    }

    /**
     * Pose passed to every card whose centre is already in view space, so no further transform is
     * applied; it is shared by all jobs and must not be changed.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * Uniform names of the seed matrices; the array length fixes how many matrices seedMatrices
     * builds and the world job uploads, which gives room for 28 plate directions.
     */
    private static final String[] SEED_NAMES =
            {"SeedsA", "SeedsB", "SeedsC", "SeedsD", "SeedsE", "SeedsF", "SeedsG"};

    /**
     * Reused for the card a piece is drawn on, read on every use. It must not be held.
     */
    private static final float[] CARD = new float[4];

    /**
     * The light direction used when nothing else is known.
     */
    private static final Vec3 DEFAULT_LAMP = new Vec3(-0.4, 0.3, -1.0).m_82541_();

    // ===== Cover geometry ==================================================================

    private static float channel(final int rgb, final int shift) {
        // Extracts one 8-bit channel as a value from 0 to 1; for 0x336699 a shift of 16 gives 0x33
        // = 51, which is 0.2, a shift of 8 gives green and 0 gives blue.
        return ((rgb >> shift) & 0xFF) / 255.0F;
    }

    /**
     * Mixes two packed RGB colours channel by channel and rounds; t of 0 gives a and 1 gives b,
     * and bits above the low 24 are dropped, so the result has no alpha byte. Example:
     * blend(0xFF0000, 0x0000FF, 0.5) gives red round(127.5) = 128 and blue 128, that is 0x800080.
     */
    private static int blend(final int a, final int b, final float t) {
        final int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        final int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        final int blue = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | blue;
    }

    /**
     * Writes into {@code out} the card covering a sphere of the given radius at a
     * view-space point: its centre x and y, its depth and its half size. Returns
     * {@code false} when the sphere is behind the camera.
     *
     * <p>The card is made five percent larger than the sphere's disc.
     */
    private static boolean coverInto(final float cx, final float cy, final float cz,
                                     final float radius,
                                     final float[] out) {
        // Same rules as cover, but it allocates nothing, which lets the solid job call it once per
        // piece on the shared CARD.
        final float distance = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        // Within 1.02 radii the sphere surrounds the eye, so a view-filling card is placed at the
        // centre's depth, clamped to at least 0.5 so it never sits at the eye, with a half size of
        // six times that depth.
        if (distance <= radius * 1.02F) {
            final float depth = Math.max(-cz, 0.5F);
            out[0] = 0.0F;
            out[1] = 0.0F;
            out[2] = -depth;
            out[3] = depth * 6.0F;
            return true;
        }
        // View space looks down negative z, so a centre less than 0.05 in front of the camera
        // counts as behind it and the caller draws nothing.
        if (cz > -0.05F) {
            return false;
        }
        final float depth = -cz;
        // centreAngle is the angle from the view axis to the centre and discAngle is the sphere's
        // angular radius seen from the eye; both inputs are clamped so rounding cannot push acos
        // or asin outside their domain.
        final double centreAngle = Math.acos(Math.max(-1.0, Math.min(1.0, depth / distance)));
        final double discAngle = Math.asin(Math.min(1.0, radius / distance));
        // Near 90 degrees the tangent grows without bound, so past 80 degrees the card falls back
        // to filling the view instead of being sized from it.
        if (centreAngle + discAngle > Math.toRadians(80.0)) {
            out[0] = 0.0F;
            out[1] = 0.0F;
            out[2] = -depth;
            out[3] = depth * 6.0F;
            return true;
        }

        // Example: centre (0, 0, -10) and radius 1 give centreAngle 0 and discAngle asin(0.1), so
        // half is 10 × 0.1005 × 1.05 ≈ 1.055 and the card is {0, 0, -10, 1.055}.
        final float half = depth * (float) (Math.tan(centreAngle + discAngle) - Math.tan(centreAngle)) * 1.05F;
        out[0] = cx;
        out[1] = cy;
        out[2] = -depth;
        // The floor of 5 percent of the radius keeps the card from collapsing when the tangent
        // difference rounds toward zero.
        out[3] = Math.max(half, radius * 0.05F);
        return true;
    }

    /**
     * The card covering a sphere of the given radius at a view-space centre, as
     * centre x, centre y, depth and half size, or {@code null} when it is behind the
     * camera.
     */
    private static float[] cover(final Vector3f centre, final float radius) {
        // Returns a fresh array on each call, so the result can be captured by a queued job,
        // unlike CARD.
        final float distance = centre.length();
        if (distance <= radius * 1.02F) {
            final float depth = Math.max(-centre.z, 0.5F);
            // The camera is inside the reach: the card fills the screen.
            return new float[]{0.0F, 0.0F, -depth, depth * 6.0F};
        }
        if (centre.z > -0.05F) {
            return null;
        }

        final float depth = -centre.z;
        final double centreAngle = Math.acos(Math.max(-1.0, Math.min(1.0, depth / distance)));
        final double discAngle = Math.asin(Math.min(1.0, radius / distance));
        if (centreAngle + discAngle > Math.toRadians(80.0)) {
            // Too far off the view axis: the card fills the screen instead.
            return new float[]{0.0F, 0.0F, -depth, depth * 6.0F};
        }

        // An off-axis centre gets a wider card, because the tangent rises faster away from the
        // axis. Example: centre (6, 0, -8) and radius 1 give distance 10, centreAngle 0.6435 and
        // tangents 0.75 and about 0.92, so half ≈ 8 × 0.17 × 1.05 ≈ 1.43, against 1.055 on the
        // axis.
        final float half = depth * (float) (Math.tan(centreAngle + discAngle) - Math.tan(centreAngle)) * 1.05F;
        return new float[]{centre.x, centre.y, -depth, Math.max(half, radius * 0.05F)};
    }

    // ===== Pieces ==========================================================================

    /**
     * Packs each plate's seed direction into the seven matrices the world shader
     * reads, four plates per matrix. It is laid out once per body.
     */
    private static Matrix4f[] seedMatrices(final EndPieces parts) {
        // Plate i sits in matrix i / 4, column i % 4, because JOML's set(float[]) reads
        // column-major; its seed direction fills x, y and z and w stays zero. Example: plate 5
        // lands in SeedsB, column 1. With 12 plates, SeedsD to SeedsG hold filler only, and plates
        // past the 28th are not packed.
        final Matrix4f[] out = new Matrix4f[SEED_NAMES.length];
        for (int m = 0; m < out.length; m++) {
            final float[] v = new float[16];
            for (int c = 0; c < 4; c++) {
                final int i = m * 4 + c;
                if (i < parts.plates) {
                    v[c * 4] = parts.seed[i * 3];
                    v[c * 4 + 1] = parts.seed[i * 3 + 1];
                    v[c * 4 + 2] = parts.seed[i * 3 + 2];
                } else {
                    // Slots without a plate point straight down.
                    v[c * 4 + 1] = -1.0F;
                }
            }
            out[m] = new Matrix4f().set(v);
        }
        return out;
    }

    /**
     * A ring normal tilted back from the view direction and turned around it by the
     * seed.
     */
    private static Vector3f ringNormal(final Vector3f centre, final float seed) {
        // The direction from the eye to the centre; a centre at the eye falls back to straight
        // ahead, negative z.
        final Vector3f towards = new Vector3f(centre);
        if (towards.lengthSquared() < 1.0e-8F) {
            towards.set(0.0F, 0.0F, -1.0F);
        }
        towards.normalize();

        // side and up complete a frame around the view line; looking straight along the y axis
        // makes the cross product vanish, so x is used instead.
        Vector3f side = new Vector3f(towards).cross(0.0F, 1.0F, 0.0F);
        if (side.lengthSquared() < 1.0e-6F) {
            side = new Vector3f(1.0F, 0.0F, 0.0F);
        }
        side.normalize();
        final Vector3f up = new Vector3f(side).cross(towards).normalize();

        // The result is -0.55 of the view line plus 0.84 in the perpendicular plane, turned by
        // seed × 2.7 radians. Before normalising its length is about 1.004, and it leans about 57
        // degrees (atan of 0.84 / 0.55) from the direction back toward the eye; the same seed
        // always gives the same tilt.
        final double turn = (double) seed * 2.7;
        return new Vector3f(towards).mul(-0.55F)
                .add(side.mul((float) Math.cos(turn) * 0.84F))
                .add(up.mul((float) Math.sin(turn) * 0.84F))
                .normalize();
    }

    /**
     * Re-expresses a direction between view space and the world's axes, and back.
     */
    private static Vector3f toWorld(final Vector3f viewDirection, final Vector3f vx,
                                    final Vector3f vy, final Vector3f vz) {
        // Dotting with the world axes seen in view space gives the direction's world components,
        // and toView sums the axes weighted by those components. The two undo each other only
        // while vx, vy and vz are mutually perpendicular unit vectors; scene normalises them but
        // does not make them perpendicular.
        return new Vector3f(viewDirection.dot(vx), viewDirection.dot(vy), viewDirection.dot(vz));
    }

    /**
     * Rebuilds the axes, lamp and ring normal each frame from the world-space copies kept on the
     * scene, so they follow the camera as it turns.
     */
    private static Vector3f toView(final Vector3f world, final Vector3f vx,
                                   final Vector3f vy, final Vector3f vz) {
        return new Vector3f(vx).mul(world.x).add(new Vector3f(vy).mul(world.y))
                .add(new Vector3f(vz).mul(world.z));
    }

    /**
     * The suns: the living star while it breaks, then its nova and its flash.
     */
    private static void star(final EndScenes.Scene scene, final EndScript.Frame f,
                             final PoseStack poseStack, final MultiBufferSource bufferSource,
                             final float radius, final Vec3 eye, final float time,
                             final float veil, final float fade, final float seconds,
                             final float quality, final Vector3f vx, final Vector3f vy, final Vector3f vz) {
        // The local nova holds EndShaders.burst, which draws the flash card, and novaNova holds
        // EndShaders.nova, which draws the expanding card.
        final ShaderInstance nova = EndShaders.burst;
        final ShaderInstance novaNova = EndShaders.nova;
        final int colour = CelestialVisual.starColor(scene.palette);

        // While the star lives it is shaken by radius × f.shake along three sines of different
        // rates, so the three axes do not move in step; the pose change is undone in the finally
        // block.
        if (f.living) {
            poseStack.m_85836_();
            final float jar = radius * f.shake;
            poseStack.m_85837_(Math.sin(time * 2.3F) * jar, Math.sin(time * 2.9F + 1.0F) * jar,
                    Math.sin(time * 1.9F + 2.0F) * jar);
            // The living star is drawn breaking by the frame's agony.
            SpaceVisuals.breaking(f.agony);
            // breaking is reset to zero in finally, so a failure inside living cannot leave later
            // bodies drawn breaking.
            try {
                SpaceVisuals.living(poseStack, bufferSource, scene.id, scene.seed, scene.kind,
                        scene.palette, radius * f.size, time, eye);
            } finally {
                SpaceVisuals.breaking(0.0F);
                poseStack.m_85849_();
            }
        }

        // The centre is read after the shake is undone, so the nova and flash stay steady while
        // the living star jitters; depth here is the straight-line distance, not the z value.
        final Vector3f centre = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
        final float depth = centre.length();
        final boolean whole = f.mend > 0.0F || f.whole;
        // floorMod keeps negative seeds non-negative, so the value lies from 0 to 9972 / 97 ≈
        // 102.8. Example: seed 10000 gives 27 and 27 / 97 ≈ 0.278.
        final float seed = Math.floorMod(scene.seed, 9973L) / 97.0F;

        // The nova card starts once the frame's clock reaches zero and is skipped for a whole
        // star; the queued job reads f.since, f.mend and the other frame fields when it runs, not
        // when it is queued.
        if (f.since >= 0.0F && !f.whole) {
            final float[] card = cover(centre, radius * f.reachVolume);
            if (card != null) {
                SpaceVisuals.later(() -> {
                    novaNova.m_173350_("Sampler2", SpaceNoise.texture());
                    novaNova.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
                    novaNova.m_173356_("Radius").m_5985_(radius);
                    novaNova.m_173356_("AxisX").m_5889_(vx.x, vx.y, vx.z);
                    novaNova.m_173356_("AxisY").m_5889_(vy.x, vy.y, vy.z);
                    novaNova.m_173356_("AxisZ").m_5889_(vz.x, vz.y, vz.z);
                    CinemaShaders.rgb(novaNova, "Tint", colour);
                    novaNova.m_173356_("Since").m_5985_(f.since);
                    novaNova.m_173356_("Amount").m_5985_(1.0F);
                    novaNova.m_173356_("Mend").m_5985_(f.mend);
                    novaNova.m_173356_("Seed").m_5985_(seed);
                    novaNova.m_173356_("Time").m_5985_(seconds);
                    novaNova.m_173356_("Fade").m_5985_(fade);
                    novaNova.m_173356_("Quality").m_5985_(quality);
                    CinemaShaders.card(novaNova, IDENTITY, card[0], card[1], card[2], card[3],
                            CinemaShaders.Blend.PREMULTIPLIED, true);
                });
            }
        }

        // The flash is used while mending, or while a flash is set and f.since lies between -1.3
        // and 7.0; it is queued only when the centre is in front of the camera or the camera is
        // within three radii of it.
        final boolean lamps = f.mend > 0.0F || (f.flash > 0.0F && f.since > -1.3F && f.since < 7.0F);
        if (lamps && (centre.z < 0.0F || depth < radius * 3.0F)) {
            // A view-filling card is placed d in front of the eye: the depth minus two radii, but
            // at least 0.3. Example: depth 50 and radius 5 give d 40 and a half size of 240.
            final float d = Math.max(0.3F, depth - radius * 2.0F);
            // With the impact setting off, the veil uniform is forced to zero.
            final float veilSoft = UltraClientConfig.destructionImpact() ? veil : 0.0F;
            SpaceVisuals.later(() -> {
                nova.m_173350_("Sampler2", SpaceNoise.texture());
                nova.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
                nova.m_173356_("Radius").m_5985_(radius);
                nova.m_173356_("AxisX").m_5889_(vx.x, vx.y, vx.z);
                nova.m_173356_("AxisY").m_5889_(vy.x, vy.y, vy.z);
                nova.m_173356_("AxisZ").m_5889_(vz.x, vz.y, vz.z);
                nova.m_173356_("SunDir").m_5889_(0.0F, 0.0F, 0.0F);
                nova.m_173356_("Sunlight").m_5889_(1.0F, 1.0F, 1.0F);
                nova.m_173356_("RingNormal").m_5889_(0.3F, 0.9F, 0.3F);
                CinemaShaders.rgb(nova, "Core", colour);
                CinemaShaders.rgb(nova, "Dust", colour);
                nova.m_173356_("Air").m_5889_(0.0F, 0.0F, 0.0F);
                // A whole star gets a cooler tint; Amounts carries the flash boosted by 1.3 with
                // the mend last, and Great set to 1 with fixed sun and ring values marks this as a
                // star's flash.
                if (whole) {
                    nova.m_173356_("Tint").m_5889_(0.9F, 0.96F, 1.0F);
                } else {
                    nova.m_173356_("Tint").m_5889_(1.0F, 0.98F, 0.94F);
                }
                nova.m_173356_("Amounts").m_5805_(f.flash * 1.3F, 0.0F, 0.0F, f.mend);
                nova.m_173356_("Since").m_5985_(f.since);
                nova.m_173356_("Veil").m_5985_(veilSoft);
                nova.m_173356_("Great").m_5985_(1.0F);
                nova.m_173356_("Seed").m_5985_(seed);
                nova.m_173356_("Time").m_5985_(seconds);
                nova.m_173356_("Fade").m_5985_(fade);
                nova.m_173356_("Quality").m_5985_(quality);
                nova.m_173356_("Layer").m_5985_(1.0F);
                CinemaShaders.card(nova, IDENTITY, 0.0F, 0.0F, -d, d * 6.0F,
                        CinemaShaders.Blend.PREMULTIPLIED, true);
            });
        }
    }

    /**
     * displayScale turns scene.radius into view units. A world's frame then runs in order: look
     * and maps, fire and dust colours, body frame (living or kept), strike, pieces, and finally
     * rings, smoke and flash cards.
     */
    static void scene(final EndScenes.Scene scene, final EndScript.Frame f,
                      final PoseStack poseStack, final MultiBufferSource bufferSource,
                      final float displayScale,
                      final Vec3 eye, final float time, final float veil, final float fade) {
        final ShaderInstance globes = EndShaders.world;
        final ShaderInstance nova = EndShaders.burst;

        // The world axes as seen in view space.
        final Matrix4f view = poseStack.m_85850_().m_252922_();
        // Transforming each world axis as a direction by the view matrix gives that axis in view
        // space; the three vectors drive toWorld and toView.
        final Vector3f vx = view.transformDirection(new Vector3f(1, 0, 0)).normalize();
        final Vector3f vy = view.transformDirection(new Vector3f(0, 1, 0)).normalize();
        final Vector3f vz = view.transformDirection(new Vector3f(0, 0, 1)).normalize();

        float radius = scene.radius * displayScale;
        // Example: time 80000 gives 4000, which wraps to 400, so the shader's Time stays below
        // 3600.
        final float seconds = (time / 20.0F) % 3600.0F;
        // Fast graphics send Quality 0 and every other setting sends 1; the solid job also uses
        // this value to halve the shard count.
        final float quality = Minecraft.m_91087_().f_91066_.m_232060_().m_231551_()
                == GraphicsStatus.FAST ? 0.0F : 1.0F;
        final boolean airless = scene.kind == 1;

        Vector3f centre;
        Vector3f ax;
        Vector3f ay;
        Vector3f az;
        Vector3f light;
        float[] sun;

        // Stars are drawn on their own.
        if (scene.kind == 4) {
            star(scene, f, poseStack, bufferSource, radius, eye, time, veil, fade, seconds, quality, vx, vy, vz);
            return;
        }

        // The look is built once per scene and reused on later frames.
        if (scene.look == null) {
            scene.look = BodyLook.world(scene.id, scene.seed, scene.kind, scene.palette);
        }
        final BodyLook.World look = scene.look;
        // The body's surface maps; `ready` blends their land colour in.
        final SpaceMaps.World maps = SpaceMaps.world(scene.id, scene.seed, look.moon, scene.palette,
                look.picture,
                look.picture >= 0
                        ? DeepSpaceSphereRenderer.Planet.textureFor(scene.id, scene.kind) : null);
        // When maps is null, ready is 0, land stays look.land and the world shader samples the
        // noise texture in place of the surface maps. Example: with ready at 0.25, land moves a
        // quarter of the way to maps.landColour.
        final float ready = maps == null ? 0.0F : maps.ready();
        final int land = maps == null ? look.land : blend(look.land, maps.landColour, ready);
        // Air is 0 for a body with no air, which makes every Air channel 0; a body with a picture
        // or a moon uses the scene palette instead of the look's airPalette.
        final int air = look.air > 0.0F ? CelestialVisual.air(scene.id,
                look.picture < 0 && !look.moon ? look.airPalette : scene.palette) : 0;
        // Fire and dust colours mixed from the destruction style and the land.
        final CelestialDestructionStyle style = CelestialDestructionStyle.of(
                scene.id, scene.kind, scene.palette);
        // core keeps 62 percent of a fixed orange and takes 38 percent of the style's core; dust
        // mixes half style dust with half land, then darkens it 20 percent toward black.
        final int core = blend(0xFF9A3C, style.core, 0.38F);
        final int dust = blend(blend(style.dust, land, 0.5F), 0x000000, 0.2F);
        // Same formula as the star's seed; it seeds the rings, the burst shader and ringNormal.
        final float burstSeed = Math.floorMod(scene.seed, 9973L) / 97.0F;

        // Shaken like the star but at different rates; the pose change is undone in finally before
        // the result is checked.
        if (f.living) {
            poseStack.m_85836_();
            final float jar = radius * f.shake;
            poseStack.m_85837_(Math.sin(time * 2.1F) * jar, Math.sin(time * 2.7F + 1.0F) * jar,
                    Math.sin(time * 1.7F + 2.0F) * jar);
            SpaceVisuals.Living living;
            try {
                living = SpaceVisuals.living(poseStack, bufferSource, scene.id, scene.seed,
                        scene.kind, scene.palette, radius, time, eye);
            } finally {
                poseStack.m_85849_();
            }
            // When the living body yields nothing, no card of any kind is drawn for this frame.
            if (living == null) {
                return;
            }
            // The living body's own centre, radius, axes and light replace those worked out here,
            // which is why radius is not final.
            centre = living.centre;
            radius = living.radius;
            ax = living.x;
            ay = living.y;
            az = living.z;
            light = living.light;
            sun = living.sunlight;

            // Keep the axes and the light in world space for the frames after the
            // living body is gone.
            scene.axisX = toWorld(ax, vx, vy, vz);
            scene.axisY = toWorld(ay, vx, vy, vz);
            scene.axisZ = toWorld(az, vx, vy, vz);
            // A zero light is not kept, so a later frame without the living body falls back
            // through lastLight, the system lamp and DEFAULT_LAMP.
            scene.lamp = light.lengthSquared() > 1.0e-8F ? toWorld(light, vx, vy, vz) : null;
            scene.sunlight = sun;

            // The ring direction and jade flag are stored only when the living body reports a
            // ring; otherwise earlier values stay.
            if (living.ring != null) {
                scene.ringWorld = toWorld(living.ring, vx, vy, vz);
                scene.jade = living.jade;
            }
        } else {
            // Without the living body, the centre is the pose's origin in view space.
            centre = view.transformPosition(new Vector3f());
            // Shaken the same way the living body is.
            if (f.shake > 0.0F) {
                final float jar = radius * f.shake;
                centre.add((float) Math.sin(time * 2.1F) * jar,
                        (float) Math.sin(time * 2.7F + 1.0F) * jar,
                        (float) Math.sin(time * 1.7F + 2.0F) * jar);
            }
            // Without kept axes, turn them around Y by the seed.
            if (scene.axisX == null) {
                // Example: seed -30 gives floorMod 330, so the body is turned 330 degrees around
                // y; axisX and axisZ stay horizontal and perpendicular.
                final float angle = (float) Math.toRadians(Math.floorMod(scene.seed, 360L));
                scene.axisX = new Vector3f((float) Math.cos(angle), 0.0F, (float) -Math.sin(angle));
                scene.axisY = new Vector3f(0.0F, 1.0F, 0.0F);
                scene.axisZ = new Vector3f((float) Math.sin(angle), 0.0F, (float) Math.cos(angle));
            }
            // Without a kept light, take the last one seen, the system's lamp, or the
            // default.
            if (scene.lamp == null) {
                final Vec3 last = SpaceVisuals.lastLight(scene.id);
                final float[] lamp = SpaceVisuals.lampOf(scene.x, scene.y, scene.z);
                // A usable last light is normalised before it is kept; the system lamp's first
                // three values are used as given.
                if (last != null && last.m_82556_() > 1.0e-8) {
                    final Vec3 d = last.m_82541_();
                    scene.lamp = new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_);
                } else if (lamp != null) {
                    scene.lamp = new Vector3f(lamp[0], lamp[1], lamp[2]);
                } else {
                    scene.lamp = new Vector3f(
                            (float) DEFAULT_LAMP.f_82479_,
                            (float) DEFAULT_LAMP.f_82480_,
                            (float) DEFAULT_LAMP.f_82481_);
                }
                // Sunlight comes from the system lamp's last three values, or white when there is
                // no lamp; sunlight already kept is left alone.
                if (scene.sunlight == null) {
                    scene.sunlight = lamp != null
                            ? new float[]{lamp[3], lamp[4], lamp[5]}
                            : new float[]{1.0F, 1.0F, 1.0F};
                }
            }
            // Covers a scene whose lamp was kept but whose sunlight never was.
            if (scene.sunlight == null) {
                scene.sunlight = new float[]{1.0F, 1.0F, 1.0F};
            }
            // Rebuilt from the world-space copies on every frame without the living body.
            ax = toView(scene.axisX, vx, vy, vz);
            ay = toView(scene.axisY, vx, vy, vz);
            az = toView(scene.axisZ, vx, vy, vz);
            light = toView(scene.lamp, vx, vy, vz);
            sun = scene.sunlight;
        }

        // The strike direction in the body's own axes, worked out once.
        if (scene.strikeBody == null) {
            // The world strike direction is projected onto the body's axes once and cached; both
            // branches above have set the axes by now, and a strike that projects to nothing falls
            // back to the body's z axis.
            scene.strikeBody = new Vector3f(
                    scene.strikeWorld.dot(scene.axisX),
                    scene.strikeWorld.dot(scene.axisY),
                    scene.strikeWorld.dot(scene.axisZ));
            if (scene.strikeBody.lengthSquared() < 1.0e-6F) {
                scene.strikeBody.set(0.0F, 0.0F, 1.0F);
            }
            scene.strikeBody.normalize();
        }
        final Vector3f strike = scene.strikeBody;

        // An unchanging copy of radius, which the living branch may reassign, so the queued
        // lambdas can capture it.
        float viewRadius = radius;

        final boolean whole = f.mend > 0.0F || f.whole;
        final float distance = centre.length();
        // Pieces and seed matrices are made together on first need: 12 plates for airless worlds
        // and 22 otherwise, both within the 28 seed slots.
        if (scene.pieces == null) {
            scene.pieces = new EndPieces(scene.seed, airless ? 12 : 22);
            scene.seeds = seedMatrices(scene.pieces);
        }
        final EndPieces parts = scene.pieces;
        final Matrix4f[] seeds = scene.seeds;

        // The world shader runs while the body lives or lies in pieces; f.pieces chooses the solid
        // path.
        if (f.living || f.pieces) {
            final boolean solid = f.pieces;

            // Sets every uniform that the whole-body card and each piece card share; each job runs
            // it first, then sets Piece and draws, and it reads f's fields when the job runs.
            final Runnable told = () -> {
                final DynamicTexture noise = SpaceNoise.texture();
                globes.m_173350_("Sampler0", maps == null ? noise : maps.data);
                globes.m_173350_("Sampler1", maps == null ? noise : maps.colour);
                globes.m_173350_("Sampler2", noise);
                globes.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
                globes.m_173356_("Radius").m_5985_(viewRadius);
                globes.m_173356_("AxisX").m_5889_(ax.x, ax.y, ax.z);
                globes.m_173356_("AxisY").m_5889_(ay.x, ay.y, ay.z);
                globes.m_173356_("AxisZ").m_5889_(az.x, az.y, az.z);
                globes.m_173356_("SunDir").m_5889_(light.x, light.y, light.z);
                globes.m_173356_("Sunlight").m_5889_(sun[0], sun[1], sun[2]);
                globes.m_173356_("Strike").m_5889_(strike.x, strike.y, strike.z);
                CinemaShaders.rgb(globes, "Land", land);
                CinemaShaders.rgb(globes, "Water", look.water);
                globes.m_173356_("Air").m_5889_(
                        channel(air, 16), channel(air, 8), channel(air, 0));
                globes.m_173356_("Stage").m_5805_(f.front, f.blow, f.joints, f.core);
                // The lift only applies when the body is drawn in pieces.
                globes.m_173356_("Motion").m_5805_(solid ? f.lift : 0.0F, f.spin, f.cold, f.shards);
                // Packs sea level, air amount, map readiness and the plate count as a float.
                globes.m_173356_("Body").m_5805_(look.seaLevel, look.air, ready, parts.plates);
                // A whole body gets a cool fixed fire colour instead of the mixed core colour;
                // f.fireLight stays in the last slot either way.
                if (whole) {
                    globes.m_173356_("Fire").m_5805_(0.8F, 0.95F, 1.0F, f.fireLight);
                } else {
                    globes.m_173356_("Fire").m_5805_(
                            channel(core, 16), channel(core, 8), channel(core, 0), f.fireLight);
                }
                // The seed matrices are built once but uploaded in every job.
                for (int m = 0; m < SEED_NAMES.length; m++) {
                    globes.m_173356_(SEED_NAMES[m]).m_5679_(seeds[m]);
                }
                globes.m_173356_("Seed").m_5889_(look.seed[0], look.seed[1], look.seed[2]);
                globes.m_173356_("Time").m_5985_(seconds);
                globes.m_173356_("Fade").m_5985_(fade);
                globes.m_173356_("Quality").m_5985_(quality);
            };

            if (!solid) {
                // The whole body is one blended card covering 1.4 radii, and a Piece of all zeros
                // tells the shader to draw it whole.
                final float[] card = cover(centre, viewRadius * 1.4F);
                if (card != null) {
                    SpaceVisuals.later(() -> {
                        told.run();
                        globes.m_173356_("Piece").m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
                        CinemaShaders.card(globes, IDENTITY, card[0], card[1], card[2], card[3],
                                CinemaShaders.Blend.PREMULTIPLIED, true);
                    });
                }
            } else {
                // These frame values are copied now, so the solid job uses this frame's lift,
                // spin, shards and core size even though told reads f when it runs.
                final float lift = f.lift;
                final float spin = f.spin;
                final float shards = f.shards;
                final float coreSize = f.core;
                // Fewer shards on fast graphics, none before they are thrown.
                final int rocks = shards > 0.0F ? (quality < 0.5F ? 20 : 40) : 0;

                // The size of a pixel at unit depth.
                final float pixel = 2.0F * CinemaShaders.tanHalfFov()
                        / Math.max(1, Minecraft.m_91087_().m_91268_().m_85442_());

                SpaceVisuals.solid(() -> {
                    told.run();

                    // The core first, then the plates, then the shards, each on its own card.
                    final float[] card = CARD;
                    // The core card covers 62 percent of the radius and is drawn only once the
                    // core size passes 0.02; Piece kind 3 marks it.
                    if (coreSize > 0.02F && coverInto(centre.x, centre.y, centre.z, viewRadius * 0.62F, card)) {
                        globes.m_173356_("Piece").m_5805_(3.0F, 0.0F, 0.0F, 0.0F);
                        CinemaShaders.solidCard(globes, IDENTITY, card[0], card[1], card[2], card[3], true);
                    }

                    for (int i = 0; i < parts.plates; i++) {
                        final int at = i * 3;
                        // A plate moves lift × share along its seed and lift × aside along its
                        // side direction. Example: lift 0.5, share 1 and aside 0 carry it from 0.8
                        // to 1.3 radii out along its seed.
                        final float along1 = lift * parts.share[i];
                        final float across1 = lift * parts.aside[i];
                        final float mx = parts.seed[at] * along1 + parts.side[at] * across1;
                        final float my = parts.seed[at + 1] * along1 + parts.side[at + 1] * across1;
                        final float mz = parts.seed[at + 2] * along1 + parts.side[at + 2] * across1;
                        final float bx = parts.seed[at] * 0.8F + mx;
                        final float by = parts.seed[at + 1] * 0.8F + my;
                        final float bz = parts.seed[at + 2] * 0.8F + mz;
                        // The body-space point goes through the axes, is scaled by viewRadius and
                        // is offset by the centre, which gives the view-space point the card is
                        // sized around.
                        final float px = centre.x + (ax.x * bx + ay.x * by + az.x * bz) * viewRadius;
                        final float py = centre.y + (ax.y * bx + ay.y * by + az.y * bz) * viewRadius;
                        final float pz = centre.z + (ax.z * bx + ay.z * by + az.z * bz) * viewRadius;
                        if (coverInto(px, py, pz, viewRadius * parts.plateReach, card)) {
                            // Piece kind 1 carries the plate index and spin × turn; PieceMove
                            // holds only the motion, not the plate's resting position.
                            globes.m_173356_("Piece").m_5805_(1.0F, i, spin * parts.turn[i], 0.0F);
                            globes.m_173356_("PieceMove").m_5889_(mx, my, mz);
                            globes.m_173356_("PieceAxis").m_5889_(parts.axis[at], parts.axis[at + 1], parts.axis[at + 2]);
                            CinemaShaders.solidCard(globes, IDENTITY, card[0], card[1], card[2], card[3], true);
                        }
                    }
                    // The shard arrays are read for indices up to 39 (three floats per direction
                    // and axis, four per rand), so EndPieces must hold at least 40 shards whenever
                    // shards is above zero.
                    for (int k = 0; k < rocks; k++) {
                        final int at = k * 3;
                        // The shard's distance from the centre in radii. Example: shards 1 and
                        // speed 0.5 give 1.24.
                        final float out = 0.74F + shards * parts.shardSpeed[k];
                        final float bx = parts.shardDir[at] * out;
                        final float by = parts.shardDir[at + 1] * out;
                        final float bz = parts.shardDir[at + 2] * out;
                        final float px = centre.x + (ax.x * bx + ay.x * by + az.x * bz) * viewRadius;
                        final float py = centre.y + (ax.y * bx + ay.y * by + az.y * bz) * viewRadius;
                        final float pz = centre.z + (ax.z * bx + ay.z * by + az.z * bz) * viewRadius;
                        final float size = parts.shardSize[k];

                        // Only shards in front of the camera are drawn.
                        if (pz > -0.05F) {
                            // Needed even though coverInto checks depth, because a shard whose
                            // reach encloses the eye would otherwise get a view-filling card while
                            // its centre lies behind.
                            continue;
                        }
                        // Shards under half a pixel are skipped.
                        if (size * viewRadius < -pz * pixel * 0.5F) {
                            // The limit grows with depth. Example: viewRadius 10 and size 0.01
                            // give 0.1; with a pixel of 0.001, the limit at pz -300 is 0.15 and
                            // the shard is skipped, while at -100 the limit is 0.05 and the shard
                            // is drawn.
                            continue;
                        }

                        if (coverInto(px, py, pz, viewRadius * size * 1.75F, card)) {
                            // Kind 2 adds k to the angle, so shards with equal turn still differ,
                            // and passes the size in the last slot; PieceMove holds the full
                            // body-space position, unlike for plates.
                            globes.m_173356_("Piece").m_5805_(2.0F, k, spin * parts.shardTurn[k] + (float) k, size);
                            globes.m_173356_("PieceMove").m_5889_(bx, by, bz);
                            globes.m_173356_("PieceAxis").m_5889_(parts.shardAxis[at], parts.shardAxis[at + 1], parts.shardAxis[at + 2]);
                            globes.m_173356_("PieceRand").m_5805_(
                                    parts.shardRand[k * 4], parts.shardRand[k * 4 + 1],
                                    parts.shardRand[k * 4 + 2], parts.shardRand[k * 4 + 3]);
                            CinemaShaders.solidCard(globes, IDENTITY, card[0], card[1], card[2], card[3], true);
                        }
                    }
                });
            }
        }

        // A ringed world's rings swell and fade once it breaks, and come back as it mends.
        if (f.pieces && scene.kind == 3 && scene.ringWorld != null && CinemaShaders.rings != null) {
            // Example: since 2 and mend 0 give swell 1 + 1.7 × (1 − e^-1.4) ≈ 2.28 and fade2
            // e^-0.9 ≈ 0.41. At since 10, fade2 ≈ 0.011 falls below 0.02 and the rings are
            // skipped. Mend 0.5 keeps fade2 at 0.25 or more and halves the swell's growth.
            final float side = Math.max(f.since, 0.0F);
            final float drift = 1.0F - f.mend;
            final float swell = 1.0F + 1.7F * (1.0F - (float) Math.exp(-side * 0.7)) * drift;
            final float fade2 = Math.max((float) Math.exp(-side * 0.45), f.mend * f.mend);
            if (fade2 > 0.02F && centre.z < -0.05F) {
                final ShaderInstance rings = CinemaShaders.rings;
                // The ring normal is rebuilt from the kept world direction; a normal along y would
                // give a zero tangent, so x is used instead.
                final Vector3f normal = toView(scene.ringWorld, vx, vy, vz).normalize();
                final Vector3f tangent = new Vector3f(normal).cross(0.0F, 1.0F, 0.0F);
                if (tangent.lengthSquared() < 1.0e-6F) {
                    tangent.set(1.0F, 0.0F, 0.0F);
                }
                tangent.normalize();
                final Vector3f bitangent = new Vector3f(normal).cross(tangent).normalize();
                // JOML's sixteen-float constructor takes columns, so tangent, bitangent and normal
                // become the card's x, y and z axes and the centre becomes its translation, which
                // lays the card in the ring plane.
                final Matrix4f pose = new Matrix4f(
                        tangent.x, tangent.y, tangent.z, 0.0F,
                        bitangent.x, bitangent.y, bitangent.z, 0.0F,
                        normal.x, normal.y, normal.z, 0.0F,
                        centre.x, centre.y, centre.z, 1.0F);

                final float ringRadius = viewRadius * swell;
                final float ringSeed = burstSeed;
                final boolean jade = scene.jade;
                final float ringFade = fade * fade2;
                SpaceVisuals.later(() -> {
                    rings.m_173356_("Sunlight").m_5889_(sun[0], sun[1], sun[2]);
                    rings.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
                    rings.m_173356_("Radius").m_5985_(ringRadius);
                    rings.m_173356_("Normal").m_5889_(normal.x, normal.y, normal.z);
                    rings.m_173356_("SunDir").m_5889_(light.x, light.y, light.z);
                    if (jade) {
                        rings.m_173356_("ColorA").m_5889_(0.64F, 0.90F, 0.52F);
                        rings.m_173356_("ColorB").m_5889_(0.36F, 0.65F, 0.39F);
                    } else {
                        rings.m_173356_("ColorA").m_5889_(0.85F, 0.80F, 0.69F);
                        rings.m_173356_("ColorB").m_5889_(0.65F, 0.58F, 0.49F);
                    }
                    // Inner 1.28 and Outer 1.9 are in units of ringRadius, and the card's half
                    // size of 1.9 × ringRadius reaches exactly to the outer edge.
                    rings.m_173356_("Inner").m_5985_(1.28F);
                    rings.m_173356_("Outer").m_5985_(1.9F);
                    rings.m_173356_("Seed").m_5985_(ringSeed);
                    rings.m_173356_("Fade").m_5985_(ringFade);
                    rings.m_173356_("Flat").m_5985_(0.0F);
                    CinemaShaders.card(rings, pose, 0.0F, 0.0F, 0.0F, ringRadius * 1.9F,
                            CinemaShaders.Blend.PREMULTIPLIED, true);
                });
            }
        }

        // Smoke needs the clock started, a body not whole and some fire or dust; the flash window
        // here closes at 6.0, against 7.0 for stars.
        final boolean smoked = f.since >= 0.0F && !f.whole && (f.fire > 0.0F || f.dust > 0.0F);
        final boolean lit = f.mend > 0.0F || (f.flash > 0.0F && f.since > -1.3F && f.since < 6.0F);
        if (!smoked && !lit) {
            return;
        }

        // The burst's ring normal comes from the centre and the seed, not from the kept ring
        // direction.
        final Vector3f ringNormal = ringNormal(centre, burstSeed);
        final float veilSoft = UltraClientConfig.destructionImpact() ? veil : 0.0F;
        // Uniforms shared by the fire and dust card and the flash card.
        final Runnable told = () -> {
            nova.m_173350_("Sampler2", SpaceNoise.texture());
            nova.m_173356_("Center").m_5889_(centre.x, centre.y, centre.z);
            nova.m_173356_("Radius").m_5985_(viewRadius);
            nova.m_173356_("AxisX").m_5889_(ax.x, ax.y, ax.z);
            nova.m_173356_("AxisY").m_5889_(ay.x, ay.y, ay.z);
            nova.m_173356_("AxisZ").m_5889_(az.x, az.y, az.z);
            nova.m_173356_("SunDir").m_5889_(light.x, light.y, light.z);
            nova.m_173356_("Sunlight").m_5889_(sun[0], sun[1], sun[2]);
            nova.m_173356_("RingNormal").m_5889_(ringNormal.x, ringNormal.y, ringNormal.z);
            CinemaShaders.rgb(nova, "Core", core);
            CinemaShaders.rgb(nova, "Dust", dust);
            nova.m_173356_("Air").m_5889_(
                    channel(air, 16), channel(air, 8), channel(air, 0));
            if (whole) {
                nova.m_173356_("Tint").m_5889_(0.82F, 0.95F, 1.0F);
            } else {
                nova.m_173356_("Tint").m_5889_(1.0F, 0.97F, 0.92F);
            }
            // Here Amounts carries the flash unboosted with fire, dust and mend, and Great set to
            // 0 marks a world rather than a star.
            nova.m_173356_("Amounts").m_5805_(f.flash, f.fire, f.dust, f.mend);
            nova.m_173356_("Since").m_5985_(f.since);
            nova.m_173356_("Veil").m_5985_(veilSoft);
            nova.m_173356_("Great").m_5985_(0.0F);
            nova.m_173356_("Seed").m_5985_(burstSeed);
            nova.m_173356_("Time").m_5985_(seconds);
            nova.m_173356_("Fade").m_5985_(fade);
            nova.m_173356_("Quality").m_5985_(quality);
        };

        // The smoke card covers f.reachVolume radii and uses Layer 0.
        if (smoked) {
            final float[] card = cover(centre, viewRadius * f.reachVolume);
            if (card != null) {
                SpaceVisuals.later(() -> {
                    told.run();
                    nova.m_173356_("Layer").m_5985_(0.0F);
                    CinemaShaders.card(nova, IDENTITY, card[0], card[1], card[2], card[3],
                            CinemaShaders.Blend.PREMULTIPLIED, true);
                });
            }
        }
        // The flash card sits d in front of the eye, with d = distance − viewRadius ×
        // max(reachPieces, 1.4) and at least 0.3. Example: distance 100, viewRadius 10 and
        // reachPieces 2 give d 80 and a half size of 480; it uses Layer 1 and is queued after the
        // smoke.
        if (lit && (centre.z < 0.0F || distance < viewRadius * 3.0F)) {
            final float d = Math.max(0.3F, distance - viewRadius * Math.max(f.reachPieces, 1.4F));
            SpaceVisuals.later(() -> {
                told.run();
                nova.m_173356_("Layer").m_5985_(1.0F);
                CinemaShaders.card(nova, IDENTITY, 0.0F, 0.0F, -d, d * 6.0F,
                        CinemaShaders.Blend.PREMULTIPLIED, true);
            });
        }
    }

}
