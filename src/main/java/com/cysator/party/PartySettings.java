/*
 * Keeps a transmission mode and range for each party UUID and a come-along flag for each player
 * UUID, stored as saved data in the overworld under one name and read through get().
 * GroupTransmission queries mode(), range() and comesAlong(). handle() applies one edit from a
 * client, marks the data dirty so it is written, and answers with sendState(), which packs the
 * current view into a PartySettingsS2CPacket. The read accessors never return an out-of-range
 * value: unknown parties read as off and 16 blocks, and unknown players as opted in.
 */
package com.cysator.party;

import com.cysator.net.PartySettingsS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.quest.PartyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-party group-transmission settings, saved with the overworld and keyed by the party UUID.
 *
 * <ul>
 *   <li><b>mode</b> — who is taken along by this party's Instant Transmission: {@code off} (the
 *       default), {@code leader}: only when the leader transmits, {@code everyone}: whoever
 *       transmits.</li>
 *   <li><b>range</b> — how close a member must stand to be taken (8 / 16 / 32 / 64 blocks).</li>
 *   <li><b>comeAlong</b> — per-member opt-out. Default on.</li>
 * </ul>
 * Mode, range and the party PvP toggle can only be changed by the leader.
 */
public final class PartySettings extends SavedData {

    /**
     * The modes are stored as plain ints, and handle() wraps any requested mode into 0..2, so only
     * these three values are written.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_LEADER = 1;
    public static final int MODE_EVERYONE = 2;

    /** Allowed sweep ranges in blocks; anything else falls back to the default. */
    public static final int[] RANGES = {8, 16, 32, 64};
    public static final int DEFAULT_RANGE = 16;

    /** Actions accepted by {@link #handle}. */
    public static final int ACTION_OPEN = 0;
    public static final int ACTION_MODE = 1;
    public static final int ACTION_RANGE = 2;
    public static final int ACTION_COME_ALONG = 3;
    public static final int ACTION_PVP = 4;

    private static final String NAME = "cysator_party_settings";

    /** party id → mode. */
    private final Map<UUID, Integer> modes = new HashMap<>();
    /** party id → range in blocks. */
    private final Map<UUID, Integer> ranges = new HashMap<>();
    /** member → opted in (true) / out (false). Absent = in. */
    private final Map<UUID, Boolean> comeAlong = new HashMap<>();

    /**
     * Loads the saved entry from the overworld's data storage or creates an empty one, whichever
     * level the caller is in.
     */
    public static PartySettings get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PartySettings::load, PartySettings::new, NAME);
    }

    private static PartySettings load(CompoundTag tag) {
        PartySettings s = new PartySettings();
        // Rows without an id are skipped; ranges are kept as saved and only validated when range()
        // reads them.
        for (Tag t : tag.m_128437_("parties", 10)) {
            CompoundTag row = (CompoundTag) t;
            if (row.m_128403_("id")) {
                s.modes.put(row.m_128342_("id"), row.m_128451_("mode"));
                s.ranges.put(row.m_128342_("id"), row.m_128451_("range"));
            }
        }
        for (Tag t : tag.m_128437_("members", 10)) {
            CompoundTag row = (CompoundTag) t;
            if (row.m_128403_("id")) s.comeAlong.put(row.m_128342_("id"), row.m_128471_("comeAlong"));
        }
        return s;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag parties = new ListTag();
        for (Map.Entry<UUID, Integer> e : modes.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("id", e.getKey());
            row.m_128405_("mode", e.getValue());
            row.m_128405_("range", ranges.getOrDefault(e.getKey(), DEFAULT_RANGE));
            parties.add(row);
        }
        tag.m_128365_("parties", parties);
        ListTag members = new ListTag();
        for (Map.Entry<UUID, Boolean> e : comeAlong.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("id", e.getKey());
            row.m_128379_("comeAlong", e.getValue());
            members.add(row);
        }
        tag.m_128365_("members", members);
        return tag;
    }

    public int mode(UUID party) {
        // A null party, as passed for players outside any party, reads as off.
        return party == null ? MODE_OFF : modes.getOrDefault(party, MODE_OFF);
    }

    public int range(UUID party) {
        // For example, a stored 20 matches none of 8, 16, 32 or 64, so 16 is returned.
        int r = party == null ? DEFAULT_RANGE : ranges.getOrDefault(party, DEFAULT_RANGE);
        for (int ok : RANGES) if (ok == r) return r;
        return DEFAULT_RANGE;
    }

    public boolean comesAlong(UUID player) {
        return comeAlong.getOrDefault(player, true);
    }

    /** Apply one C2S edit and re-send the state to whoever needs it. */
    public static void handle(ServerPlayer sender, int action, int value) {
        PartySettings s = get(sender.f_8924_);
        // Outside a party, party is null and leader is false, so every leader-only action is
        // denied.
        UUID party = PartyManager.isInParty(sender) ? PartyManager.getPartyId(sender) : null;
        boolean leader = party != null && PartyManager.isPartyLeader(sender);

        Component denial = null;
        switch (action) {
            case ACTION_MODE -> {
                if (!leader) { denial = Component.m_237115_("message.cysator.party.leader_only"); }
                else {
                    // floorMod keeps any input in 0..2: 5 becomes 2, and -1 also becomes 2.
                    int m = Math.floorMod(value, 3);
                    s.modes.put(party, m);
                    // Marks the data dirty so the change is written on the next save.
                    s.m_77762_();
                    tellParty(sender, Component.m_237110_("message.cysator.party.mode_changed",
                            sender.m_5446_(), Component.m_237115_("gui.cysator.party.mode." + m)));
                }
            }
            case ACTION_RANGE -> {
                if (!leader) { denial = Component.m_237115_("message.cysator.party.leader_only"); }
                else {
                    int r = DEFAULT_RANGE;
                    // A value not in RANGES leaves r at 16, so a request for 20 sets 16.
                    for (int ok : RANGES) if (ok == value) r = value;
                    s.ranges.put(party, r);
                    // Stores the current mode, off if there is none, so that save() emits a row
                    // carrying this range.
                    if (!s.modes.containsKey(party)) s.modes.put(party, s.mode(party));
                    s.m_77762_();
                }
            }
            case ACTION_COME_ALONG -> {
                // This is a personal setting: any player may change it, in a party or not, and any
                // nonzero value means opted in.
                s.comeAlong.put(sender.m_20148_(), value != 0);
                s.m_77762_();
            }
            case ACTION_PVP -> {
                if (!leader) { denial = Component.m_237115_("message.cysator.party.leader_only"); }
                else PartyManager.togglePartyPvp(sender);
            }
            default -> { /* open / unknown: just resend */ }
        }

        // The sender always gets the full panel confirmed; an edit also pushes the kept fields to
        // the rest so two screens on one party cannot disagree about the mode.
        sendState(sender, action == ACTION_OPEN, denial);
        // Mode, range, PvP and unknown actions from a party member refresh every other member's
        // panel with open false and no denial; come-along is personal and is not broadcast.
        if (party != null && action != ACTION_OPEN && action != ACTION_COME_ALONG) {
            for (ServerPlayer m : PartyManager.getAllPartyMembers(sender)) {
                if (m != sender) sendState(m, false, null);
            }
        }
    }

    private static void tellParty(ServerPlayer from, Component line) {
        for (ServerPlayer m : PartyManager.getAllPartyMembers(from)) m.m_5661_(line, false);
    }

    /**
     * Players outside a party get an empty name list, an empty leader, mode off and range 16,
     * since mode() and range() handle the null party.
     */
    public static void sendState(ServerPlayer to, boolean open, Component denial) {
        PartySettings s = get(to.f_8924_);
        boolean inParty = PartyManager.isInParty(to);
        UUID party = inParty ? PartyManager.getPartyId(to) : null;
        List<String> names = new ArrayList<>();
        String leader = "";
        if (inParty) {
            ServerPlayer l = PartyManager.getPartyLeader(to);
            // A null leader is sent as an empty name.
            leader = l == null ? "" : l.m_36316_().getName();
            for (ServerPlayer m : PartyManager.getAllPartyMembers(to)) names.add(m.m_36316_().getName());
        }
        UltraNetwork.toPlayer(to, new PartySettingsS2CPacket(
                inParty, inParty && PartyManager.isPartyLeader(to), leader, names,
                s.mode(party), s.range(party), s.comesAlong(to.m_20148_()),
                inParty && PartyManager.isPartyPvpEnabled(to),
                open, denial));
    }
}
