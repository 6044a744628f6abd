/*
 * Turns a quest objective into an on-screen target for the HUD: locate finds an x/z anchor for
 * kill and talk-to objectives, then direction and turn convert that anchor into a
 * distance-plus-arrow label or an angle in radians relative to the player's yaw. Talk-to NPCs that
 * no loaded entity matches fall back to NpcLocations, whose entries also drive the elsewhere
 * labels when the NPC is in another dimension. heldCount is separate: it counts inventory items
 * for item objectives. All methods are static, keep no state of their own and read the client
 * player and level on every call.
 */
package com.cysator.client.hud;

import com.cysator.net.NpcLocationS2CPacket;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.objectives.ItemObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves the world position of a quest's active objective so the sidebar can show a distance and
 * a facing arrow for it. Nearby entities are scanned locally; talk-to NPCs out of range fall back to
 * the server-reported location cache. Returns nothing when the objective has no in-world anchor.
 */
final class HudTargets {

    /** Nearest-entity scan radius for Kill targets / quest NPCs. */
    private static final double SEARCH_RADIUS = 160.0D;
    /**
     * Eight 45-degree sectors, clockwise from straight ahead at index 0; direction picks one by
     * rounding the relative angle.
     */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    private HudTargets() {}

    /**
     * Horizontal anchor only; distance is whatever the producing branch computed and is not
     * recomputed here.
     */
    record Located(double x, double z, double distance) {}

    /** Where {@code objective} points to, or {@code null} if it has no locatable anchor. */
    static Located locate(Minecraft mc, QuestObjective objective) {
        // With no player or level there is nothing to measure from, so every objective yields
        // null.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        AABB area = mc.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS);
        Entity best = null;
        double bestSq = Double.MAX_VALUE;

        // Tag-based kill objectives are skipped here, so they never get an anchor.
        if (objective instanceof KillObjective kill && kill.getEntityId() != null && !kill.isTag()) {
            ResourceLocation wanted = ResourceLocation.m_135820_(kill.getEntityId());
            for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
                // A null parse result skips every entity, leaving best null.
                if (wanted == null || !wanted.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))) continue;
                // The entity with the smallest m_20270_ value to the player wins, and that same
                // value is later passed to Located as its distance.
                double d = e.m_20270_(mc.f_91074_);
                if (d < bestSq) {
                    bestSq = d;
                    best = e;
                }
            }
        } else if (objective instanceof TalkToObjective talk && talk.getNpcId() != null) {
            String npc = talk.getNpcId();
            for (MastersEntity e : mc.f_91073_.m_6443_(MastersEntity.class, area, Entity::m_6084_)) {
                if (!matchesNpc(e, npc)) continue;
                double d = e.m_20270_(mc.f_91074_);
                if (d < bestSq) {
                    bestSq = d;
                    best = e;
                }
            }
            // Out of render/scan range? Fall back to the server's last-known coordinates.
            if (best == null) {
                // Only reached when no loaded entity matched; this lookup may also send a
                // throttled request to the server.
                NpcLocationS2CPacket known = NpcLocations.get(talk.getNpcId());
                // A report from another dimension is ignored here; elsewhere and elsewherePlain
                // show it as a dimension label instead.
                if (known != null && known.found()
                        && known.dimension().equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
                    // The +0.5 aims at the block centre; e.g. known x 10, z 20 with the player at
                    // 3.5, -4 gives dx 7, dz 24 and a distance of 25.
                    double dx = known.x() + 0.5D - mc.f_91074_.m_20185_();
                    double dz = known.z() + 0.5D - mc.f_91074_.m_20189_();
                    return new Located(known.x() + 0.5D, known.z() + 0.5D, Math.sqrt(dx * dx + dz * dz));
                }
            }
        }

        // Kill objectives with no match, and objectives of any other type, return null.
        return best == null ? null : new Located(best.m_20185_(), best.m_20189_(), bestSq);
    }

    /** {@code • NNNm ↑} for a [x, z] anchor. */
    static Component direction(Player player, Located target) {
        Vec3 eye = player.m_20182_();
        double dx = target.x() - eye.f_82479_;
        double dz = target.z() - eye.f_82481_;
        // Direction to the target converted from radians to degrees and offset by 90 before the
        // player's yaw is subtracted, giving the angle relative to where the player faces.
        float bearing = (float) (Mth.m_14136_(dz, dx) * (180D / Math.PI)) - 90.0F;
        float relative = Mth.m_14177_(bearing - player.m_146908_());
        // Example: relative 100 gives round(2.22) = 2, the "→" arrow; relative -100 gives -2,
        // which floorMod turns into 6, the "←" arrow.
        int index = Math.floorMod(Math.round(relative / 45.0F), 8);
        // Non-breaking spaces keep the bullet, distance and arrow from being split across lines.
        return Component.m_237113_(" •\u00A0" + formatDistance(target.distance()) + "\u00A0" + ARROWS[index]);
    }

    /** Signed radians the arrow quad must turn so it points at the objective. */
    static float turn(Player player, Located target) {
        Vec3 eye = player.m_20182_();
        double dx = target.x() - eye.f_82479_;
        double dz = target.z() - eye.f_82481_;
        float bearing = (float) (Mth.m_14136_(dz, dx) * (180D / Math.PI)) - 90.0F;
        // Same bearing as direction, but kept continuous and converted to radians instead of being
        // snapped to one of eight arrows.
        return Mth.m_14177_(bearing - player.m_146908_()) * (float) (Math.PI / 180D);
    }

    /** Matches a {@link MastersEntity} to a talk-to NPC id by quest NPC id, master name or entity type path. */
    private static boolean matchesNpc(MastersEntity e, String npc) {
        // Quest NPC id and master name compare case-insensitively; the entity type path checks
        // below are case-sensitive.
        if (e instanceof QuestNPCEntity quest && npc.equalsIgnoreCase(quest.getNpcId())) return true;
        if (npc.equalsIgnoreCase(e.getMasterName())) return true;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // An id "x" matches a type path of either "master_x" or "x".
        return type != null && (type.m_135815_().equals("master_" + npc)
                || type.m_135815_().equals(npc));
    }

    /** Items matching an ItemObjective held right now in the inventory; {@code -1} when n/a. */
    static int heldCount(Player player, QuestObjective objective) {
        // -1 means there is no item count to show: a non-item objective, a null or unparsable id,
        // or an id with no registered item.
        if (!(objective instanceof ItemObjective itemObjective) || itemObjective.getItemId() == null) {
            return -1;
        }
        ResourceLocation id = ResourceLocation.m_135820_(itemObjective.getItemId());
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return -1;
        int count = 0;
        // Sums stack sizes over every slot of the inventory container, so items split across
        // several stacks add up.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(item)) {
                count += player.m_150109_().m_8020_(i).m_41613_();
            }
        }
        return count;
    }

    /** Last-known location, already formatted as {@code • Dimension} — only when the NPC is elsewhere. */
    static Component elsewhere(Minecraft mc, QuestObjective objective) {
        // Null unless a talk-to NPC has a found report for a dimension other than the current one;
        // the lookup may also send a throttled request.
        if (!(objective instanceof TalkToObjective talk) || talk.getNpcId() == null || mc.f_91073_ == null) {
            return null;
        }
        NpcLocationS2CPacket known = NpcLocations.get(talk.getNpcId());
        if (known == null || !known.found()) return null;
        String here = mc.f_91073_.m_46472_().m_135782_().toString();
        if (known.dimension().equals(here)) return null;
        // The dimension id goes through QuestTextFormatter so the label shows its display name.
        return Component.m_237113_(" •\u00A0").m_7220_(Component.m_237110_(
                "hud.cysator.tracker.in_dimension",
                QuestTextFormatter.resolveDimensionName(known.dimension())));
    }

    /** Same "NPC located elsewhere" signal as {@link #elsewhere}, without the bullet prefix. */
    static Component elsewherePlain(Minecraft mc, QuestObjective objective) {
        if (!(objective instanceof TalkToObjective talk) || talk.getNpcId() == null || mc.f_91073_ == null) {
            return null;
        }
        NpcLocationS2CPacket known = NpcLocations.get(talk.getNpcId());
        if (known == null || !known.found()) return null;
        String here = mc.f_91073_.m_46472_().m_135782_().toString();
        if (known.dimension().equals(here)) return null;
        return Component.m_237110_("hud.cysator.tracker.in_dimension",
                QuestTextFormatter.resolveDimensionName(known.dimension()));
    }

    static String formatDistance(double blocks) {
        // The check uses the raw value, so 999.6 prints "1000m", while 1000 and above print
        // kilometres with one decimal, e.g. 1234 gives "1.2km".
        return blocks >= 1000D
                ? String.format("%.1fkm", blocks / 1000D)
                : Math.round(blocks) + "m";
    }
}
