/*
 * Sends a short message from one player to another named player and leaves the hearer a call that
 * lapses after a minute. use() splits the input into name and text, cleans the text, checks the
 * hearer, then checks the cooldown, takes the cost and starts the cooldown before calling
 * deliver(). deliver() stores the Call with the speaker's level, planet, position and expiry,
 * sends the hearer the view packet, plays sounds, shows a light and logs the words. callFor()
 * reads calls and drops lapsed ones lazily, while answered(), forget() and clear() remove them
 * outright; all share the CALLS map keyed by the hearer.
 */
package com.cysator.divine.staff;

import com.cysator.CysaTor;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.journal.Whereabouts;
import com.cysator.net.AngelStaffViewS2CPacket;
import com.cysator.net.StaffWordView;
import com.cysator.net.UltraNetwork;
import com.cysator.sound.UltraSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * {@link AngelStaff.Function#WORD} — <b>the Word</b>. Speak to another keeper by name.
 *
 * <p>The words are shown to the other keeper on their own screen, with a light on the speaker
 * for those nearby. The hearer is left a call that lapses after a while; a hearer who holds the
 * staff at a high enough tier, in the speaker's world and on the same planet, is offered to answer
 * it.
 */
public final class StaffWord {

    /** How long the other keeper has to answer, in ticks. One minute. */
    public static final int ANSWER_TICKS = 20 * 60;

    /** The sign that opens a formatting code. */
    public static final char FORMAT_SIGN = '\u00A7';

    private StaffWord() {}

    /** @return the call waiting for this player, or {@code null} if none has come, or it has lapsed. */
    public static Call callFor(ServerPlayer player) {
        // A lapsed call is only removed when asked for here; otherwise it stays in the map until
        // answered, forgotten or cleared.
        Call call = CALLS.get(player.m_20148_());
        if (call == null) {
            return null;
        }
        // A call is still live on its until tick itself: sent at tick 500, until is 1700, and tick
        // 1701 is the first at which it lapses.
        if (player.f_8924_.m_129921_() > call.until()) {
            CALLS.remove(player.m_20148_());
            return null;
        }
        return call;
    }

    /** A keeper answered the call. */
    static void answered(ServerPlayer player) {
        // The call is removed whether or not it had already lapsed.
        CALLS.remove(player.m_20148_());
    }

    /**
     * Strip anything that could draw on another player's screen from a word typed by another player.
     *
     * <p>The sign that opens a formatting code is removed together with the character after it,
     * and every control character is dropped. At most 96 characters are kept, and the result is
     * stripped of surrounding whitespace.
     */
    public static String clean(String text) {
        // Null becomes empty, which use() refuses as an empty word.
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // The 96-character cap counts only kept characters and is applied before strip(), so the
        // result may be shorter after trimming.
        for (int i = 0; i < text.length() && out.length() < 96; i++) {
            char c = text.charAt(i);
            if (c == FORMAT_SIGN) {
                // "§cHi" becomes "Hi"; a sign in the last position pushes i past the end and the
                // loop stops.
                i++; // skip the sign and the code character after it
                continue;
            }
            // Drops everything below space, newlines and tabs included, and the delete character;
            // all other characters are kept.
            if (c >= 32 && c != 127) {
                out.append(c);
            }
        }
        return out.toString().strip();
    }

    /**
     * Send the word.
     *
     * @param key the hearer's name and the text joined by a newline
     */
    public static Outcome use(ServerPlayer speaker, String key) {
        // Only the first newline splits; later ones fall to clean(). With no newline the whole key
        // is the name and the text is empty, refused once the name checks pass.
        int split = key == null ? -1 : key.indexOf('\n');
        String name = split < 0 ? (key == null ? "" : key) : key.substring(0, split);
        String text = clean(split < 0 ? "" : key.substring(split + 1));

        // No matching player, or one for which m_9232_() is true, is refused as nobody.
        ServerPlayer hearer = speaker.f_8924_.m_6846_().m_11255_(name);
        if (hearer == null || hearer.m_9232_()) {
            return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.word_nobody"));
        }
        // Compared by identity, as the lookup returns the live player object.
        if (hearer == speaker) {
            return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.word_self"));
        }
        // All target and text checks come before cooldown and payment, so a word that cannot be
        // sent costs nothing.
        if (text.isEmpty()) {
            return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.word_empty"));
        }

        int left = StaffRules.cooldownLeft(speaker, AngelStaff.Function.WORD.cooldownKey());
        if (left > 0) {
            return Outcome.refused(StaffRules.waiting(left));
        }
        if (!StaffRules.pay(speaker, AngelStaff.Function.WORD.cost())) {
            return Outcome.refused(StaffRules.noKi(AngelStaff.Function.WORD));
        }
        StaffRules.startCooldown(speaker, AngelStaff.Function.WORD.cooldownKey(),
                AngelStaff.Function.WORD.cooldown());

        deliver(speaker, hearer, text);
        return Outcome.done(Component.m_237110_("message.cysator.angel_staff.word_sent",
                hearer.m_36316_().getName()));
    }

    /** Put the words in the other keeper's head and leave them a call to answer. */
    public static void deliver(ServerPlayer speaker, ServerPlayer hearer, String text) {
        // The speaker's planet is read once and used both for the same-place test and in the
        // stored Call.
        long planet = Whereabouts.planet(speaker);
        // Whether the hearer holds the staff at the tier that can answer.
        boolean bearer = AngelStaff.holdsStaff(hearer)
                && AngelStaffAccess.tier(hearer) >= AngelStaff.Function.PASSAGE.tier();
        // Whether the hearer is in the speaker's world and on the same planet.
        boolean sameWorld = hearer.m_9236_().m_46472_().equals(speaker.m_9236_().m_46472_())
                && Whereabouts.planet(hearer) == planet;

        // The call starts from wherever the speaker stands.
        CALLS.put(hearer.m_20148_(), new Call(speaker.m_36316_().getName(),
                speaker.m_9236_().m_46472_(), planet, speaker.m_20185_(), speaker.m_20186_(), speaker.m_20189_(),
                speaker.f_8924_.m_129921_() + ANSWER_TICKS));

        // The hearer is shown the words; answering is offered only to a bearer in the same world.
        String by = speaker.m_36316_().getName();
        String place = StaffRules.worldName(speaker);

        // The call is stored for every hearer regardless; only the answer offer in the view
        // depends on both tests, so a staff holder in another world sees the words but is not
        // offered an answer.
        boolean bearerSameWorld = bearer && sameWorld;
        UltraNetwork.toPlayer(hearer, AngelStaffViewS2CPacket.of(
                new StaffWordView(by, place, text, bearerSameWorld, StaffRules.light(speaker))));

        // The hearer gets the sound at full volume and pitch, while the speaker's level plays it
        // at their position at 0.9 volume and a higher 1.12 pitch.
        hearer.m_6330_(UltraSounds.STAFF_WORD.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        speaker.m_284548_().m_5594_(null, speaker.m_20183_(), UltraSounds.STAFF_WORD.get(),
                SoundSource.PLAYERS, 0.9F, 1.12F);
        // A light on the speaker, for those watching nearby.
        StaffRules.show(speaker.m_284548_(), StaffRules.fx(12, speaker,
                null, speaker.m_20185_(), speaker.m_20186_(), speaker.m_20189_(), 1.0F, 30));

        // The log records the cleaned text, not the raw input.
        CysaTor.LOGGER.info("[AngelStaff] {} -> {} (the Word): {}", by,
                hearer.m_36316_().getName(), text);
    }

    /** A player has gone away. */
    static void forget(UUID player) {
        // Drops any call left for this player, lapsed or not.
        CALLS.remove(player);
    }

    static void clear() {
        CALLS.clear();
    }

    /**
     * @param from      whom it is from, so the hearer knows when answering
     * @param world     the level it was sent from
     * @param planet    the planet it was sent from (see {@link Whereabouts})
     * @param x         the speaker's x position when they called
     * @param y         the speaker's y position when they called
     * @param z         the speaker's z position when they called
     * @param until     the server tick after which it has lapsed
     */
    public record Call(String from, ResourceKey<Level> world, long planet, double x, double y,
            double z, long until) {}

    /**
     * Keyed by hearer, so a new word replaces an unanswered earlier call along with its speaker,
     * position and expiry.
     */
    private static final Map<UUID, Call> CALLS = new ConcurrentHashMap<>();
}
