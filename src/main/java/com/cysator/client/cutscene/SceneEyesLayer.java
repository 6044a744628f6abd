/*
 * Draws glowing eyes onto the player's head in two passes that share three fields. renderForBone
 * runs for the head bone: it reads the face rectangle off the bone's cubes into headFace, copies
 * the current pose into headPose, and tags both with the animatable's m_19879_() value in headOf.
 * render runs for the whole model and relies on that capture having happened first in the same
 * frame. It checks the tag, clears it so each capture draws once, and draws two tilted lens eyes
 * into one buffer and two layered fading discs per eye into another, all in head-bone coordinates
 * through the captured pose.
 */
package com.cysator.client.cutscene;

import com.cysator.client.ui.UltraUi;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Glowing eyes drawn on the front face of the {@code head} bone while {@link EyeGlow#of} has a glow for
 * the player: a pair of lens-shaped eyes, each with an edge-coloured spill and a core-coloured halo.
 */
@OnlyIn(Dist.CLIENT)
public class SceneEyesLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {

    public SceneEyesLayer(GeoRenderer<T> renderer) { super(renderer); }

    /** The pose the head bone drew into, held from its render to the end of the model's so the eyes ride it. */
    private final Matrix4f headPose = new Matrix4f();

    /** The north quad's face centre x/y, its depth z, and its half-size x/y. */
    private float[] headFace;

    /** The entity the head bone was last seen on this frame, so stale data never paints a model it didn't. */
    private int headOf = Integer.MIN_VALUE;

    /**
     * The face read straight off the head bone's cubes: the north quad of the smallest cube with a
     * non-zero volume, as centre x/y, depth z and half-size x/y. Null when no such quad exists.
     */
    private static float[] face(GeoBone head) {
        // bestVolume starts at Double.MAX_VALUE, so the first cube with a positive volume and a
        // north quad always wins. The strict less-than below keeps the earliest of several cubes
        // with equal volume.
        GeoQuad best = null;
        double bestVolume = Double.MAX_VALUE;

        for (GeoCube cube : head.getCubes()) {
            // The volume is the product of the three size components, so any zero-sized axis gives
            // 0 and the cube is skipped.
            double v = cube.size().f_82479_ * cube.size().f_82480_ * cube.size().f_82481_;
            if (v <= 0) continue; // Skip empty cubes.

            for (GeoQuad quad : cube.quads()) {
                // A cube is only chosen through one of its north quads, so the smallest cube
                // overall is passed over if it has none.
                if (quad != null && quad.direction() == Direction.NORTH && v < bestVolume) {
                    best = quad;
                    bestVolume = v;
                }
            }
        }
        // Null leaves headFace null in renderForBone, and render then draws nothing.
        if (best == null) return null;

        // The bounds cover every vertex of the chosen quad. z keeps whichever vertex comes last.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float z = 0f;
        for (GeoVertex v : best.vertices()) {
            Vector3f p = v.position();
            minX = Math.min(minX, p.x()); maxX = Math.max(maxX, p.x());
            minY = Math.min(minY, p.y()); maxY = Math.max(maxY, p.y());
            z = p.z();
        }
        // For example, x spanning -4..4 and y spanning 24..32 give centre (0, 28) and half-sizes 4
        // and 4.
        return new float[] {(minX + maxX) * 0.5f, (minY + maxY) * 0.5f, z, (maxX - minX) * 0.5f, (maxY - minY) * 0.5f};
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Every bone other than the one named exactly "head" is ignored. Comparing from the
        // literal tolerates a null name.
        if (bone == null || !"head".equals(bone.getName())) return;
        // With no glow the tag is cleared, so a capture from an earlier frame cannot be drawn by
        // render.
        if (EyeGlow.of(animatable.m_19879_()) == null) { headOf = Integer.MIN_VALUE; return; }
        // The face is overwritten even when null, which makes render skip.
        headFace = face(bone);
        if (headFace != null) {
            // The matrix is copied with set rather than referenced, so later changes to the pose
            // stack in this render do not move the eyes.
            headPose.set(poseStack.m_85850_().m_252922_());
            headOf = animatable.m_19879_();
        }
    }

    /** A filled disc, hot at its centre, fading to nothing at its rim. */
    private static void disc(VertexConsumer vc, Matrix4f m, float cx, float cy, float z, float rx, float ry,
            int rgb, float alpha) {
        // Unpacks 0xRRGGBB into 0..1 channels and ignores any bits above 24. For example, 0xFF8000
        // gives r=1, g≈0.502, b=0.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // There are 16 wedges of 22.5 degrees each around an ellipse with radii rx and ry.
        int n = 16;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float x0 = cx + (float) Math.cos(a0) * rx, y0 = cy + (float) Math.sin(a0) * ry;
            float x1 = cx + (float) Math.cos(a1) * rx, y1 = cy + (float) Math.sin(a1) * ry;
            // Each wedge once per winding, as a quad off the bright centre with its last vertex doubled.
            for (int k = 0; k < 2; k++) {
                // k swaps the two rim points, so the second pass has the opposite winding and the
                // wedge shows whichever side faces the camera.
                float ax = k == 0 ? x0 : x1, ay = k == 0 ? y0 : y1;
                float bx = k == 0 ? x1 : x0, by = k == 0 ? y1 : y0;
                // The centre vertex carries full alpha and both rim vertices carry zero, so
                // interpolation gives the fade from centre to rim.
                vc.m_252986_(m, cx, cy, z).m_85950_(r, g, b, alpha).m_5752_();
                vc.m_252986_(m, ax, ay, z).m_85950_(r, g, b, 0f).m_5752_();
                vc.m_252986_(m, bx, by, z).m_85950_(r, g, b, 0f).m_5752_();
                vc.m_252986_(m, bx, by, z).m_85950_(r, g, b, 0f).m_5752_();
            }
        }
    }

    /**
     * One eye: a four-pointed lens, slanted by {@code tilt}, fanned from a core-coloured centre out to
     * edge-coloured points.
     */
    private static void eye(VertexConsumer vc, Matrix4f m, float cx, float cy, float z,
            float rx, float ry, float tilt, int core, int line, float a) {
        // Outer corners left/right, raised or lowered by the tilt, and the upper and lower points near the middle.
        float[][] p = {
                {cx - rx,        cy - tilt * ry * 0.5f},
                {cx - rx * 0.15f, cy + ry},
                {cx + rx,        cy + tilt * ry * 0.5f},
                {cx + rx * 0.15f, cy - ry}
        };

        // Core colour goes to the centre and line colour to the outline points, unpacked the same
        // way as in disc.
        float cr = ((core >> 16) & 0xFF) / 255f, cg = ((core >> 8) & 0xFF) / 255f, cb = (core & 0xFF) / 255f;
        float er = ((line >> 16) & 0xFF) / 255f, eg = ((line >> 8) & 0xFF) / 255f, eb = (line & 0xFF) / 255f;

        // One wedge per outline edge, emitted once per winding.
        for (int i = 0; i < 4; i++) {
            // The modulo wraps i=3 back to p[0], closing the four-sided outline.
            float[] a2 = p[i], b2 = p[(i + 1) % 4];
            for (int k = 0; k < 2; k++) {
                float[] s = k == 0 ? a2 : b2;
                float[] t = k == 0 ? b2 : a2;
                // Every vertex uses the same alpha, so the eye fades only in colour from core to
                // edge, unlike disc.
                vc.m_252986_(m, cx, cy, z).m_85950_(cr, cg, cb, a).m_5752_();
                vc.m_252986_(m, s[0], s[1], z).m_85950_(er, eg, eb, a).m_5752_();
                vc.m_252986_(m, t[0], t[1], z).m_85950_(er, eg, eb, a).m_5752_();
                vc.m_252986_(m, t[0], t[1], z).m_85950_(er, eg, eb, a).m_5752_();
            }
        }
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Draws only when this animatable's m_19879_() matches the capture, a face was found, and
        // m_20145_() is false.
        if (headOf != animatable.m_19879_() || headFace == null || animatable.m_20145_()) return;
        headOf = Integer.MIN_VALUE; // Spent: one pair of eyes per render of the head.

        // The glow is fetched again because it may have gone since renderForBone checked it.
        EyeGlow.Glow gl = EyeGlow.of(animatable.m_19879_());
        // No glow, or too faint to see: nothing to draw this frame.
        if (gl == null || gl.strength() <= 0.01f) return;

        // Strength is clamped to 1. It scales every alpha and the size of the outer spill.
        float s = Math.min(1f, gl.strength());
        float fx = headFace[0], fy = headFace[1], fz = headFace[2];
        float rx = headFace[3], ry = headFace[4];

        // The eyes sit a tenth of the half-height below the face centre. For example, ry=4 puts
        // them 0.4 below.
        float eyeY = fy - ry * 0.10f;

        // Just in front of the plane the renderer drew at, so the eyes sit ON the face and not inside it.
        float z = fz - 0.03f;
        // Eye centres are placed at fx ± rx/2. For example, rx=4 gives fx-2 and fx+2.
        float spread = rx * 0.50f;

        // Drawn in the head bone's pose captured in renderForBone, so the eyes follow the head.
        org.joml.Matrix4f m = headPose;
        VertexConsumer solid = buffers.m_6299_(RenderType.m_269166_());
        // side runs -1 then +1, giving the two eyes mirrored about fx.
        for (int side = -1; side <= 1; side += 2) {
            float ex = fx + side * spread;
            // For rx=4 each lens is 1.44 wide by 0.68 tall. The tilt is +0.5 for the side -1 eye
            // and -0.5 for the other, so its outer corners sit 0.17 above or below centre in
            // mirrored directions. The core colour is first mixed with white at 0.45.
            eye(solid, m, ex, eyeY, z, rx * 0.36f, rx * 0.17f, -side * 0.5f, UltraUi.mix(gl.core(), 0xFFFFFF, 0.45f) & 0xFFFFFF, gl.edge(), 0.97f * s);
        }

        // The glow around each eye: a wide edge-coloured spill and a smaller core-coloured halo.
        VertexConsumer light = buffers.m_6299_(RenderType.m_110502_());
        // Both discs are offset further than the eyes along the same negative-z direction, the
        // halo most, so the three layers never share a depth.
        for (int side = -1; side <= 1; side += 2) {
            float ex = fx + side * spread;
            // The spill radius grows with strength, by a factor from 0.85 up to 1.15. For example,
            // rx=4 and s=1 give radii of about 4.37 by 2.85.
            disc(light, m, ex, eyeY, z - 0.006f, rx * 0.95f * (0.85f + 0.3f * s), rx * 0.62f * (0.85f + 0.3f * s), gl.edge(), 0.4f * s);
            // The halo stays a fixed size of 0.5rx by 0.3rx and is brighter, at 0.8 times
            // strength.
            disc(light, m, ex, eyeY, z - 0.008f, rx * 0.50f, rx * 0.30f, gl.core(), 0.8f * s);
        }
    }
}
