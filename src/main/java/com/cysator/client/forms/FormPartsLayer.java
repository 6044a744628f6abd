/*
 * Draws the extra form pieces as a GeckoLib render layer, called once for each body bone of the
 * player's model. For each bone it finds the bone of the same name in the separate form parts
 * model. Every child named part.* that the player's Design lists gets its motions from FormParts
 * applied and an optional front or back offset. Each of its mesh children is then drawn in a
 * colour chosen by the last letter of the mesh name, and the part is reset afterwards. The
 * player's Look is cached in statics keyed on the result of m_19879_() and the frame time, so it
 * is built once per frame, not once per bone.
 */
package com.cysator.client.forms;

import com.cysator.CysaTor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Draws a form's parts from inside one body bone: the bone of the same name in
 * the form parts model is looked up, and each of its "part." children that the
 * player's design wears is moved by its motions, mounted, coloured and drawn.
 */
@OnlyIn(Dist.CLIENT)
public class FormPartsLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {

    /** Set once the model fails to load, so the warning is logged once. */
    private static boolean missing;

    /** The look is read once per player and per frame time. */
    private static int lookOf = Integer.MIN_VALUE;
    /**
     * NaN never equals any dt, so the first call always builds a look.
     */
    private static float lookAt = Float.NaN;
    private static FormParts.Look look;

    public FormPartsLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * Extracts one 8-bit channel as 0..1. For 0xE9C46A, shift 16 gives 0xE9/255, about 0.914.
     */
    private static float channel(int rgb, int shift) {
        return ((rgb >> shift) & 0xFF) / 255f;
    }

    private static FormParts.Look lookFor(AbstractClientPlayer player, float dt) {
        // A cached look is reused only when both the id and dt match. Only one entry is held, so
        // drawing two players in turn rebuilds each one's look.
        if (player.m_19879_() != lookOf || dt != lookAt) {
            lookOf = player.m_19879_();
            lookAt = dt;
            look = FormParts.of(player);
        }
        return look;
    }

    /**
     * Adds to the current rotation; any axis other than x or z turns about y.
     */
    private static void turn(GeoBone part, char axis, float degrees) {
        switch (axis) {
            case 'x' -> part.setRotX(part.getRotX() + degrees);
            case 'z' -> part.setRotZ(part.getRotZ() + degrees);
            default -> part.setRotY(part.getRotY() + degrees);
        }
    }

    // Applies the part's motions at the player's time; lift is the running pace, mirrored the left side.
    private static void move(GeoBone part, List<FormParts.Motion> motions,
                             float tick, float lift, boolean mirrored) {
        for (FormParts.Motion m : motions) {
            switch (m.kind()) {
                // spin adds a for each tick of the clock, so the angle keeps growing with dt.
                case "spin" -> turn(part, m.axis(), tick * m.a());
                // bob moves Y by a*sin(tick*b). With a 0.5 and b 0.1, at tick 15.7 that adds about
                // 0.5.
                case "bob" -> part.setPosY(part.getPosY() + (float) Math.sin(tick * m.b()) * m.a());
                // sway leans by a plus b*sin(tick*c + e), plus d times the running pace; at full
                // pace with d 5 the part leans 5 further.
                case "sway" -> turn(part, m.axis(),
                        m.a() + (float) Math.sin(tick * m.c() + m.e()) * m.b() + m.d() * lift);
                // flap always turns about Y, whatever the axis says. A mirrored part turns the
                // opposite way, and full running pace adds 0.22 before the sign is applied.
                case "flap" -> part.setRotY(part.getRotY() + ((float) Math.sin(tick * m.b()) * m.a()
                        + 0.22f * lift) * (mirrored ? -1f : 1f));
                // Two frequencies stretch the piece up and thin it like a flame.
                case "flicker" -> {
                    // Mixes rate b with rate 2.7b at phase 1.3, so lick stays within about ±1.5a.
                    // With a 0.2, the Y scale reaches up to 1.3 while X and Z drop to 0.895.
                    float lick = (float) (Math.sin(tick * m.b()) + 0.5 * Math.sin(tick * m.b() * 2.7 + 1.3)) * m.a();
                    part.setScaleY(1f + lick);
                    part.setScaleX(1f - lick * 0.35f);
                    part.setScaleZ(1f - lick * 0.35f);
                }
                default -> {} // an unknown motion does nothing.
            }
        }
    }

    // A part must not carry this frame's motion into the next.
    private static void rest(GeoBone part, float rotX, float rotY, float rotZ) {
        // move() adds onto the current values, so without this reset a spin would compound every
        // frame. Rotations go back to the values saved before move(), positions to 0 and scales
        // to 1.
        part.setRotX(rotX); part.setRotY(rotY); part.setRotZ(rotZ);
        part.setPosX(0f); part.setPosY(0f); part.setPosZ(0f);
        part.setScaleX(1f); part.setScaleY(1f); part.setScaleZ(1f);
    }

    @Override
    public void renderForBone(PoseStack poseStack, T player, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // Once the model has failed, the layer draws nothing; missing is never cleared here.
        if (missing || bone == null) return;
        // Invisible players show no parts.
        if (player.m_20145_()) return;
        // The motion clock is f_19797_ plus the partial tick, and it is also the look's cache key.
        float dt = player.f_19797_ + partialTick;
        FormParts.Look look = lookFor(player, dt);
        if (look == null) return;

        BakedGeoModel model;
        try {
            model = getGeoModel().getBakedModel(FormParts.MODEL);
        } catch (RuntimeException absent) { // forms are drawn without their parts rather than failing.
            missing = true;
            CysaTor.LOGGER.warn("[Forms] The model of the forms' pieces is not loaded; forms are drawn without them. {}",
                    absent.toString());
            return;
        }
        // Pieces are found by bone name; a body bone with no namesake in the parts model draws
        // nothing.
        GeoBone anchor = model == null ? null : model.getBone(bone.getName()).orElse(null);
        if (anchor == null) return; // no parts hang from this bone.

        FormParts.Design design = look.design();
        // glow swings between 0.8 and 1.0 over about 52 ticks (2π/0.12).
        float glow = 0.9f + 0.1f * (float) Math.sin(dt * 0.12f); // the pulse of glowing pieces.
        // The running pace from the tick's horizontal step, 0 to 1.
        double stepX = player.m_20185_() - player.f_19854_;
        double stepZ = player.m_20189_() - player.f_19856_;
        // Full pace is a horizontal step of 0.26 per tick: a step of 0.13 gives lift 0.5, and
        // anything faster caps at 1.
        float lift = (float) Math.min(1.0, Math.sqrt(stepX * stepX + stepZ * stepZ) / 0.26);

        boolean any = false;
        for (GeoBone part : anchor.getChildBones()) {
            String name = part.getName();
            if (!name.startsWith("part.")) continue;
            // The part's name is cut at its side mark '@' or variant mark '#', whichever comes first.
            String full = name.substring(5);
            int cut = full.length();
            int side = full.indexOf('@');
            int bit = full.indexOf('#');
            if (side >= 0) cut = side;
            if (bit >= 0 && bit < cut) cut = bit;
            // For part.wing@l#2, full is wing@l#2 and is cut at '@' (index 4), so the design must
            // list wing.
            if (!design.parts().contains(full.substring(0, cut))) continue;
            // Motions and mounts are looked up by the full name with its marks, so each side or
            // variant can move on its own. Only names whose side mark is @l are mirrored.
            float restX = part.getRotX(), restY = part.getRotY(), restZ = part.getRotZ();
            move(part, FormParts.motions(full), dt, lift,
                    side >= 0 && full.substring(side, bit > side ? bit : full.length()).equals("@l"));

            // A mounted piece is pushed out by the design's front or back depth, in pixels.
            int mount = FormParts.mount(full);
            // Pushed for each part so its offset and bone transform do not reach the next part.
            poseStack.m_85836_();
            if (mount != 0) {
                // Front depth pushes along -Z and back depth along +Z; a depth of 2 pixels is
                // 0.125 units.
                poseStack.m_252880_(0f, 0f, (mount < 0 ? -design.front() : design.back()) / 16f);
            }
            RenderUtils.prepMatrixForBone(poseStack, part);
            for (GeoBone mesh : part.getChildBones()) {
                String id = mesh.getName();
                // The last letter of the mesh's name picks its colour; 'g' and 'x' glow.
                char code = id.charAt(id.length() - 1);
                boolean bright = code == 'g' || code == 'x';
                int own = switch (code) {
                    case 'a' -> design.own();
                    case 'b' -> design.trim();
                    case 'c' -> design.horn();
                    case 'g' -> design.light();
                    case 'h' -> look.hair();
                    case 's' -> look.skin();
                    case 't' -> look.second();
                    default -> 0xFFFFFF;
                };
                float shine = code == 'g' ? glow : 1f;
                // Glowing meshes get a different render type and the packed light 0xF000F0 in
                // place of the world's light.
                RenderType type = (bright
                        ? RenderType.m_234338_(FormParts.TEXTURE)
                        : RenderType.m_110458_(FormParts.TEXTURE));
                VertexConsumer consumer = bufferSource.m_6299_(type);
                // The tint is the colour's channels times shine, so only 'g' meshes pulse. 'x'
                // meshes are lit but stay white, and unknown letters draw untinted.
                getRenderer().renderRecursively(poseStack, player, mesh, type, bufferSource, consumer,
                        true, partialTick, bright ? 0xF000F0 : packedLight, OverlayTexture.f_118083_,
                        channel(own, 16) * shine, channel(own, 8) * shine, channel(own, 0) * shine, 1f);
            }
            poseStack.m_85849_();
            // Reset only after drawing, because the baked bone keeps its transform between frames.
            rest(part, restX, restY, restZ);
            any = true;
        }

        // Hand the caller's render type's buffer back after drawing with others.
        if (any && renderType != null) bufferSource.m_6299_(renderType);
    }
}
