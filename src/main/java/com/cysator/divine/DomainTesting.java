/*
 * Server-side helpers, each a thin wrapper that resolves a universe number or a nearby keeper and
 * calls the sanctuary, path, lesson or demand services. Each returns a boolean, a progress number
 * or a chat Component for the caller to report. Most check Domains.ours and that the needed
 * dimension is loaded before acting. Helpers that change charting or path state usually end by
 * resyncing DomainState, so the client's copy matches. The teleporting helpers share one pattern:
 * move the player, pass Vec3.f_82478_ to m_20256_ and set f_19789_ to 0.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.Lessons;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Testing helpers for the sanctuaries, the Destroyer and Angel paths and the gods' demands:
 * teleports and views, raising and charting, plates and screens, and reports to chat.
 */
public final class DomainTesting {

    private DomainTesting() {}

    // === Sanctuary testing ===

    /** Sends the player straight to a universe's sanctuary. */
    public static boolean goToSanctuary(ServerPlayer player, int universe, boolean noScreens) {
        ServerLevel level = player.f_8924_.m_129880_(Sanctuaries.DIMENSION);
        // A universe outside Domains.ours or an unloaded sanctuary dimension returns false before
        // any travel starts.
        if (!Domains.ours(universe) || level == null) return false;
        return Sanctuaries.arrive(player, universe, noScreens, null);
    }

    /**
     * Stands the player at a named spot of a sanctuary: the arrival, the seat, the ring, the air,
     * the god, the angel, the pair or the board. A sanctuary that is not built yet is raised by
     * the arrival first.
     */
    public static boolean view(ServerPlayer player, int universe, String spot) {
        ServerLevel level = player.f_8924_.m_129880_(Sanctuaries.DIMENSION);
        // A null spot is refused before lowercasing, and the Locale.ROOT lowercasing lets any
        // casing of a spot name match the fixed set.
        if (!Domains.ours(universe) || level == null || spot == null) return false;
        String key = spot.toLowerCase(Locale.ROOT);
        if (!Set.of("arrival", "seat", "ring", "air", "god", "angel", "pair", "board").contains(key)) return false;
        if (!SanctuaryBuilder.built(level, universe)) {
            // look is handed to arrive as a callback rather than called here, so the spot is
            // applied to whatever player arrive passes back.
            return Sanctuaries.arrive(player, universe, true, arrived -> look(arrived, universe, key));
        }
        // Already inside this very sanctuary: turn where they stand.
        if (player.m_9236_().m_46472_().equals(Sanctuaries.DIMENSION)
                && Sanctuaries.siteOf(player) == universe) {
            look(player, universe, key);
            return true;
        }
        // Anywhere else, including another universe's sanctuary, the player is sent in first with
        // screens suppressed.
        return Sanctuaries.arrive(player, universe, true, arrived -> look(arrived, universe, key));
    }

    /**
     * Places the player at one named spot of the universe's plan and turns them. The board is
     * handled apart because it is faced from the arrival's side. Every other spot uses a plan
     * spot, a pitch and an optional distance to back away.
     */
    private static void look(ServerPlayer player, int universe, String spot) {
        ServerLevel level = player.f_8924_.m_129880_(Sanctuaries.DIMENSION);
        if (level == null) return;
        SanctuaryBuilder.Spots panel = SanctuaryBuilder.spots(universe);
        if ("board".equals(spot)) {
            // The board is tended before the player is positioned; the other spots tend keepers
            // and boards only after the move.
            SanctuaryBoards.tendNow(level, universe);
            Vec3 board = Sanctuaries.place(universe, panel.board());
            Vec3 arrival = Sanctuaries.place(universe, panel.arrival());
            // foot points from the board towards the arrival. Dropping its y keeps the stand point
            // level with the board, 4.5 blocks out towards the arrival. Example: board (10,64,10)
            // and arrival (10,64,16) give flat (0,0,6) and stand (10,64,14.5).
            Vec3 foot = arrival.m_82546_(board);
            Vec3 flat = new Vec3(foot.f_82479_, 0, foot.f_82481_);
            // Too close to the board to tell a direction from the arrival: stand south of it.
            Vec3 stand = flat.m_82556_() < 1.0
                    ? board.m_82520_(0, 0, 4.5) : board.m_82549_(flat.m_82541_().m_82490_(4.5));
            // Yaw towards the board in the game's convention: 0 faces +Z, 90 faces -X.
            float yaw = (float) Math.toDegrees(Math.atan2(-(board.f_82479_ - stand.f_82479_),
                    board.f_82481_ - stand.f_82481_));
            // Tilted slightly up.
            player.m_8999_(level, stand.f_82479_, stand.f_82480_ + 0.1, stand.f_82481_, yaw, -14);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0;
            return;
        }
        // out stays 0 for spots viewed from where they stand. The keeper spots set it to back the
        // player away.
        Plan.Spot target;
        float pitch = 0;
        double out = 0;
        switch (spot) {
            case "seat" -> { target = panel.seatView(); pitch = -6; }
            case "ring" -> { target = panel.ring(); pitch = 8; }
            case "air" -> { target = panel.air(); pitch = 34; }
            case "god", "angel" -> {
                target = "god".equals(spot) ? panel.god() : panel.angel();
                out = 3.2;
            }
            case "pair" -> {
                // Midway between the two keepers.
                target = new Plan.Spot(Math.floorDiv(panel.god().x() + panel.angel().x(), 2),
                        Math.max(panel.god().y(), panel.angel().y()), panel.god().z(), 0);
                out = 7.0;
            }
            // Only arrival reaches the default, since view's set check admits no other name and
            // the board returned above.
            default -> target = panel.arrival();
        }
        Vec3 at = Sanctuaries.place(universe, target);
        float yaw = target.yaw();
        if (out > 0) {
            // The keepers look out along -Z: stand south of them, facing north.
            at = at.m_82520_(0, 0, out);
            yaw = 180;
        }
        player.m_8999_(level, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        // Keepers and boards are tended after the move; the board branch returned earlier and
        // tended only the board.
        SanctuaryKeepers.tend(level, universe);
        SanctuaryBoards.tend(level, universe);
    }

    /** The sanctuary board's text, or null for a universe without a sanctuary. */
    public static Component seatBoard(MinecraftServer server, int universe) {
        // The Domains.ours gate means boardText is asked only for universes with a sanctuary.
        if (!Domains.ours(universe)) return null;
        return SanctuaryBoards.boardText(server, universe);
    }

    // === Sanctuary raising ===

    /** Whether the universe's sanctuary is built. */
    public static boolean stands(MinecraftServer server, int universe) {
        ServerLevel level = server.m_129880_(Sanctuaries.DIMENSION);
        // Short-circuits, so built is never asked of a missing level or a universe outside
        // Domains.ours.
        return Domains.ours(universe) && level != null && SanctuaryBuilder.built(level, universe);
    }

    /** Starts raising the sanctuary; returns its progress in percent, or -1 when it cannot be raised. */
    public static long raise(MinecraftServer server, int universe) {
        ServerLevel level = server.m_129880_(Sanctuaries.DIMENSION);
        if (!Domains.ours(universe) || level == null) return -1;
        // begin is called on every request, and progress is read right after it. Rounding the
        // fraction gives the percent: 0.456 reports 46 and 1.0 reports 100.
        SanctuaryBuilder.begin(level, universe);
        return Math.round(SanctuaryBuilder.progress(level, universe) * 100);
    }

    /** What the last finished raising of the sanctuary placed and what it cost the server thread. */
    public static Component raised(int universe) {
        SanctuaryBuilder.Raised record = SanctuaryBuilder.lastRaised(universe);
        // A null record covers both a sanctuary that stood before this server start and one still
        // rising. The text names both because they cannot be told apart here.
        if (record == null) {
            return Component.m_237113_("U" + universe
                    + ": no raising was finished in this run of the server"
                    + " (it stood before, or is still rising)");
        }
        // Wall time is shown in seconds with one decimal, truncated: 12345 ms gives 123 / 10.0 =
        // 12.3 s. The longest slice is cut down to whole milliseconds, so 2999 µs shows 2.
        return Component.m_237113_("U" + universe + ": " + record.chunks() + " chunks, "
                + record.placed() + " blocks placed, " + record.leftOut()
                + " left out as never seen; " + record.workMillis() + " ms of the server thread"
                + " over " + (record.wallMillis() / 100) / 10.0 + " s,"
                + " longest stretch " + (record.longestSliceMicros() / 1000) + " ms");
    }

    /** Whether the sanctuary was raised in this run of the server. */
    public static boolean wasRaised(int universe) {
        return SanctuaryBuilder.lastRaised(universe) != null;
    }

    /** Rebuilds the universe's sanctuary. */
    public static boolean rebuild(MinecraftServer server, int universe) {
        ServerLevel level = server.m_129880_(Sanctuaries.DIMENSION);
        if (!Domains.ours(universe) || level == null) return false;
        SanctuaryBuilder.rebuild(level, universe);
        return true;
    }

    /** Puts the player in deep space, before the universe's sanctuary body, facing it. */
    public static boolean toPlanet(ServerPlayer player, int universe) {
        // Needs the deep-space level rather than the sanctuary dimension, and fails when that
        // level is absent.
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        if (!Domains.ours(universe) || space == null) return false;
        // bodyPosition is read as x, y, z. The player is placed 30 above the body and 230 out
        // along +Z, with yaw 180 facing back along -Z towards it.
        double[] planet = Sanctuaries.bodyPosition(universe);
        // Dismount and stop, so the player arrives standing still.
        player.m_8127_();
        player.m_8999_(space, planet[0], planet[1] + 30.0,
                planet[2] + 230.0, 180, 6.0F);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        // Both client syncs follow the teleport: deep space first, then the domain state.
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        DomainState.sync(player);
        return true;
    }

    // === Charting ===

    /** Charts the sanctuary of one universe, or of every universe for 0. */
    public static void chart(ServerPlayer player, int universe) {
        // height runs over universe numbers 1 to 12, skipping those outside Domains.ours. With 0
        // it charts them all; a number above 12 charts nothing.
        for (int height = 1; height <= 12; height++) {
            if (!Domains.ours(height)) continue;
            if (universe == 0 || universe == height) Sanctuaries.chart(player, height);
        }
        // One sync after the loop rather than one per universe.
        DomainState.sync(player);
    }

    /** Removes the charted sanctuaries and the sanctuary tags of the player. */
    public static void forget(ServerPlayer player) {
        // The compound is read, its key removed, and the compound put back under the same name.
        // The put keeps the removal even when the read handed back a new empty tag.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128473_("cysator_sanctuaries");
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        for (int height = 1; height <= 12; height++) {
            // The tag name is built for each of the twelve numbers and passed to m_20137_, whether
            // or not the player was ever given it.
            player.m_20137_("cysator.sanctuary." + height);
        }
        DomainState.sync(player);
    }

    /**
     * Invites the player to a universe's sanctuary; when it is already charted, only the plate
     * is shown.
     */
    public static void invite(ServerPlayer player, int universe) {
        if (!Domains.ours(universe)) return;
        // An already charted sanctuary skips the invitation and shows only the plate, with kind
        // and value 0.
        if (Sanctuaries.charted(player, universe)) {
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, 0, 0));
            return;
        }
        Sanctuaries.invite(player, universe);
    }

    /** Shows a universe's divine plate to the player. */
    public static void plate(ServerPlayer player, int universe, int kind, int value) {
        // Gated on Domains.of rather than Domains.ours, so any universe with a domain entry
        // passes.
        if (Domains.of(universe) != null) {
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, kind, value));
        }
    }

    /** Assigns a Destroyer rank in a universe; any rank but none also charts its sanctuary. */
    public static boolean setDestroyerRank(ServerPlayer player, int universe, String rank) {
        DestroyerRank wanted;
        try {
            // Null is mapped to an empty name, so it fails valueOf like any unknown name and ends
            // in false. Trimming and uppercasing make spacing and case irrelevant.
            wanted = DestroyerRank.valueOf(rank == null ? "" : rank.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        boolean done = DestroyerDomains.assign(player, universe, wanted);
        // Charting follows only a successful assignment, and NONE never charts.
        if (done && wanted != DestroyerRank.NONE) Sanctuaries.chart(player, universe);
        return done;
    }

    // === The Angel and Destroyer Paths ===

    /** Enrols the player with a universe's angel as teacher; a success also charts its sanctuary. */
    public static boolean setAngelTeacher(ServerPlayer player, int universe) {
        boolean done = AngelPath.enrol(player, universe);
        // A refused enrolment leaves charting untouched.
        if (done) Sanctuaries.chart(player, universe);
        return done;
    }

    /** Sends the Angel Path screen to the player as they stand - no god in reach needed. */
    public static void openAngelPath(ServerPlayer player) {
        AngelPath.sendState(player, true, null);
    }

    /**
     * Marks a universe's lesson learned or not, or every lesson for universe 0. Returns false for
     * a universe without a lesson.
     */
    public static boolean setLesson(ServerPlayer player, int universe, boolean done) {
        // Universe 0 skips the entry check and means all universes. Any other universe without a
        // lesson entry is refused before anything is set.
        if (universe != 0 && Lessons.entry(universe) == null) return false;
        for (int height = 1; height <= 12; height++) {
            if (!Domains.ours(height)) continue;
            // Even for 0, universes outside Domains.ours are skipped.
            if (universe == 0 || universe == height) Lessons.setLearned(player, height, done);
        }
        return true;
    }

    /** Asks the angel near the player for a lesson, as the wheel's button does. */
    public static boolean askLesson(ServerPlayer player) {
        QuestNPCEntity angel = SanctuaryKeepers.angelNear(player);
        // A missing angel and an angel whose NPC id maps to no domain both end in false.
        Domains.Domain domain = angel == null ? null : Domains.byNpc(angel.getNpcId());
        if (domain == null) return false;
        Lessons.ask(player, domain);
        return true;
    }

    /** Reports the learned lessons and how much sooner the staff's powers return. */
    public static Component describeLessons(ServerPlayer player) {
        StringBuilder learned = new StringBuilder();
        for (int height = 1; height <= 12; height++) {
            if (!Lessons.learned(player, height)) continue;
            // The separator is added only before the second and later names.
            learned.append(learned.length() == 0 ? "" : ", ").append(Domains.of(height).angel().name());
        }
        int count = Lessons.count(player);
        // The percent shown is count * 4. The sample is 1200 ticks, 60 s at 20 ticks per second,
        // passed through Lessons.shorten and shown in whole seconds, so a result of 960 reads 48
        // s.
        return Component.m_237113_("lessons " + count + "/11"
                + (count == 0 ? "" : " (" + learned + ")")
                + " | the staff's powers return " + (count * 4) + "% sooner: a 60 s wait is "
                + (Lessons.shorten(player, 1_200) / 20) + " s"
                + (Lessons.enabled() ? "" : " | lessons are switched off on this server"));
    }

    /** Reports the player's sanctuary, both paths, the charted sanctuaries and the return's target. */
    public static Component describe(ServerPlayer player) {
        int sanctuary = Sanctuaries.siteOf(player);
        int destroyer = 0;
        String rank = "none";
        // On failure, destroyer stays 0 and rank stays "none". If rank throws after universeOf
        // succeeded, the universe is still reported.
        try {
            destroyer = DestroyerDomains.universeOf(player);
            rank = DestroyerDomains.rank(player).name().toLowerCase(Locale.ROOT);
        } catch (RuntimeException ignored) {
            // Destroyer data unavailable: reported as none.
        }
        int angel = AngelPath.teacher(player);
        StringBuilder charted = new StringBuilder();
        for (int height = 1; height <= 12; height++) {
            if (!Sanctuaries.charted(player, height)) continue;
            charted.append(charted.length() == 0 ? "" : ",").append(height);
        }
        // A site of 0 prints as a dash, and an angel teacher of 0 leaves out the "under" part.
        return Component.m_237113_("sanctuary " + (sanctuary == 0 ? "-" : "U" + sanctuary)
                + " | Destroyer Path: " + rank
                + (destroyer == 0 ? "" : " of U" + destroyer)
                + " | Angel Path: stage " + AngelPath.stage(player)
                + (angel == 0 ? "" : " under " + Domains.of(angel).angel().name())
                + " | charted: " + (charted.length() == 0 ? "none" : charted)
                + " | Sanctuary Return leads to U" + Sanctuaries.home(player));
    }

    /**
     * Opens the Destroyer Path view: through the god in reach when it is the universe's god,
     * otherwise the view of the given universe, the player's own, or universe 7.
     */
    public static void openDestroyerPath(ServerPlayer player, int fallbackUniverse) {
        // This lookup is not inside a try, so an exception from it reaches the caller.
        int admin = DestroyerDomains.universeOf(player);
        // Example: an invalid fallbackUniverse with admin 3 gives 3; invalid with admin 0 gives 7.
        int universe = Multiverse.valid(fallbackUniverse) ? fallbackUniverse
                : admin != 0 ? admin : 7;
        QuestNPCEntity god = SanctuaryKeepers.godNear(player);
        Domains.Domain domain = god == null ? null : Domains.byNpc(god.getNpcId());
        // Only a god of that same universe, with Destroyer domains enabled, opens the view through
        // its OPEN action with the god's entity id.
        if (domain != null && domain.universe() == universe && DestroyerDomains.enabled()) {
            DestroyerDomains.handle(player, DestroyerAction.OPEN, god.m_19879_());
            return;
        }
        // No matching god in reach: send the view directly, then the state and the role sync.
        DestroyerDomains.sendView(player, universe, null);
        DomainState.sync(player);
        DestroyerRoleService.sync(player, -1, true, "");
    }

    // === Demands ===

    /** Marks a universe's demand met or not for the player and refreshes the view. */
    public static boolean setDemand(ServerPlayer player, int universe, boolean met) {
        if (Demands.entry(universe) == null) return false;
        Demands.setMet(player, universe, met);
        DestroyerDomains.sendView(player, universe, null);
        return true;
    }

    /** Gives the player what the universe's demand asks for. */
    public static boolean supplyDemand(ServerPlayer player, int universe) {
        Demands.Demand demand = Demands.entry(universe);
        if (demand == null) return false;
        // OFFER hands out the listed items themselves. An id that does not parse, or that resolves
        // to no item or to Items.f_41852_, is skipped without stopping the rest.
        if (demand.kind() == Demands.Kind.OFFER) {
            for (Demands.Want want : demand.wants()) {
                ResourceLocation id = ResourceLocation.m_135820_(want.item());
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item == null || item == Items.f_41852_) continue;
                // One stack per wanted item.
                player.m_150109_().m_36054_(new ItemStack(item, want.count()));
            }
            return true;
        }
        if (demand.kind() == Demands.Kind.KINDS) {
            // One stack of each of the first kinds asked for.
            Item[] menu = "flowers".equals(demand.sort())
                    ? new Item[]{Items.f_41940_, Items.f_41939_, Items.f_41941_, Items.f_41942_,
                            Items.f_41943_, Items.f_41948_, Items.f_41949_, Items.f_41950_}
                    : new Item[]{Items.f_42406_, Items.f_42580_, Items.f_42674_, Items.f_42410_,
                            Items.f_42582_, Items.f_42687_, Items.f_42531_, Items.f_42677_};
            for (int i = 0; i < Math.min(menu.length, demand.kinds()); i++) {
                player.m_150109_().m_36054_(new ItemStack(menu[i], demand.each()));
            }
            return true;
        }
        // Any other kind gives nothing and returns false.
        return false;
    }

    /** Acts on the demand of the god near the player, as the wheel's button does. */
    public static boolean actOnDemand(ServerPlayer player) {
        QuestNPCEntity god = SanctuaryKeepers.godNear(player);
        Domains.Domain domain = god == null ? null : Domains.byNpc(god.getNpcId());
        if (domain == null) return false;
        Demands.act(player, domain, god.m_19879_());
        return true;
    }

    /** Reports what a universe's demand asks and where the player stands with it. */
    public static Component describeDemand(ServerPlayer player, int universe) {
        Demands.Demand demand = Demands.entry(universe);
        if (demand == null) return Component.m_237113_("U" + universe + ": no demand");
        // The state is clamped to 0..3 before indexing, so -1 reads as not asked and 7 as met.
        String[] states = {"not asked (switched off, or no demand)", "a look only (not this god's candidate)",
                "open", "met"};
        int phase = Demands.state(player, universe);
        // The kind name is lowercased, while the demand's own name and ask Components are appended
        // unchanged.
        return Component.m_237113_("U" + universe + " " + demand.kind().name().toLowerCase(Locale.ROOT)
                        + " - ").m_7220_(demand.name()).m_130946_(": ").m_7220_(demand.ask())
                .m_7220_(Component.m_237113_(" | " + states[Math.max(0, Math.min(3, phase))]
                        + ", " + Demands.progress(player, demand) + "/" + demand.steps()));
    }
}
