/* Stand-in for Minecraft (net.minecraft.world.entity.decoration), which cannot be had here: an armour stand with its pose flags. */
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Saves and loads only the four pose flags, while the game's armour stand also stores its armour
 * and hand items and its pose.
 */
public class ArmorStand extends LivingEntity {
    private boolean showArms, noBasePlate, small, marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public boolean m_31666_() { return small; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("ShowArms", showArms);
        tag.m_128379_("NoBasePlate", noBasePlate);
        tag.m_128379_("Small", small);
        tag.m_128379_("Marker", marker);
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("ShowArms")) showArms = tag.m_128471_("ShowArms");
        if (tag.m_128441_("NoBasePlate")) noBasePlate = tag.m_128471_("NoBasePlate");
        if (tag.m_128441_("Small")) small = tag.m_128471_("Small");
        if (tag.m_128441_("Marker")) marker = tag.m_128471_("Marker");
    }
}
