/*
 * Keeps the Kai seat records for a server and turns them to and from a compound tag. The
 * per-universe seats, the per-planet rebuilds, spares, appeals, works and sentences, the per-Kai
 * links, the freed set and the capped former-holder and plea histories are all private
 * collections. Only the methods here change them, and each change calls m_77762_. get reaches the
 * single stored instance by NAME, using load for existing data and the constructor for a fresh
 * one. m_7176_ writes each collection in its iteration order, and load reads the same keys back.
 */
package com.cysator.kai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved server state for the Kai seats: who holds which universe's seat,
 * former holders, links, works, pleas, sentences, rebuilds, spares and appeals.
 */
public final class KaiSeats extends SavedData {

    private static final String NAME = "cysator_kai_seats";
    /**
     * Per-universe count that formerOf returns; addFormer keeps twelve times this, 144 records,
     * across all universes.
     */
    private static final int MOST_FORMER = 12;
    /**
     * Per-universe count that pleasOf returns; addPlea keeps twelve times this, 240 pleas, across
     * all universes.
     */
    private static final int MOST_PLEAS = 20;

    /**
     * One held seat; the universe is the map key in seats, not part of the record.
     */
    public record Seat(UUID holder, String name, long since) {}

    public record Rebuild(int universe, UUID kai, String kaiName,
                           long began, long done, String world) {}

    public record Spare(int universe, long until, UUID kai, String kaiName,
                         String by, String world) {}

    public record Appeal(int universe, UUID kai, String kaiName, long at,
                          String world) {}

    /**
     * A past holder's record, kept only by name with no id; its ints are stored and loaded as
     * given, with no check.
     */
    public record Former(int universe, String name, long since, long until,
                          int deeds, int how) {}

    /** A link between a Kai and a partner; the partner may be absent. */
    public record Link(int universe, UUID kai, String kaiName,
                        UUID partner, String partnerName, long since) {}

    /**
     * The map key in works is this record's planet, so putWork replaces any earlier work for the
     * same planet.
     */
    public record Work(long planet, int universe, UUID kai, String kaiName,
                        int design, int natives, int attitude, long at,
                        int stage, int tries, String world) {}

    /**
     * Keyed by its own planet in sentences; forget never removes these.
     */
    public record Sentence(long planet, int universe, String world,
                            long endsAt, String by) {}

    /** A plea on record; {@code result} 0 means it is still open. */
    public record Plea(int universe, String kaiName, String world,
                        long at, int result) {}

    /**
     * Keyed by universe number; linked maps and lists keep insertion order, which m_7176_ and
     * describe follow when they walk them.
     */
    private final Map<Integer, Seat> seats = new LinkedHashMap<>();
    private final List<Former> former = new ArrayList<>();
    /**
     * Holders waiting for a one-time takeFreed check; a set, so marking twice has no extra effect.
     */
    private final Set<UUID> freed = new LinkedHashSet<>();
    /**
     * Keyed by the Kai's id, so each Kai has at most one link; a partner may appear in several,
     * and linkOfPartner returns the first.
     */
    private final Map<UUID, Link> links = new LinkedHashMap<>();
    private final Map<Long, Work> works = new LinkedHashMap<>();
    private final List<Plea> pleas = new ArrayList<>();
    private final Map<Long, Sentence> sentences = new LinkedHashMap<>();
    private final Map<Long, Rebuild> rebuilds = new LinkedHashMap<>();
    private final Map<Long, Spare> spared = new LinkedHashMap<>();
    private final Map<Long, Appeal> appeals = new LinkedHashMap<>();

    /**
     * load is passed as the reader for saved data and the constructor as the maker of an empty
     * one, both under NAME.
     */
    public static KaiSeats get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(KaiSeats::load, KaiSeats::new, NAME);
    }

    public Seat seat(int universe) {
        return seats.get(universe);
    }

    /** The universe this person holds the seat of, or 0 — one seat each. */
    public int heldBy(UUID player) {
        // A linear scan over all seats; the first match wins, and take keeps a holder to a single
        // seat.
        for (Map.Entry<Integer, Seat> e : seats.entrySet()) {
            if (e.getValue().holder().equals(player)) return e.getKey();
        }
        // 0 doubles as "no seat", so callers compare against 0.
        return 0;
    }

    /** @return false if the seat is held by another, or the person holds another. */
    public boolean take(int universe, UUID player, String name, long since) {
        // A free seat, or one already held by the same player, passes this check; re-taking your
        // own seat refreshes its name and since.
        Seat held = seats.get(universe);
        if (held != null && !held.holder().equals(player)) return false;
        int other = heldBy(player);
        // For example, a player holding universe 3 who asks for 5 is refused, while asking for 3
        // again passes.
        if (other != 0 && other != universe) return false;
        seats.put(universe, new Seat(player, name, since));
        m_77762_();
        return true;
    }

    public boolean vacate(int universe, UUID player) {
        Seat held = seats.get(universe);
        // Only the current holder can vacate; a missing seat or another holder returns false and
        // leaves the state unmarked.
        if (held == null || !held.holder().equals(player)) return false;
        seats.remove(universe);
        m_77762_();
        return true;
    }

    public int seatCount() {
        return seats.size();
    }

    public Rebuild rebuild(long planet) {
        return rebuilds.get(planet);
    }

    public Map<Long, Rebuild> rebuilds() {
        // Map.copyOf gives an unmodifiable snapshot whose iteration order is unspecified, so
        // callers cannot rely on insertion order here; the same holds for the other map getters.
        return Map.copyOf(rebuilds);
    }

    /**
     * Replaces any rebuild already stored for this planet; Rebuild carries no planet, so the key
     * is the only place the planet is kept.
     */
    public void putRebuild(long planet, Rebuild r) {
        rebuilds.put(planet, r);
        m_77762_();
    }

    public void removeRebuild(long planet) {
        // m_77762_ is called only when an entry really existed, as in the other remove methods.
        if (rebuilds.remove(planet) != null) m_77762_();
    }

    public Spare spare(long planet) {
        return spared.get(planet);
    }

    public Map<Long, Spare> spared() {
        return Map.copyOf(spared);
    }

    /**
     * Overwrites any spare already on this planet.
     */
    public void putSpare(long planet, Spare s) {
        spared.put(planet, s);
        m_77762_();
    }

    public void removeSpare(long planet) {
        if (spared.remove(planet) != null) m_77762_();
    }

    public Appeal appeal(long planet) {
        return appeals.get(planet);
    }

    public Map<Long, Appeal> appeals() {
        return Map.copyOf(appeals);
    }

    /**
     * Overwrites any appeal already on this planet.
     */
    public void putAppeal(long planet, Appeal a) {
        appeals.put(planet, a);
        m_77762_();
    }

    public void removeAppeal(long planet) {
        if (appeals.remove(planet) != null) m_77762_();
    }

    public void markFreed(UUID holder) {
        // Calls m_77762_ only when the id was not already in the set.
        if (freed.add(holder)) m_77762_();
    }

    /** @return true only the first time after the holder was marked freed. */
    public boolean takeFreed(UUID holder) {
        // Removing the id makes the true result one-shot: a second call returns false until
        // markFreed adds it again.
        if (freed.remove(holder)) {
            m_77762_();
            return true;
        }
        return false;
    }

    public void addFormer(Former f) {
        former.add(f);
        while (former.size() > MOST_FORMER * 12) former.remove(0);
        m_77762_();
    }

    /** Most recent first. */
    public List<Former> formerOf(int universe) {
        List<Former> out = new ArrayList<>();
        // Walks from the newest end and stops at MOST_FORMER matches, so the result is newest
        // first and holds at most 12.
        for (int i = former.size() - 1; i >= 0 && out.size() < MOST_FORMER; i--) {
            if (former.get(i).universe() == universe) out.add(former.get(i));
        }
        return out;
    }

    public Link linkOfKai(UUID kai) {
        return links.get(kai);
    }

    public Link linkOfPartner(UUID partner) {
        // partner.equals(l.partner()) lets links with a null partner simply not match; the partner
        // argument itself must not be null.
        for (Link l : links.values()) if (partner.equals(l.partner())) return l;
        return null;
    }

    public Map<UUID, Link> links() {
        return Map.copyOf(links);
    }

    public void putLink(Link l) {
        // Keyed by the Kai, so a new link for the same Kai replaces the old one.
        links.put(l.kai(), l);
        m_77762_();
    }

    public boolean removeLink(UUID kai) {
        if (links.remove(kai) != null) {
            m_77762_();
            return true;
        }
        return false;
    }

    public Work work(long planet) {
        return works.get(planet);
    }

    public Map<Long, Work> works() {
        return Map.copyOf(works);
    }

    public void putWork(Work w) {
        // A later work for the same planet replaces the earlier one.
        works.put(w.planet(), w);
        m_77762_();
    }

    public void removeWork(long planet) {
        if (works.remove(planet) != null) m_77762_();
    }

    public void addPlea(Plea p) {
        pleas.add(p);
        while (pleas.size() > MOST_PLEAS * 12) pleas.remove(0);
        m_77762_();
    }

    /**
     * Settles the most recent open plea for a world in the given universe.
     */
    public void settlePlea(int universe, String world, int result) {
        // Scanning backwards finds the newest match first; only that one plea changes, and with no
        // open match nothing changes and m_77762_ is not called.
        for (int i = pleas.size() - 1; i >= 0; i--) {
            Plea p = pleas.get(i);
            if (p.universe() == universe && p.world().equals(world)
                    && p.result() == 0) {
                // Plea is immutable, so the entry is swapped for a copy with the new result at the
                // same index, which keeps the list order.
                pleas.set(i, new Plea(p.universe(), p.kaiName(), p.world(),
                    p.at(), result));
                m_77762_();
                return;
            }
        }
    }

    /** Most recent first. */
    public List<Plea> pleasOf(int universe) {
        List<Plea> out = new ArrayList<>();
        // Newest first, at most MOST_PLEAS; settled and open pleas are both included.
        for (int i = pleas.size() - 1; i >= 0 && out.size() < MOST_PLEAS; i--) {
            if (pleas.get(i).universe() == universe) out.add(pleas.get(i));
        }
        return out;
    }

    public Sentence sentence(long planet) {
        return sentences.get(planet);
    }

    public Map<Long, Sentence> sentences() {
        return Map.copyOf(sentences);
    }

    public void putSentence(Sentence s) {
        // The map key is the sentence's own planet, so a second sentence on a planet replaces the
        // first.
        sentences.put(s.planet(), s);
        m_77762_();
    }

    public void removeSentence(long planet) {
        if (sentences.remove(planet) != null) m_77762_();
    }

    /**
     * Drops one person's entries from the seats, rebuilds, spares, appeals,
     * links and works.
     */
    public void forget(UUID player) {
        // Each removeIf returns whether it dropped anything; the results are OR-ed so that a
        // single m_77762_ call covers them all.
        boolean changed = seats.values().removeIf(seat -> seat.holder().equals(player));
        changed |= rebuilds.values().removeIf(r -> r.kai().equals(player));
        changed |= spared.values().removeIf(s -> s.kai().equals(player));
        changed |= appeals.values().removeIf(a -> a.kai().equals(player));
        // A link goes if the player is either its Kai or its partner; a null partner cannot match
        // because the comparison starts from player.
        changed |= links.values().removeIf(l -> l.kai().equals(player) || player.equals(l.partner()));
        changed |= works.values().removeIf(w -> w.kai().equals(player));

        // Also clears former holders and pleas whose names carry the test and audit prefixes.
        changed |= former.removeIf(f -> f.name().startsWith("[cysator-kai-test")
            || f.name().startsWith("Test Kai") || f.name().startsWith("Audit "));
        changed |= pleas.removeIf(p -> p.kaiName().startsWith("[cysator-kai-test")
            || p.kaiName().startsWith("Test Kai") || p.kaiName().startsWith("Audit "));
        // The freed set and the sentences are not touched here.
        if (changed) m_77762_();
    }

    public static KaiSeats load(CompoundTag tag) {
        KaiSeats data = new KaiSeats();
        // The list is empty when the key is missing, so older saves that lack a section load with
        // that collection empty.
        ListTag list = tag.m_128437_("seats", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // Seat entries without the holder key are skipped, since a seat record has no use
            // without its holder.
            if (e.m_128403_("holder")) {
                data.seats.put(e.m_128451_("universe"), new Seat(
                    e.m_128342_("holder"), e.m_128461_("name"), e.m_128454_("since")));
            }
        }
        ListTag rl = tag.m_128437_("rebuilds", 10);
        for (int i = 0; i < rl.size(); i++) {
            CompoundTag e = rl.m_128728_(i);
            // As with seats, rebuilds, spares, appeals, links and works are read only when the kai
            // key is present.
            if (e.m_128403_("kai")) {
                data.rebuilds.put(e.m_128454_("planet"), new Rebuild(
                    e.m_128451_("universe"), e.m_128342_("kai"), e.m_128461_("kaiName"),
                    e.m_128454_("began"), e.m_128454_("done"), e.m_128461_("world")));
            }
        }
        ListTag sl = tag.m_128437_("spared", 10);
        for (int i = 0; i < sl.size(); i++) {
            CompoundTag e = sl.m_128728_(i);
            if (e.m_128403_("kai")) {
                data.spared.put(e.m_128454_("planet"), new Spare(
                    e.m_128451_("universe"), e.m_128454_("until"), e.m_128342_("kai"),
                    e.m_128461_("kaiName"), e.m_128461_("by"), e.m_128461_("world")));
            }
        }
        ListTag al = tag.m_128437_("appeals", 10);
        for (int i = 0; i < al.size(); i++) {
            CompoundTag e = al.m_128728_(i);
            if (e.m_128403_("kai")) {
                data.appeals.put(e.m_128454_("planet"), new Appeal(
                    e.m_128451_("universe"), e.m_128342_("kai"), e.m_128461_("kaiName"),
                    e.m_128454_("at"), e.m_128461_("world")));
            }
        }
        ListTag fr = tag.m_128437_("freed", 10);
        for (int i = 0; i < fr.size(); i++) {
            if (fr.m_128728_(i).m_128403_("id")) data.freed.add(fr.m_128728_(i).m_128342_("id"));
        }
        // Former and plea entries have no required key and are always added, in saved order, so
        // the oldest stays first as addFormer and formerOf expect.
        ListTag fl = tag.m_128437_("former", 10);
        for (int i = 0; i < fl.size(); i++) {
            CompoundTag e = fl.m_128728_(i);
            data.former.add(new Former(e.m_128451_("universe"), e.m_128461_("name"),
                e.m_128454_("since"), e.m_128454_("until"),
                e.m_128451_("deeds"), e.m_128451_("how")));
        }
        ListTag nk = tag.m_128437_("links", 10);
        for (int i = 0; i < nk.size(); i++) {
            CompoundTag e = nk.m_128728_(i);
            if (e.m_128403_("kai")) {
                data.links.put(e.m_128342_("kai"), new Link(
                    e.m_128451_("universe"), e.m_128342_("kai"),
                    e.m_128461_("kaiName"),
                    e.m_128403_("partner") ? e.m_128342_("partner") : null,
                    e.m_128461_("partnerName"), e.m_128454_("since")));
            }
        }
        ListTag wl = tag.m_128437_("works", 10);
        for (int i = 0; i < wl.size(); i++) {
            CompoundTag e = wl.m_128728_(i);
            if (e.m_128403_("kai")) {
                data.works.put(e.m_128454_("planet"), new Work(
                    e.m_128454_("planet"), e.m_128451_("universe"),
                    e.m_128342_("kai"), e.m_128461_("kaiName"),
                    e.m_128451_("design"), e.m_128451_("natives"),
                    e.m_128451_("attitude"), e.m_128454_("at"),
                    e.m_128451_("stage"), e.m_128451_("tries"),
                    e.m_128461_("world")));
            }
        }
        ListTag kl = tag.m_128437_("pleas", 10);
        for (int i = 0; i < kl.size(); i++) {
            CompoundTag e = kl.m_128728_(i);
            data.pleas.add(new Plea(e.m_128451_("universe"), e.m_128461_("kaiName"),
                e.m_128461_("world"), e.m_128454_("at"), e.m_128451_("result")));
        }
        // Sentences are read with no key check; a missing planet key would read as the default.
        ListTag ul = tag.m_128437_("sentences", 10);
        for (int i = 0; i < ul.size(); i++) {
            CompoundTag e = ul.m_128728_(i);
            data.sentences.put(e.m_128454_("planet"), new Sentence(
                e.m_128454_("planet"), e.m_128451_("universe"),
                e.m_128461_("world"), e.m_128454_("endsAt"),
                e.m_128461_("by")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Writes the universe from the map key, since Seat does not carry it.
        for (Map.Entry<Integer, Seat> e : seats.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("universe", e.getKey());
            t.m_128362_("holder", e.getValue().holder());
            t.m_128359_("name", e.getValue().name());
            t.m_128356_("since", e.getValue().since());
            list.add(t);
        }
        tag.m_128365_("seats", list);

        ListTag rl = new ListTag();
        for (Map.Entry<Long, Rebuild> e : rebuilds.entrySet()) {
            CompoundTag t = new CompoundTag();
            Rebuild r = e.getValue();
            // The planet comes from the map key; Rebuild, Spare and Appeal have no planet field,
            // so load rebuilds the keys from this value.
            t.m_128356_("planet", e.getKey());
            t.m_128405_("universe", r.universe());
            t.m_128362_("kai", r.kai());
            t.m_128359_("kaiName", r.kaiName());
            t.m_128356_("began", r.began());
            t.m_128356_("done", r.done());
            t.m_128359_("world", r.world());
            rl.add(t);
        }
        tag.m_128365_("rebuilds", rl);

        ListTag sl = new ListTag();
        for (Map.Entry<Long, Spare> e : spared.entrySet()) {
            CompoundTag t = new CompoundTag();
            Spare s = e.getValue();
            t.m_128356_("planet", e.getKey());
            t.m_128405_("universe", s.universe());
            t.m_128356_("until", s.until());
            t.m_128362_("kai", s.kai());
            t.m_128359_("kaiName", s.kaiName());
            t.m_128359_("by", s.by());
            t.m_128359_("world", s.world());
            sl.add(t);
        }
        tag.m_128365_("spared", sl);

        ListTag al = new ListTag();
        for (Map.Entry<Long, Appeal> e : appeals.entrySet()) {
            CompoundTag t = new CompoundTag();
            Appeal a = e.getValue();
            t.m_128356_("planet", e.getKey());
            t.m_128405_("universe", a.universe());
            t.m_128362_("kai", a.kai());
            t.m_128359_("kaiName", a.kaiName());
            t.m_128356_("at", a.at());
            t.m_128359_("world", a.world());
            al.add(t);
        }
        tag.m_128365_("appeals", al);

        ListTag fl = new ListTag();
        // Written in list order, oldest first, so the newest-first reading in formerOf still works
        // after a reload.
        for (Former f : former) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("universe", f.universe());
            t.m_128359_("name", f.name());
            t.m_128356_("since", f.since());
            t.m_128356_("until", f.until());
            t.m_128405_("deeds", f.deeds());
            t.m_128405_("how", f.how());
            fl.add(t);
        }
        tag.m_128365_("former", fl);

        ListTag fr = new ListTag();
        for (UUID id : freed) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            fr.add(t);
        }
        tag.m_128365_("freed", fr);

        ListTag nk = new ListTag();
        for (Link l : links.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("universe", l.universe());
            t.m_128362_("kai", l.kai());
            t.m_128359_("kaiName", l.kaiName());
            // Skipping a null partner keeps the UUID writer from seeing null; partnerName is still
            // always written.
            if (l.partner() != null) t.m_128362_("partner", l.partner());
            t.m_128359_("partnerName", l.partnerName());
            t.m_128356_("since", l.since());
            nk.add(t);
        }
        tag.m_128365_("links", nk);

        ListTag wl = new ListTag();
        // Works and sentences are written from their values alone, because each record holds its
        // own planet.
        for (Work w : works.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("planet", w.planet());
            t.m_128405_("universe", w.universe());
            t.m_128362_("kai", w.kai());
            t.m_128359_("kaiName", w.kaiName());
            t.m_128405_("design", w.design());
            t.m_128405_("natives", w.natives());
            t.m_128405_("attitude", w.attitude());
            t.m_128356_("at", w.at());
            t.m_128405_("stage", w.stage());
            t.m_128405_("tries", w.tries());
            t.m_128359_("world", w.world());
            wl.add(t);
        }
        tag.m_128365_("works", wl);

        ListTag kl = new ListTag();
        for (Plea p : pleas) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("universe", p.universe());
            t.m_128359_("kaiName", p.kaiName());
            t.m_128359_("world", p.world());
            t.m_128356_("at", p.at());
            t.m_128405_("result", p.result());
            kl.add(t);
        }
        tag.m_128365_("pleas", kl);

        ListTag ul = new ListTag();
        for (Sentence s : sentences.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("planet", s.planet());
            t.m_128405_("universe", s.universe());
            t.m_128359_("world", s.world());
            t.m_128356_("endsAt", s.endsAt());
            t.m_128359_("by", s.by());
            ul.add(t);
        }
        tag.m_128365_("sentences", ul);
        return tag;
    }

    /**
     * Lists seats, rebuilds, spares, appeals, links and works in insertion order; former holders,
     * pleas, sentences and freed ids are left out.
     */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        seats.forEach((u, s) -> out.add("seat " + u + ": " + s.name()));
        rebuilds.forEach((p, r) -> out.add("rebuild " + p + ": " + r.world()));
        spared.forEach((p, s) -> out.add("spared " + p + ": " + s.world()));
        appeals.forEach((p, a) -> out.add("appeal " + p + ": " + a.world()));
        links.forEach((k, l) -> out.add("link " + l.universe()
            + ": " + l.kaiName() + " and " + l.partnerName()));
        works.forEach((p, w) -> out.add("work " + p + ": " + w.world()));
        return out;
    }
}
