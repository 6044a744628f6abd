/*
 * Defines the catalogue of wearable titles, seams and trails, decides from a player's journal
 * state whether each is earned or owned, and applies wear, take-off and purchase requests. Each
 * change marks and flushes the journal state, asks the game to recompute display and tab-list
 * names, and sends a look packet to the player and those around them. The name-format handlers
 * then prefix the worn title, and a start-tracking handler sends a newly seen player's looks to
 * the watcher. Titles, seams and trails are addressed by list index, so the order of these lists
 * is what those indexes refer to.
 */
package com.cysator.journal;

import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.RegaliaS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.init.MainItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The titles, seams and trails players earn or buy and wear. A worn title is printed before the
 * player's name and in the tab list, and the worn looks are synced to the clients that see the player.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Regalia {

    // Unlock kinds.
    public static final int DEED = 0;
    /**
     * Earned when state.best reaches needs, for example 7 for steadfast.
     */
    public static final int VIGIL = 1;
    /**
     * For titles needs is the renown rank to reach; for seams and trails a look is owned while
     * renown rank is at or above needs.
     */
    public static final int RANK = 2;
    /** Faction owned: needs = the faction id (1-12); earned at faction standing rank 2 or better. */
    public static final int FACTION = 3;
    /** Counted from the RECKONING deed. */
    public static final int RECKONING = 4;
    /** Counts the Regimens sealed three times or more. */
    public static final int HEIR = 5;
    /** A faction banner: needs = the faction id; owned at faction standing rank 4 or better. */
    public static final int BEARER = 6;
    /** Bought with starmarks. */
    public static final int SHOP = 7;
    /** Granted by an owned "title_" mark. */
    public static final int ASCENSION = 8;

    /** One earnable title. */
    public record Title(String id, int rgb, int kind, Missions.Trigger by, long needs) {}

    /** One wearable look - a seam, a trail, or a faction banner. */
    public record Look(String id, int rgbA, int rgbB, int kind, int needs) {}

    /**
     * Builds the title list once for TITLES; its order fixes the indexes wearTitle accepts and the
     * row positions view sends.
     */
    private static List<Title> titles() {
        List<Title> list = new ArrayList<>(List.of(
                new Title("hunter", 0xC9E265, DEED, Missions.Trigger.DEFEAT, 250),
                new Title("slayer", 0xFF7A4D, DEED, Missions.Trigger.DEFEAT, 2500),
                new Title("giant_killer", 0xFFB347, DEED, Missions.Trigger.DEFEAT_STRONG, 50),
                new Title("steadfast", 0x7FE0FF, VIGIL, null, 7),
                new Title("unbroken", 0xEAF1FF, VIGIL, null, 30),
                new Title("devoted", 0xFFD35A, DEED, Missions.Trigger.DAILIES, 100),
                new Title("defender", 0x6BFFA8, DEED, Missions.Trigger.EVENTS_WON, 10),
                new Title("rivals_bane", 0xFF5A7A, DEED, Missions.Trigger.RIVAL_WINS, 10),
                new Title("champion", 0xFFC857, DEED, Missions.Trigger.SPARS_WON, 25),
                new Title("wanderer", 0x8FB8FF, DEED, Missions.Trigger.LANDINGS, 10),
                new Title("sage", 0xC77DFF, DEED, Missions.Trigger.QUESTS, 50),
                new Title("ascended", 0xFFE27A, DEED, Missions.Trigger.TRANSFORMS, 100),
                new Title("dragon_caller", 0x74F5A2, DEED, Missions.Trigger.DRAGON, 3),
                new Title("bounty_hunter", 0xFF9A3C, DEED, Missions.Trigger.BOUNTIES, 10),
                new Title("fortunate", 0xFF8AD0, DEED, Missions.Trigger.SPINS, 30),
                new Title("reckoner", 0xE6ECF8, RECKONING, null, 1),
                new Title("heir", 0xFFF2CC, HEIR, null, 1)));
        // One title per renown rank from the second up.
        for (int rank = 2; rank <= Renown.RANKS.length; rank++) {
            // Colour comes from the rank's own entry, so rank 2 uses RANK_RGB[1]; needs equals the
            // rank, so earned compares renown rank against it.
            list.add(new Title("rank_" + rank, Renown.RANK_RGB[rank - 1], RANK, null, rank));
        }
        // One title per faction, earned on faction standing.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            // needs holds the faction id here, not a count; have returns that same id when
            // standing is high enough, which makes earned true.
            list.add(new Title("faction_" + universe, Factions.of(universe).rgbA(), FACTION, null, universe));
        }
        // These all need 1 and are earned only through an owned "title_" mark for their id.
        list.add(new Title("ascension_ascendant", 0xFFE27A, ASCENSION, null, 1));
        list.add(new Title("ascension_pathwalker", 0x74F5E0, ASCENSION, null, 1));
        list.add(new Title("ascension_legend", 0xFFF2CC, ASCENSION, null, 1));
        // Angel-path titles.
        list.add(new Title("angel_instructor", 0xCDBBFF, ASCENSION, null, 1));
        list.add(new Title("angel_guardian", 0xCDBBFF, ASCENSION, null, 1));
        list.add(new Title("angel_emissary", 0xCDBBFF, ASCENSION, null, 1));
        // Kai-track post-Ascension titles.
        list.add(new Title("ascension_kai_keeper", 0xF0B39B, ASCENSION, null, 1));
        list.add(new Title("ascension_kai_supreme", 0xFFE0A8, ASCENSION, null, 1));
        list.add(new Title("ascension_kai_elder", 0xFFF2CC, ASCENSION, null, 1));
        // Returned immutable, so the catalogue cannot change after class initialisation.
        return List.copyOf(list);
    }

    /** The language key a title renders under - rank and faction titles reuse their own names. */
    public static String titleKey(String id) {
        // Only malformed numbers after the prefix are caught; they fall through to the generic key
        // below.
        try {
            if (id.startsWith("rank_")) {
                // The number is clamped into 1 to RANK_IDS.length before indexing, so "rank_0"
                // maps to the first id and an over-large number to the last.
                return "renown.cysator.rank." + Renown.RANK_IDS[Math.max(1, Math.min(
                        Renown.RANK_IDS.length, Integer.parseInt(id.substring(5)))) - 1];
            }
            if (id.startsWith("faction_")) {
                return Factions.of(Integer.parseInt(id.substring(8))).key() + ".title";
            }
        } catch (NumberFormatException ignored) {
        }
        return "regalia.cysator.title." + id;
    }

    /**
     * Built once at class initialisation; title() and every index-based method read this list.
     */
    public static final List<Title> TITLES = titles();

    /**
     * Built once for SEAMS; for BEARER looks needs is the faction id, mirroring faction titles.
     */
    private static List<Look> seams() {
        List<Look> list = new ArrayList<>(List.of(
                new Look("ember", 0xFFB03B, 0xFF4D5E, RANK, 2),
                new Look("storm", 0x8FA8FF, 0xE6ECF8, RANK, 5),
                new Look("night", 0x8A5CFF, 0x35E0FF, RANK, 7),
                new Look("twelve", 0xFFE27A, 0x74F5E0, RANK, 10),
                new Look("rose", 0xFF8FB8, 0xFFFFFF, SHOP, 12),
                new Look("jade", 0x4FCB7C, 0xD9FFE6, SHOP, 12),
                new Look("frost", 0x9BD8FF, 0xFFFFFF, SHOP, 12),
                new Look("cinder", 0xFF5A3D, 0x5A1E14, SHOP, 18)));
        // One banner seam per faction, in its colours.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            list.add(new Look("banner_" + universe, Factions.of(universe).rgbA(), Factions.of(universe).rgbB(),
                    BEARER, universe));
        }
        return List.copyOf(list);
    }

    public static final List<Look> SEAMS = seams();

    /**
     * Starmarks taken per senzu bean in buySenzu.
     */
    public static final int SENZU_COST = 4;

    /** Trails: four unlocked by renown rank, three bought with starmarks. */
    public static final List<Look> TRAILS = List.of(
            new Look("sky", 0x7FD4FF, 0xFFFFFF, RANK, 4),
            new Look("quake", 0xFF6B4A, 0xFFD9C8, RANK, 6),
            new Look("crown", 0xFFE27A, 0xFFFFFF, RANK, 9),
            new Look("gold", 0xFFD35A, 0xFF9A3C, RANK, 11),
            // Bought with starmarks.
            new Look("ash", 0xB9B4A6, 0xFFFFFF, SHOP, 6),
            new Look("violet", 0xA06BFF, 0xE8DCFF, SHOP, 10),
            new Look("mint", 0x6BFFA8, 0xE4FFF0, SHOP, 10));

    private Regalia() {
    }

    /**
     * Linear search by id; an unknown or empty id returns null, which callers treat as nothing
     * worn.
     */
    public static Title title(String id) {
        for (Title title : TITLES) {
            if (title.id().equals(id)) return title;
        }
        return null;
    }

    private static Look look(List<Look> list, String id) {
        for (Look look : list) {
            if (look.id().equals(id)) return look;
        }
        return null;
    }

    /** A title's progress toward its unlock, whatever kind of doing it asks for. */
    public static long have(Journal.State state, Title title) {
        // earned compares this against needs, so each branch returns a value in the same unit as
        // that kind's needs.
        return switch (title.kind()) {
            case DEED -> state.total(title.by());
            case VIGIL -> state.best;
            case RANK -> Renown.rank(state);
            // Yields needs or 0 rather than a count, so earned is true exactly when faction rank
            // is 2 or better.
            case FACTION -> Factions.rank(Writs.standing(state, (int) title.needs())) >= 2
                    ? title.needs() : 0;
            case RECKONING -> state.deeds.m_128451_(Renown.Deed.RECKONING.name());
            case HEIR -> heirs(state);
            case ASCENSION -> state.owned.m_128471_("title_" + title.id()) ? 1 : 0;
            // No title uses SHOP or BEARER; any such kind reports 0 progress.
            default -> 0;
        };
    }

    /** How many Regimens have been sealed three times or more. */
    private static int heirs(Journal.State state) {
        int done = 0;
        for (Regimens.Regimen regimen : Regimens.ALL) {
            // Counts regimens sealed at least three times, e.g. seal counts of 3, 5 and 2 give 2.
            if (state.seals.m_128451_(regimen.id()) >= 3) done++;
        }
        return done;
    }

    public static boolean earned(Journal.State state, Title title) {
        // Titles with needs 1 and a yes-or-no progress, such as the ASCENSION ones, are earned
        // once have returns 1.
        return have(state, title) >= title.needs();
    }

    private static boolean owned(Journal.State state, Look look) {
        return switch (look.kind()) {
            // Rank looks are never stored as bought; they stay owned only while the rank holds.
            case RANK -> Renown.rank(state) >= look.needs();
            case BEARER -> Factions.rank(Writs.standing(state, look.needs())) >= 4;
            // Shop looks count as owned once their id is set true in state.owned, which wearLook
            // does on purchase.
            default -> state.owned.m_128471_(look.id());
        };
    }

    /** Wears the title at the index, or takes the title off when the index is out of range or already worn. */
    public static Component wearTitle(ServerPlayer player, int index) {
        Journal.State state = Journal.of(player);
        // An invalid index becomes null, which below means take the title off.
        Title title = index >= 0 && index < TITLES.size() ? TITLES.get(index) : null;
        // Refusal returns a grey message and leaves the worn title unchanged.
        if (title != null && !earned(state, title)) {
            return Component.m_237115_("regalia.cysator.not_earned").m_130940_(ChatFormatting.GRAY);
        }
        // Choosing the title already worn takes it off, so the same index toggles.
        state.title = title == null || title.id().equals(state.title) ? "" : title.id();
        state.touch();
        changed(player);
        // null means there is nothing to tell the player.
        return null;
    }

    /** Wears a title by id, or none for an empty id; refuses a title not earned. */
    public static boolean wear(ServerPlayer player, String id) {
        Journal.State state = Journal.of(player);
        Title title = title(id);
        // Unlike wearTitle this never toggles: wearing the worn id again just rewrites it.
        if (!id.isEmpty() && (title == null || !earned(state, title))) return false;
        state.title = id;
        state.touch();
        changed(player);
        return true;
    }

    /** Wears or takes off a seam or a trail, buying a shop look first when it is not yet owned. */
    private static Component wearLook(ServerPlayer player, List<Look> list, int index, boolean seam) {
        Journal.State state = Journal.of(player);
        Look look = index >= 0 && index < list.size() ? list.get(index) : null;
        // The seam slot is stored in state.trim, the trail slot in state.trail.
        String worn = seam ? state.trim : state.trail;
        Component told = null;
        if (look != null && !owned(state, look)) {
            if (look.kind() != SHOP) return Component.m_237115_("regalia.cysator.not_earned").m_130940_(ChatFormatting.GRAY);
            // Example: rose needs 12; with 15 starmarks the purchase leaves 3, while with 10 the
            // too_dear message is returned and nothing changes.
            if (state.starmarks < look.needs()) {
                return Component.m_237110_("regalia.cysator.too_dear", look.needs()).m_130940_(ChatFormatting.GRAY);
            }
            state.starmarks -= look.needs();
            state.owned.m_128379_(look.id(), true);
            told = Component.m_237110_("regalia.cysator.bought",
                    Component.m_237115_("regalia.cysator." + (seam ? "seam." : "trail.") + look.id()), look.needs())
                    .m_130940_(ChatFormatting.GOLD);
            worn = ""; // a fresh purchase is always put on, never toggled off
        }
        // Picking the worn look again clears the slot, and an invalid index clears it too.
        String next = look == null || look.id().equals(worn) ? "" : look.id();
        if (seam) state.trim = next;
        else state.trail = next;
        state.touch();
        changed(player);
        // Carries the purchase message, or null when nothing was bought.
        return told;
    }

    public static Component wearSeam(ServerPlayer player, int index) {
        return wearLook(player, SEAMS, index, true);
    }

    public static Component wearTrail(ServerPlayer player, int index) {
        return wearLook(player, TRAILS, index, false);
    }

    /** Trades starmarks for a senzu bean. */
    public static Component buySenzu(ServerPlayer player) {
        Journal.State state = Journal.of(player);
        if (state.starmarks < SENZU_COST) {
            return Component.m_237110_("regalia.cysator.too_dear", SENZU_COST).m_130940_(ChatFormatting.GRAY);
        }
        // Starmarks are taken before the bean is handed over.
        state.starmarks -= SENZU_COST;
        state.touch();
        player.m_150109_().m_150079_(new ItemStack(MainItems.SENZU_BEAN.get(), 1));
        // Written out after the item is given so the deduction is kept.
        Journal.flush(player);
        return Component.m_237110_("regalia.cysator.senzu", SENZU_COST).m_130940_(ChatFormatting.GOLD);
    }

    /**
     * Shared tail of every wear change: save, refresh both name displays, then resend looks.
     */
    private static void changed(ServerPlayer player) {
        Journal.flush(player);
        player.refreshDisplayName(); // re-fires the name format events so the worn title shows
        player.refreshTabListName();
        // Resends the looks so nearby clients see the change without tracking the player again.
        sync(player);
    }

    /** Builds the look packet for one player from whatever is worn - empty strings clear it. */
    private static RegaliaS2CPacket packet(ServerPlayer player, Journal.State state) {
        // Each worn id is checked again below, so a title no longer earned or a look no longer
        // owned is sent as cleared.
        Title title = title(state.title);
        Look seam = look(SEAMS, state.trim);
        Look trail = look(TRAILS, state.trail);
        // Worn regalia shows only while the journal is enabled in the server config.
        boolean shown = SparkingServerConfig.journal();
        // A seam not shown or no longer owned is dropped here, so both its colours go out cleared.
        if (seam != null && (!shown || !owned(state, seam))) seam = null;
        // An attuned relic replaces the seam's second colour.
        int attuned = Voyages.attuned(state);
        // "" and -1 are the cleared values the packet carries for the title and each colour.
        return new RegaliaS2CPacket(player.m_19879_(),
                shown && title != null && earned(state, title) ? title.id() : "",
                seam != null ? seam.rgbA() : -1,
                seam == null ? -1 : attuned >= 0 ? Voyages.RELIC_RGB[attuned] : seam.rgbB(),
                shown && trail != null && owned(state, trail) ? trail.rgbA() : -1);
    }

    public static void sync(ServerPlayer player) {
        Journal.State state = Journal.cached(player.m_20148_());
        // Reads only the cached state, so a player whose journal is not loaded is skipped; a
        // missing connection means there is no client to send to.
        if (state == null || player instanceof FakePlayer || player.f_8906_ == null) return;
        UltraNetwork.aroundPlayer(player, packet(player, state));
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only player-to-player tracking is handled; other entity targets get no packet.
        if (event.getTarget() instanceof ServerPlayer seen && event.getEntity() instanceof ServerPlayer watcher) {
            Journal.State state = Journal.cached(seen.m_20148_());
            // Sends only to the watcher that just started tracking the seen player.
            if (state != null) UltraNetwork.toPlayer(watcher, packet(seen, state));
        }
    }

    /** The worn title bolted in front of a name, under whichever formatting event fired. */
    private static Component titled(ServerPlayer player, Component name) {
        Journal.State state = Journal.cached(player.m_20148_());
        // Titles are not shown at all while the journal is disabled in the server config.
        Title title = state == null || !SparkingServerConfig.journal() ? null : title(state.title);
        if (title == null || !earned(state, title)) return null;
        // Builds "<title> <name>", colouring only the title text with its rgb and keeping the
        // name's own style.
        return Component.m_237119_()
                .m_7220_(Component.m_237115_(titleKey(title.id()))
                        .m_130938_(style -> style.m_178520_(title.rgb())))
                .m_130946_(" ").m_7220_(name);
    }

    @SubscribeEvent
    public static void onName(PlayerEvent.NameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Component titled = titled(player, event.getDisplayname());
            // A null result leaves the name as the event already formatted it.
            if (titled != null) event.setDisplayname(titled);
        }
    }

    /** The worn title before the name in the tab list. */
    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The event's display name may be null, in which case the player's plain name is used.
            Component titled = titled(player, event.getDisplayName() != null
                    ? event.getDisplayName() : player.m_7755_());
            if (titled != null) event.setDisplayName(titled);
        }
    }

    private static ListTag looks(Journal.State state, List<Look> list) {
        ListTag out = new ListTag();
        for (Look look : list) {
            CompoundTag row = new CompoundTag();
            // Rows carry only the owned flag; their position matches the index in the list.
            row.m_128379_("Owned", owned(state, look));
            out.add(row);
        }
        return out;
    }

    /** Title progress, owned seams and trails, and what is currently worn. */
    static CompoundTag view(ServerPlayer player, Journal.State state) {
        CompoundTag page = new CompoundTag();
        ListTag titles = new ListTag();
        for (Title title : TITLES) {
            CompoundTag row = new CompoundTag();
            // Raw progress only; each row's position matches the title's index in TITLES.
            row.m_128356_("Have", have(state, title));
            titles.add(row);
        }
        page.m_128365_("Titles", titles);
        page.m_128365_("Seams", looks(state, SEAMS));
        page.m_128365_("Trails", looks(state, TRAILS));
        page.m_128359_("Title", state.title);
        page.m_128359_("Seam", state.trim);
        page.m_128359_("Trail", state.trail);
        // The attuned relic index, negative when none, as packet treats it.
        page.m_128405_("Attuned", Voyages.attuned(state));
        return page;
    }

    public static void starmarks(ServerPlayer player, int amount) {
        Journal.State state = Journal.of(player);
        // Clamped at zero, so a spend larger than the balance leaves 0, e.g. 5 plus -8 gives 0;
        // the change is marked with touch but not flushed here.
        state.starmarks = Math.max(0, state.starmarks + amount);
        state.touch();
    }
}
