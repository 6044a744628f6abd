/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: where Capsule Corp stands in the overworld and whether it is built, saved as NBT. */
package com.butterjaffa.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class CapsuleCorpSavedData extends SavedData {
    public static final String NAME = "noeabosses_capsule_corp";

    private BlockPos position;
    private boolean built;

    public CapsuleCorpSavedData() {}

    public static CapsuleCorpSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(CapsuleCorpSavedData::load, CapsuleCorpSavedData::new, NAME);
    }

    public BlockPos getPosition() { return position; }

    public boolean isBuilt() { return built; }

    public void markBuildStarted(BlockPos site) {
        position = site;
        built = false;
        m_77762_();
    }

    /** Forgets a site whose build did not start. */
    public void clearPlacement() {
        position = null;
        built = false;
        m_77762_();
    }

    public void markBuilt(BlockPos site) {
        if (site != null) position = site;
        built = position != null;
        m_77762_();
    }

    public static CapsuleCorpSavedData load(CompoundTag tag) {
        CapsuleCorpSavedData data = new CapsuleCorpSavedData();
        if (tag.m_128441_("X")) {
            data.position = new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }
        data.built = tag.m_128471_("Built");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (position != null) {
            tag.m_128405_("X", position.m_123341_());
            tag.m_128405_("Y", position.m_123342_());
            tag.m_128405_("Z", position.m_123343_());
        }
        tag.m_128379_("Built", built);
        return tag;
    }
}
