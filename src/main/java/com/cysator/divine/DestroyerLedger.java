/*
 * Keeps all of the mod's Destroyer state in one CompoundTag held as SavedData, obtained per server
 * through get and written back out key by key in m_7176_. Callers either edit per-UUID sections
 * through section and of, or use typed helpers: a per-universe event history capped at
 * HISTORY_KEPT, a single decree list capped at DECREES_KEPT that prefers to drop decrees which are
 * no longer live, and per-player cards. Each typed mutator finishes by calling m_77762_; a caller
 * that edits a tag from section or of directly must call touch itself.
 */
package com.cysator.divine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class DestroyerLedger extends SavedData {

    private static final String NAME = "cysator_destroyer_ledger";

    /**
     * Per-universe cap on history entries; record drops from the front, so the oldest events go
     * first.
     */
    private static final int HISTORY_KEPT = 60;

    /**
     * Cap on the whole decree list across all planets and universes, enforced in put(Decree).
     */
    private static final int DECREES_KEPT = 40;

    /**
     * Event kind strings passed to record and matched exactly, with equals, by noted.
     */
    public static final String ERASED = "erased";

    public static final String RESTORED = "restored";

    public static final String SPARED = "spared";

    public static final String DECREED = "decreed";

    public static final String PARDONED = "pardoned";

    public static final String STANDS = "stands";

    public static final String JUDGED = "judged";

    public static final String APPOINTED = "appointed";

    public static final String APPRENTICED = "apprenticed";

    public static final String CANDIDATE = "candidate";

    public static final String LEFT = "left";

    public static final String TOURNAMENT = "tournament";

    /**
     * Decree state values; only OPEN and STANDING count as live, so CARRIED and WITHDRAWN decrees
     * are the first that put(Decree) drops once over the cap.
     */
    public static final int OPEN = 0;

    public static final int STANDING = 1;

    public static final int CARRIED = 2;

    public static final int WITHDRAWN = 3;

    public record Event(long at, String kind, long planet, String world, String who, int extra) {
    }

    /**
     * A decree is identified by the pair planet and at: put(Decree) replaces any stored entry with
     * both values equal.
     */
    public record Decree(long planet, int universe, String world, String by, UUID byId,
                         long at, long until, int state, String why) {

        /**
         * Copies every field except state, until and why; because planet and at are kept, passing
         * the result to put(Decree) overwrites the original entry instead of adding a second one.
         */
        public Decree with(final int newState, final long newUntil, final String newWhy) {
            return new Decree(planet, universe, world, by, byId, at, newUntil, newState, newWhy);
        }

        public boolean live() {
            return state == OPEN || state == STANDING;
        }
    }

    public record Card(UUID id, String name, int universe, int rank, int training,
                       int trials, int energy, long lastSeen, long trialPlanet) {
    }

    /**
     * Sole store for all data; snapshot, restore and load swap or read this whole tree.
     */
    private CompoundTag root = new CompoundTag();

    public static DestroyerLedger get(final MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(DestroyerLedger::load, DestroyerLedger::new, NAME);
    }

    public static DestroyerLedger load(final CompoundTag tag) {
        final DestroyerLedger made = new DestroyerLedger();
        made.root = tag.m_6426_();
        return made;
    }

    /**
     * Writes each top-level key of root into the tag it is given and skips null values, so keys
     * already in that tag that root lacks are left as they are.
     */
    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        for (final String key : root.m_128431_()) {
            final Tag value = root.m_128423_(key);
            if (value != null) {
                tag.m_128365_(key, value.m_6426_());
            }
        }
        return tag;
    }

    /**
     * Creates an empty section under this name when it is missing, or when the key holds something
     * that fails the type 10 check, which replaces that value.
     */
    public CompoundTag section(final String name) {
        if (!root.m_128425_(name, 10)) {
            root.m_128365_(name, new CompoundTag());
        }
        return root.m_128469_(name);
    }

    /**
     * Like section, one level deeper: the entry is keyed by the UUID's string form and created
     * empty on first use, so the result is never null.
     */
    public CompoundTag of(final String section, final UUID id) {
        final CompoundTag all = section(section);
        final String key = id.toString();
        if (!all.m_128425_(key, 10)) {
            all.m_128365_(key, new CompoundTag());
        }
        return all.m_128469_(key);
    }

    /**
     * Read-only counterpart of of: returns null instead of creating anything, so looking something
     * up never adds empty entries.
     */
    public CompoundTag peek(final String section, final UUID id) {
        if (!root.m_128425_(section, 10)) {
            return null;
        }
        final CompoundTag all = root.m_128469_(section);
        return all.m_128425_(id.toString(), 10) ? all.m_128469_(id.toString()) : null;
    }

    /**
     * Calls m_77762_ without changing anything, for callers that edited a tag from section or of
     * in place.
     */
    public void touch() {
        m_77762_();
    }

    public CompoundTag snapshot() {
        return root.m_6426_();
    }

    /**
     * Replaces the whole tree, history, decrees and cards included, and then calls m_77762_.
     */
    public void restore(final CompoundTag snapshot) {
        this.root = snapshot.m_6426_();
        m_77762_();
    }

    /**
     * Appends to the list keyed by the universe number under "history", stamped with the current
     * wall-clock time; null world or who are stored as "". With 60 entries already stored, adding
     * one makes 61 and the loop removes index 0.
     */
    public void record(final int universe, final String kind, final long planet,
                       final String world, final String who, final int extra) {
        final CompoundTag all = section("history");
        final String key = String.valueOf(universe);
        final ListTag list = all.m_128437_(key, 10);
        final CompoundTag one = new CompoundTag();
        one.m_128356_("at", System.currentTimeMillis());
        one.m_128359_("kind", kind);
        one.m_128356_("planet", planet);
        one.m_128359_("world", world == null ? "" : world);
        one.m_128359_("who", who == null ? "" : who);
        one.m_128405_("extra", extra);
        list.add(one);
        while (list.size() > HISTORY_KEPT) {
            list.remove(0);
        }
        all.m_128365_(key, list);
        m_77762_();
    }

    /**
     * Returns events in stored order, oldest first, and an empty list when no history section
     * exists or the universe has no entries.
     */
    public List<Event> history(final int universe) {
        final List<Event> out = new ArrayList<>();
        if (!root.m_128425_("history", 10)) {
            return out;
        }
        final ListTag list = root.m_128469_("history").m_128437_(String.valueOf(universe), 10);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag one = list.m_128728_(i);
            out.add(new Event(one.m_128454_("at"), one.m_128461_("kind"), one.m_128454_("planet"),
                    one.m_128461_("world"), one.m_128461_("who"), one.m_128451_("extra")));
        }
        return out;
    }

    /**
     * Strictly later than after: an event stamped exactly at after is left out.
     */
    public List<Event> since(final int universe, final long after) {
        final List<Event> out = new ArrayList<>();
        for (final Event event : history(universe)) {
            if (event.at() > after) {
                out.add(event);
            }
        }
        return out;
    }

    /**
     * Inclusive bound, unlike since: an event stamped exactly at notBefore counts, and all three
     * of kind, planet and time must match.
     */
    public boolean noted(final int universe, final String kind, final long planet, final long notBefore) {
        for (final Event event : history(universe)) {
            if (event.kind().equals(kind) && event.planet() == planet && event.at() >= notBefore) {
                return true;
            }
        }
        return false;
    }

    /**
     * A byId that is absent or throws while being read becomes null, so one bad entry does not
     * stop decrees() from reading the rest of the list.
     */
    private static Decree readDecree(final CompoundTag one) {
        UUID by = null;
        try {
            by = one.m_128403_("byId") ? one.m_128342_("byId") : null;
        } catch (final RuntimeException unreadable) {
            by = null;
        }
        return new Decree(one.m_128454_("planet"), one.m_128451_("universe"), one.m_128461_("world"),
                one.m_128461_("by"), by, one.m_128454_("at"), one.m_128454_("until"),
                one.m_128451_("state"), one.m_128461_("why"));
    }

    /**
     * byId is written only when present, which readDecree turns back into null; a null why is
     * written as "".
     */
    private static CompoundTag writeDecree(final Decree decree) {
        final CompoundTag one = new CompoundTag();
        one.m_128356_("planet", decree.planet());
        one.m_128405_("universe", decree.universe());
        one.m_128359_("world", decree.world());
        one.m_128359_("by", decree.by());
        if (decree.byId() != null) {
            one.m_128362_("byId", decree.byId());
        }
        one.m_128356_("at", decree.at());
        one.m_128356_("until", decree.until());
        one.m_128405_("state", decree.state());
        one.m_128359_("why", decree.why() == null ? "" : decree.why());
        return one;
    }

    /**
     * Reads the stored list on every call; each method below reads it again, so nothing is cached
     * between calls.
     */
    public List<Decree> decrees() {
        final List<Decree> out = new ArrayList<>();
        final ListTag list = root.m_128437_("decrees", 10);
        for (int i = 0; i < list.size(); i++) {
            out.add(readDecree(list.m_128728_(i)));
        }
        return out;
    }

    /**
     * Returns the first live decree for the planet in list order, or null when none is OPEN or
     * STANDING.
     */
    public Decree liveDecree(final long planet) {
        for (final Decree decree : decrees()) {
            if (decree.planet() == planet && decree.live()) {
                return decree;
            }
        }
        return null;
    }

    /**
     * Returns the latest matching entry in list order whatever its state, or null; this is list
     * position, not the largest at.
     */
    public Decree lastDecree(final long planet) {
        Decree found = null;
        for (final Decree decree : decrees()) {
            if (decree.planet() == planet) {
                found = decree;
            }
        }
        return found;
    }

    /**
     * Every entry with the same planet and at is replaced; only when none matches is the decree
     * appended.
     */
    public void put(final Decree decree) {
        final List<Decree> all = decrees();
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).planet() == decree.planet() && all.get(i).at() == decree.at()) {
                all.set(i, decree);
                replaced = true;
            }
        }
        if (!replaced) {
            all.add(decree);
        }
        // Over the cap, the first non-live entry goes; when every entry is live, index 0 goes.
        // Example: 41 decrees, all OPEN, so the first one stored is dropped.
        while (all.size() > DECREES_KEPT) {
            int drop = -1;
            for (int i = 0; i < all.size(); i++) {
                if (!all.get(i).live()) {
                    drop = i;
                    break;
                }
            }
            all.remove(drop < 0 ? 0 : drop);
        }
        // Rebuilds the stored list from scratch so that replacements and drops take effect
        // together.
        final ListTag list = new ListTag();
        for (final Decree one : all) {
            list.add(writeDecree(one));
        }
        root.m_128365_("decrees", list);
        m_77762_();
    }

    /**
     * Returns null when the player has no card; missing fields inside a card read as 0 or "".
     */
    public Card card(final UUID id) {
        final CompoundTag one = peek("cards", id);
        if (one == null) {
            return null;
        }
        return new Card(id, one.m_128461_("name"), one.m_128451_("universe"),
                one.m_128451_("rank"), one.m_128451_("training"), one.m_128451_("trials"),
                one.m_128451_("energy"), one.m_128454_("seen"), one.m_128454_("trialPlanet"));
    }

    public void put(final Card card) {
        final CompoundTag one = of("cards", card.id());
        one.m_128359_("name", card.name());
        one.m_128405_("universe", card.universe());
        one.m_128405_("rank", card.rank());
        one.m_128405_("training", card.training());
        one.m_128405_("trials", card.trials());
        one.m_128405_("energy", card.energy());
        // lastSeen is stored under the key "seen", which card reads back.
        one.m_128356_("seen", card.lastSeen());
        one.m_128356_("trialPlanet", card.trialPlanet());
        m_77762_();
    }

    /**
     * Lists only cards whose rank is above 0 and whose universe matches; iteration follows the key
     * order of the cards tag.
     */
    public List<Card> cards(final int universe) {
        final List<Card> out = new ArrayList<>();
        if (!root.m_128425_("cards", 10)) {
            return out;
        }
        final CompoundTag all = root.m_128469_("cards");
        for (final String key : all.m_128431_()) {
            try {
                final Card card = card(UUID.fromString(key));
                if (card != null && card.universe() == universe && card.rank() > 0) {
                    out.add(card);
                }
            } catch (final IllegalArgumentException ignored) {
                // keys that are not UUIDs are skipped
            }
        }
        return out;
    }
}
