/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.render.util), which cannot be had here: how a held weapon is posed (no pose change here). */
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.Item;

public class WeaponGripProfile {
    private static final WeaponGripProfile NONE = new WeaponGripProfile();

    /** The grip for an item, whether it is being used, and the weapon type. */
    public static WeaponGripProfile resolve(Item item, boolean using, String weaponType) { return NONE; }

    /** Poses the held item; the plain grip leaves it as it is. */
    public void apply(PoseStack pose, boolean leftHand) { }
}
