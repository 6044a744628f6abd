/*
 * Keeps a per-world table of player lines, one per UUID, each holding a name, a worn title id, a
 * renown rank and one number per board, and stores it as overworld saved data. record fills or
 * replaces one player's line from their journal state and marks the data dirty so the game writes
 * it through m_7176_. load reads the table back only when the stored layout number matches. view
 * refreshes the viewer's own line first, then ranks every line on one board and returns a page tag
 * with the top rows and the viewer's own position.
 */
package com.cysator.journal;

import com.cysator.battlepower.BattlePowerApply;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.FakePlayer;

/**
 * The world's leaderboards. Kept as overworld saved data under its own name, with one line per player
 * ever recorded.
 */
public final class Rankings extends SavedData {
    /**
     * The name the table is filed under in the overworld's data storage; a different name starts a
     * fresh, empty table.
     */
    private static final String NAME = "cysator_rankings";
    /**
     * Stored as "V"; load discards any saved table whose number differs, so raising it wipes every
     * recorded line.
     */
    private static final int LAYOUT = 2;
    /**
     * How many top rows view sends; the viewer's own place is still reported beyond this cut.
     */
    private static final int SHOWN = 10;

    /** The boards, in the order the menu shows them. */
    public enum Board {
        RENOWN, POWER, FREED, TAKEN, WRITS, GRUDGE, CHARTED
    }

    /** One player's line on every board at once. */
    private record Line(String name, String title, int rank, long[] values) {}

    /**
     * Keyed by player UUID, so recording the same player again replaces their line rather than
     * adding a second one.
     */
    private final Map<UUID, Line> lines = new HashMap<>();

    private Rankings() {}

    private static Rankings load(CompoundTag tag) {
        Rankings rankings = new Rankings();
        // A missing or different layout yields an empty table rather than an error.
        if (tag.m_128451_("V") != LAYOUT) return rankings;
        // Type 10 asks for a list of compound tags.
        ListTag list = tag.m_128437_("Lines", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag line = list.m_128728_(i);
            long[] raw = line.m_128467_("Values");
            long[] values = new long[Board.values().length]; // fitted to the current boards: longer lines are cut, shorter padded
            System.arraycopy(raw, 0, values, 0, Math.min(raw.length, values.length));
            rankings.lines.put(line.m_128342_("Id"),
                    new Line(line.m_128461_("Name"), line.m_128461_("Title"), line.m_128451_("Rank"), values));
        }
        return rankings;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        lines.forEach((id, line) -> {
            CompoundTag out = new CompoundTag();
            out.m_128362_("Id", id);
            out.m_128359_("Name", line.name());
            out.m_128359_("Title", line.title());
            out.m_128405_("Rank", line.rank());
            out.m_128388_("Values", line.values());
            list.add(out);
        });
        tag.m_128405_("V", LAYOUT);
        tag.m_128365_("Lines", list);
        return tag;
    }

    private static Rankings of(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Rankings::load, Rankings::new, NAME);
    }

    /** Files one player's line on every board. */
    public static void record(ServerPlayer player, Journal.State state) {
        // No server means the player is not attached to a running world; fake players are kept off
        // the boards entirely.
        if (player.f_8924_ == null || player instanceof FakePlayer) return;
        long[] values = new long[Board.values().length];
        values[Board.RENOWN.ordinal()] = state.renown;
        values[Board.POWER.ordinal()] = BattlePowerApply.trueValue(player);
        values[Board.FREED.ordinal()] = state.total(Missions.Trigger.WORLDS_FREED);
        values[Board.TAKEN.ordinal()] = state.total(Missions.Trigger.WORLDS_TAKEN);
        values[Board.WRITS.ordinal()] = state.total(Missions.Trigger.BOUNTIES);
        // A rival with a name counts at least 1 even at level 0 or below, so any named rival
        // ranks; no named rival gives 0, which drops the player off this board.
        values[Board.GRUDGE.ordinal()] = state.rival.m_128441_("Name") ? Math.max(1, state.rival.m_128451_("Level")) : 0;
        values[Board.CHARTED.ordinal()] = Renown.charted(state);
        Regalia.Title title = Regalia.title(state.title);
        // Only a title the player may still wear says so on the board.
        Rankings rankings = Rankings.of(player.f_8924_);
        rankings.lines.put(player.m_20148_(), new Line(player.m_36316_().getName(),
                title == null || !Regalia.earned(state, title) ? "" : title.id(), Renown.rank(state), values));
        // Marks the table dirty so it is saved; without this the new line would not be written
        // out.
        rankings.m_77762_();
    }

    /**
     * Builds one board's page: the top ranks, and the viewer's own place however deep it sits.
     */
    static CompoundTag view(ServerPlayer player, Journal.State state, int asked) {
        // Out-of-range board indexes fall back to the first board, RENOWN.
        int board = asked >= 0 && asked < Board.values().length ? asked : 0;
        CompoundTag page = new CompoundTag();
        page.m_128405_("Board", board);
        ListTag rows = new ListTag();
        int own = 0;
        long ownValue = 0;
        if (player.f_8924_ != null) {
            record(player, state); // this viewer's own line is current whatever else has happened
            Rankings rankings = Rankings.of(player.f_8924_);
            List<Map.Entry<UUID, Line>> order = new ArrayList<>(rankings.lines.entrySet());
            // Filters a copy, so players with nothing on this board stay in the stored table and
            // still show on other boards.
            order.removeIf(entry -> entry.getValue().values()[board] <= 0); // a zero is not a rank
            // Highest value first; equal values are ordered by name, so ties come out in the same
            // order on every view.
            order.sort(Comparator.<Map.Entry<UUID, Line>>comparingLong(entry -> entry.getValue().values()[board])
                    .reversed().thenComparing(entry -> entry.getValue().name()));
            for (int i = 0; i < order.size(); i++) {
                Line line = order.get(i).getValue();
                if (i < SHOWN) {
                    CompoundTag row = new CompoundTag();
                    row.m_128359_("Name", line.name());
                    row.m_128359_("Title", line.title());
                    row.m_128405_("Rank", line.rank());
                    row.m_128356_("Value", line.values()[board]);
                    rows.add(row);
                }
                // Example: with 25 ranked lines and the viewer at index 14, only indexes 0 to 9
                // become rows, while own becomes 15 and ownValue their value.
                if (order.get(i).getKey().equals(player.m_20148_())) {
                    own = i + 1;
                    ownValue = line.values()[board];
                }
            }
            // Count is the number of players with a nonzero value; it is written only when a
            // server was present, and own stays 0 when the viewer is not ranked.
            page.m_128405_("Count", order.size());
        }
        page.m_128365_("Rows", rows);
        page.m_128405_("Own", own);
        page.m_128356_("OwnValue", ownValue);
        return page;
    }
}
