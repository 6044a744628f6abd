/*
 * Decides and drives the tour offer and the guide index. It reads the server switch, walks the
 * command tree to learn which subjects and commands a player can use, and sends the resulting view
 * packets. On login, offer marks the player in SEEN and, if offerDue holds, opens an entry in
 * OPEN. The button sent back later reaches answer, which acts only while that entry exists.
 * Lasting results go to GuideRecord, while OPEN and SEEN are cleared on logout and when the server
 * stops.
 */
package com.cysator.guide;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.SpaceAccess;
import com.cysator.net.GuideViewS2CPacket;
import com.cysator.net.UltraNetwork;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where the tour question is decided: whether the server offers it, whether the
 * player has answered it already, and the views that put it to him. The client
 * only renders what it is sent.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GuideService {

    /** How many times the offer is counted for a player before it is no longer made. */
    public static final int ASKS_MOST = 3;

    /** Path of the server config option that turns the first-join offer on or off. */
    public static final List<String> OFFER_OPTION = List.of("guide", "offerTourOnFirstJoin");

    /** Players with an open offer, and whether a deferral of it has been counted. */
    private static final Map<UUID, Boolean> OPEN = new HashMap<>();
    /** Who has been considered for the offer this session, whatever came of it. */
    private static final Map<UUID, Boolean> SEEN = new HashMap<>();

    /** Log a failed send only once: a view that cannot be sent is a whole screen gone. */
    private static boolean sendFailed;

    private GuideService() { }

    /**
     * Whether the server makes the offer. A missing or unreadable value reads as
     * {@code true}.
     */
    public static boolean serverOffers() {
        try {
            Object option = SparkingServerConfig.SPEC.getValues().get(OFFER_OPTION);
            // Anything other than a BooleanValue at that path, including no value at all, leaves
            // the offer on.
            if (!(option instanceof ForgeConfigSpec.BooleanValue value)) return true;
            return value.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * The child for one word of a command string. Arguments are matched by node
     * type, literals by name.
     */
    private static CommandNode<CommandSourceStack> step(CommandNode<CommandSourceStack> node,
                                                        String word, boolean argument) {
        if (!argument) {
            CommandNode<CommandSourceStack> literal = node.getChild(word);
            // getChild looks up by name only, so a non-literal child of that name is rejected
            // here.
            return literal instanceof LiteralCommandNode ? literal : null;
        }
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            // The first argument child is taken without parsing the word. The check therefore
            // covers the tree's shape and requirements, not whether the word is a valid value.
            if (child instanceof ArgumentCommandNode) return child;
        }
        return null;
    }

    /** As {@link #runs(CommandDispatcher, CommandSourceStack, String, int)} with every word read as a literal. */
    public static boolean runs(CommandDispatcher<CommandSourceStack> dispatcher,
                               CommandSourceStack source, String line) {
        return runs(dispatcher, source, line, 0);
    }

    /**
     * Whether a command string can be executed, by {@code source} where one is
     * given. No source checks the shape only.
     *
     * <p>A word is matched to an argument node when bit {@code n} of
     * {@code arguments} is set for its position, and to a literal otherwise.
     * Each node's requirement is checked before its redirect is followed.</p>
     */
    public static boolean runs(CommandDispatcher<CommandSourceStack> dispatcher,
                               CommandSourceStack source, String line, int arguments) {
        String text = line == null ? "" : line.trim();
        if (text.startsWith("/")) text = text.substring(1);
        if (text.isEmpty()) return false;
        CommandNode<CommandSourceStack> node = dispatcher.getRoot();
        int at = 0;
        for (String word : text.split("\\s+")) {
            // Positions 31 and up are always literals, because Java masks shift counts and 1 << 32
            // would reread bit 0. For example, arguments 4 (binary 100) with the line "cysator
            // index x" matches cysator and index as literals and x to any argument child.
            node = step(node, word, at < Integer.SIZE - 1 && (arguments & (1 << at)) != 0);
            at++;
            if (node == null) return false;
            // Permission is tested on the node itself, before a redirect swaps it for its target,
            // so a guarded alias fails even when its target would pass.
            if (source != null && !node.canUse(source)) return false;
            node = node.getRedirect() != null ? node.getRedirect() : node;
        }
        // Matching every word is not enough, because the last node must carry an executor. So
        // "cysator" alone fails while "cysator index" passes.
        return node.getCommand() != null;
    }

    /** Every subject, live against his own server — the index's whole reading. */
    public static List<GuideViewS2CPacket.Entry> contents(ServerPlayer player) {
        return contents(player.f_8924_.m_129892_().m_82094_(), player.m_20203_());
    }

    /**
     * Every visible subject, with a bit per offered command that the source can
     * run and whether the subject is switched off.
     */
    public static List<GuideViewS2CPacket.Entry> contents(
            CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source) {
        List<GuideViewS2CPacket.Entry> out = new ArrayList<>();
        for (GuideSubjects.Subject subject : GuideSubjects.all()) {
            if (!sees(dispatcher, source, subject)) continue;
            int allowed = 0;
            List<GuideSubjects.Offer> commands = subject.commands();
            // Bit i stands for the i-th offered command, and only the first 31 commands get a bit.
            // For example, commands 0 and 2 being runnable gives allowed = 5.
            for (int i = 0; i < commands.size() && i < Integer.SIZE - 1; i++) {
                if (runs(dispatcher, source, commands.get(i).command(), commands.get(i).arguments()))
                    allowed |= 1 << i;
            }
            boolean off;
            try {
                // A subject whose switch cannot be read yet is sent as on, rather than the whole
                // index failing.
                off = !subject.on();
            } catch (RuntimeException notLoadedYet) {
                off = false;
            }
            out.add(new GuideViewS2CPacket.Entry(subject.id(), off, allowed));
        }
        return out;
    }

    /** Whether the subject clears its gates: any one passing suffices. */
    public static boolean sees(CommandDispatcher<CommandSourceStack> dispatcher,
                               CommandSourceStack source, GuideSubjects.Subject subject) {
        // An ungated subject is always listed, while a gated one with an empty gate list is never
        // listed.
        if (!subject.gated()) return true;
        for (String gate : subject.gates()) {
            if (runs(dispatcher, source, gate)) return true;
        }
        return false;
    }

    public static boolean shows(ServerPlayer player, String subject) {
        GuideSubjects.Subject found = GuideSubjects.byId(subject);
        // An unknown id gives false, which openIndex turns into an unfocused index.
        return found != null
                && sees(player.f_8924_.m_129892_().m_82094_(), player.m_20203_(), found);
    }

    /**
     * Which saga the Space subject refers to, resolved through
     * {@link SpaceAccess}; the Saiyan saga when that cannot be asked.
     */
    public static String spaceSaga() {
        try {
            // Falls back to the Saiyan saga when SpaceAccess throws or cannot be linked, so the
            // view always carries a saga id.
            return SpaceAccess.ours() ? "saiyan_saga" : "frieza_saga";
        } catch (RuntimeException | LinkageError unread) {
            return "saiyan_saga";
        }
    }

    private static boolean send(ServerPlayer player, GuideViewS2CPacket view) {
        try {
            UltraNetwork.toPlayer(player, view);
            return true;
        } catch (RuntimeException failure) {
            // sendFailed is never reset, so only the first failure in the whole run is logged.
            // Later failures just return false, and the command then returns 0.
            if (!sendFailed) {
                sendFailed = true;
                CysaTor.LOGGER.error("[Guide] the index could not be sent"
                        + " - are its packets registered (net/area/GuidePackets)?"
                        + " {}", failure.toString());
            }
            return false;
        }
    }

    /** Show the index, focused on the subject if the player may see it. */
    public static boolean openIndex(ServerPlayer player, String focus) {
        // A null, unknown or hidden focus becomes the empty string, so the index opens without
        // focus instead of naming a subject the player cannot see.
        return send(player, new GuideViewS2CPacket(0,
                focus == null || !shows(player, focus) ? "" : focus, 0,
                contents(player), spaceSaga()));
    }

    /**
     * The player asked for the tour: record it as taken, close any open offer
     * and open the tour.
     */
    public static boolean openTour(ServerPlayer player) {
        // Taking the tour by command is a final answer. Later offerDue checks fail, and a button
        // still arriving for the removed offer is ignored.
        GuideRecord.setAnswer(player, GuideRecord.TAKEN);
        OPEN.remove(player.m_20148_());
        return send(player, new GuideViewS2CPacket(1,
                "", 0, contents(player), spaceSaga()));
    }

    /**
     * Whether the offer is due: the server makes it, the player has not
     * answered, and it has been counted fewer than {@link #ASKS_MOST} times.
     */
    public static boolean offerDue(Player player) {
        return player != null
                && serverOffers()
                && GuideRecord.answer(player) == GuideRecord.NONE
                && GuideRecord.asked(player) < ASKS_MOST;
    }

    /**
     * Offer the tour to this player at most once per session, if it is due.
     * Returns whether the offer went out.
     */
    public static boolean offer(ServerPlayer player) {
        UUID id = player.m_20148_();
        // The player is marked before offerDue is asked, so a player who is not due at login is
        // not reconsidered until he logs out and back in.
        if (SEEN.put(id, Boolean.TRUE) != null) return false;
        if (!offerDue(player)) return false;
        // left counts the showings remaining after this one: with asked 0 it is 2, with asked 2 it
        // is 0. offerDue keeps asked below 3, and max guards against a negative result anyway.
        int left = Math.max(0, ASKS_MOST - GuideRecord.asked(player) - 1);
        // FALSE means no deferral has been counted for this showing yet. The count rises only when
        // an answer comes back, so an offer the player ignores is not counted.
        OPEN.put(id, Boolean.FALSE);
        // The send result is not checked, so the offer is treated as made and stays open even if
        // the packet failed.
        send(player, new GuideViewS2CPacket(2,
                "", left, contents(player), spaceSaga()));
        return true;
    }

    /** Honour the button that came back, for an offer that is still open. */
    public static void answer(ServerPlayer player, int answer) {
        UUID id = player.m_20148_();
        Boolean counted = OPEN.get(id);
        // A missing entry means no offer is pending, because it was never made, is already closed
        // or the session was reset. Stray or repeated buttons therefore do nothing.
        if (counted == null) return;
        switch (answer) {
            case 1 -> {
                /* Counted once per showing; the offer stays open. */
                if (!counted) {
                    OPEN.put(id, Boolean.TRUE);
                    GuideRecord.setAsked(player, GuideRecord.asked(player) + 1);
                }
            }
            case 2 -> {
                GuideRecord.setAnswer(player, GuideRecord.TAKEN);
                OPEN.remove(id);
            }
            case 3 -> {
                // Closing counts one asking unless a deferral on this showing already did, so one
                // showing adds at most 1 to the count.
                if (!counted) GuideRecord.setAsked(player, GuideRecord.asked(player) + 1);
                OPEN.remove(id);
            }
            case 4 -> {
                // SKIPPED is lasting: offerDue never passes again for this player unless his
                // record is wiped.
                GuideRecord.setAnswer(player, GuideRecord.SKIPPED);
                OPEN.remove(id);
            }
            default -> { }
        }
    }

    /** Forget a player's session state when he leaves. */
    public static void sessionOver(UUID player) {
        OPEN.remove(player);
        SEEN.remove(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                offer(player);
            } catch (RuntimeException failure) {
                /*
                 * A failing offer is only logged rather than refusing a player
                 * his world.
                 */
                CysaTor.LOGGER.error("[Guide] the tour could not be offered to {}: {}",
                        player.m_36316_().getName(), failure.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing SEEN here lets the offer be considered again on the next login, until it has
        // been counted ASKS_MOST times.
        sessionOver(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The session maps are static, so they are emptied when the server stops, and a later
        // server in the same process does not inherit them.
        OPEN.clear();
        SEEN.clear();
    }
}
