/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the Majin mimic lessons, recorded in the player's persisted NBT. */
package com.butterjaffa.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class MajinMimicEvents {
    private MajinMimicEvents() {}

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    static void grantLesson(ServerPlayer player, String teacher) {
        CompoundTag data = persisted(player);
        data.m_128379_("NoeaMajinMimicLearned", true);
        data.m_128359_("NoeaMajinMimicTeacher", teacher == null ? "" : teacher);
    }

    static void grantAdvancedLesson(ServerPlayer player, String teacher) {
        grantLesson(player, teacher);
        persisted(player).m_128379_("NoeaMajinMimicAdvanced", true);
    }
}
