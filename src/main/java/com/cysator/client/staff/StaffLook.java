/*
 * Chooses the accent colour for an Angel Staff from a teacher number found in a StaffView or in
 * the item's tag, returning WHIS when no teacher is present.
 */
package com.cysator.client.staff;

import com.cysator.divine.Domains;
import com.cysator.net.StaffView;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Angel Staff's accent colour, settled here once. One rule: ours the domain's own
 * secondary, otherwise whis.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffLook {

    /** Whis's light, a pale violet and the fallback accent. */
    public static final int WHIS = 0xCDBBFF;

    /** A shared gold. */
    public static final int GOLD = 0xF1CF7A;

    private StaffLook() {}

    /** A staff's accent, by the teacher it came from: the domain's secondary or whis. */
    public static int light(int teacher) {
        // The check on ours comes before the lookup, and the mask removes the top byte, leaving
        // 0xRRGGBB.
        return Domains.ours(teacher) ? Domains.of(teacher).secondary() & 0xFFFFFF : WHIS;
    }

    /** The accent a staff view carries, whis when it carries none. */
    public static int light(StaffView view) {
        return view == null ? WHIS : light(view.teacher());
    }

    /** The accent a staff item carries on its own tag, whis when it carries none. */
    public static int light(ItemStack staff) {
        CompoundTag tag = staff == null ? null : staff.m_41783_();
        // The key must be present, since otherwise the int read would stand in as a teacher; a
        // missing tag or key gives WHIS.
        return tag != null && tag.m_128441_("cysator_staff_teacher")
                ? light(tag.m_128451_("cysator_staff_teacher")) : WHIS;
    }
}
