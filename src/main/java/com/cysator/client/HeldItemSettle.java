/*
 * Eases held weapons between DragonMineZ's swing pose and their grip pose during melee swings.
 * look finds two swing-timing fields by reflection once per run. inGrip turns their values into a
 * 0–1 grip share, tracking each player's swing in SWINGS. apply then undoes the bone's swing
 * rotation and re-applies a rotation and offset blended toward the weapon's grip profile by that
 * share.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.dragonminez.client.render.util.WeaponGripProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;

//Eases held weapons out of and back into their grip pose during DragonMineZ melee swings.
@OnlyIn(Dist.CLIENT)
public final class HeldItemSettle {

    /**
     * Progress is measured in swings of 10 ticks at speed 1; the three fractions below are points
     * on that 0–1 progress.
     */
    private static final float SWING_TICKS = 10f;

    private static final float OUT_UNTIL = 0.14f;
    private static final float BACK_FROM = 0.72f;
    private static final float BACK_BY = 0.98f;

    /**
     * Weak keys, so a player's entry goes away once nothing else refers to the player.
     */
    private static final Map<AbstractClientPlayer, Swing> SWINGS = new WeakHashMap<>();

    private static Field windowField;
    private static Field speedField;
    private static boolean looked;
    private static boolean usable;

    private HeldItemSettle() {}

    /**
     * left is the ticks-left value last read, seen is when it was read, and began is the derived
     * start of the current swing.
     */
    private static final class Swing {
        int left;
        double seen;
        double began;
    }

    private static boolean look(AbstractClientPlayer player) {
        // The field search runs only once; later calls reuse its result, including a failure.
        if (looked) return usable;
        looked = true;

        // Walks up the class chain until both fields are found or the chain ends.
        for (Class<?> type = player.getClass(); type != null && (windowField == null || speedField == null);
                type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals("dragonminez$attackAnimTicks") && field.getType() == int.class) {
                    windowField = field;
                } else if (field.getName().equals("dragonminez$currentMeleeSpeed") && field.getType() == float.class) {
                    speedField = field;
                }
            }
        }
        try {
            if (windowField != null && speedField != null) {
                windowField.setAccessible(true);
                speedField.setAccessible(true);
                usable = true;
            }
        } catch (RuntimeException closed) {
            usable = false;
        }
        if (!usable) {
            CysaTor.LOGGER.warn("[Combat] DragonMineZ' swing timing was not found: held weapons are drawn as DragonMineZ draws them.");
        }
        return usable;
    }

    //Share of the grip pose during a melee swing; -1 when no swing runs or the timing cannot be read.
    private static float inGrip(AbstractClientPlayer player, float partialTick) {
        if (!look(player)) return -1f;

        int left;
        float speed;
        try {
            left = windowField.getInt(player);
            // Speed is floored at 0.1 so the window and progress below stay finite.
            speed = Math.max(0.1f, speedField.getFloat(player));
        } catch (IllegalAccessException | RuntimeException unreadable) {
            // After one failed read, look returns false from then on, so this path is not tried
            // again.
            usable = false;
            return -1f;
        }

        Swing swing = SWINGS.computeIfAbsent(player, p -> new Swing());
        double now = player.f_19797_ + partialTick;
        // Speed 1 gives a window of 12 ticks; speed 2 gives round(6) = 6, raised to the minimum of
        // 8.
        int window = Math.max(8, Math.round(12.0F / speed));
        // A rising ticks-left value, or a gap longer than the window plus 2 ticks, means a new
        // swing; its start is back-dated by the ticks already used.
        if (left > swing.left || now - swing.seen > window + 2.0) {
            swing.began = now - Math.max(0, window - left);
        }
        swing.left = left;
        swing.seen = now;
        if (left <= 0) return -1f;

        // At speed 1, 0.7 ticks in gives progress 0.07 and out = 1 − smooth(0.5) = 0.5; 5 ticks in
        // gives 0.5, where both terms are 0 and the swing pose shows fully.
        float progress = (float) ((now - swing.began) * speed / SWING_TICKS);
        float out = 1f - smooth(progress / OUT_UNTIL);
        float back = smooth((progress - BACK_FROM) / (BACK_BY - BACK_FROM));
        return Math.max(out, back);
    }

    private static float smooth(float value) {
        float t = Mth.m_14036_(value, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    public static void apply(PoseStack pose, GeoBone bone, ItemStack stack, AbstractClientPlayer player,
                             float partialTick, String weaponType) {
        // Left alone for empty stacks, GeoItems, and players whose m_5737_ is not RIGHT.
        if (stack.m_41619_() || stack.m_41720_() instanceof GeoItem || player.m_5737_() != HumanoidArm.RIGHT) return;

        float grip = inGrip(player, partialTick);
        if (grip < 0f) return;
        // A bone with no rotation is not being swung, so the full grip pose is used.
        if (bone.getRotX() == 0f && bone.getRotY() == 0f && bone.getRotZ() == 0f) {
            grip = 1f;
        }
        if (grip <= 0f) return;

        boolean leftHand = "left_hand_item".equals(bone.getName());
        PoseStack held = new PoseStack();
        boolean using = player.m_6117_() && player.m_21211_() == stack;
        // The grip profile is applied to a fresh stack only so its offset and rotation can be read
        // back.
        WeaponGripProfile.resolve(stack.m_41720_(), using, weaponType).apply(held, leftHand);

        Matrix4f matrix = held.m_85850_().m_252922_();
        org.joml.Vector3f offset = matrix.getTranslation(new org.joml.Vector3f());
        org.joml.Quaternionf gripTurn = matrix.getNormalizedRotation(new org.joml.Quaternionf());
        org.joml.Quaternionf swingTurn = new org.joml.Quaternionf()
                .rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());

        // Removes the swing rotation; the conjugate is taken from a copy because slerp below
        // changes swingTurn in place.
        pose.m_252781_(new org.joml.Quaternionf(swingTurn).conjugate());
        pose.m_252880_(offset.x * grip, offset.y * grip, offset.z * grip);
        // At grip 0, this turns back to the swing rotation with no offset, leaving the swing pose
        // as drawn; at grip 1, it gives the full profile offset and rotation.
        pose.m_252781_(swingTurn.slerp(gripTurn, grip));
    }

}
