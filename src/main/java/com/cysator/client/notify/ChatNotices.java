/*
 * Replaces known system chat lines with notice cards pushed to UltraNotices, or removes them
 * without a card, matching each line by its translation key. A static table maps each key to an
 * accent colour, a seal, a head name and a weight. onSystemChat passes over overlay lines, lines
 * when either config switch is off, lines with siblings and lines over 100 characters, then asks
 * cardFor for the card. cardFor builds the card and promotes it by weight. keys and heads expose
 * the table so other code can list the handled keys and the head keys cards use.
 */
package com.cysator.client.notify;

import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraUi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns known translatable system chat lines into notice cards. Lines are
 * identified by their translation key, so one mapping covers every language.
 * Keys mapped without a head are removed from chat without a card.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ChatNotices {

    /** Lines longer than this stay in plain chat. */
    private static final int LONGEST = 100;

    /**
     * Accent colours as 0xRRGGBB shared by groups of rules; rules outside these groups pass their
     * colour as a literal.
     */
    private static final int DIVINE = 0xC77DFF;
    private static final int TIME = 0xFFD27A;
    private static final int MULTIVERSE = 0x5FA8FF;
    private static final int ANGEL = 0xD6C8FF;
    private static final int BIO = 0x8BE34F;
    private static final int VOID = 0xBC83ED;

    /** head null = cancel the line without a card. weight: 0 card,
     *  1 big card, 2 moment. */
    private record Rule(int accent, UltraUi.Seal seal, String head, int weight) {}

    /**
     * Filled only by the static block below and only read afterwards; rule() uses put, so a key
     * listed twice would keep only its later rule.
     */
    private static final Map<String, Rule> RULES = new HashMap<>();

    static {
        // Hidden from chat, no card.
        rule("event.cysator.won", 0, UltraUi.Seal.INFO, null, 0);
        rule("event.cysator.withdrew", 0, UltraUi.Seal.INFO, null, 0);

        rule("message.cysator.god_chamber.entered", DIVINE, UltraUi.Seal.INFO, "god_chamber", 0);
        rule("message.cysator.god_chamber.waves_begin", DIVINE, UltraUi.Seal.STARTED, "god_chamber", 0);
        rule("message.cysator.god_chamber.trial_begin", DIVINE, UltraUi.Seal.STARTED, "trial", 0);
        // Failures use a red accent instead of DIVINE but share the head of the chamber or trial
        // they belong to.
        rule("message.cysator.god_chamber.trial_failed", 0xFF6D6D, UltraUi.Seal.FAILED, "trial", 1);
        rule("message.cysator.god_chamber.stopped", 0xFF6D6D, UltraUi.Seal.FAILED, "god_chamber", 0);
        rule("message.cysator.god_chamber.all_cleared", 0x4CDB8D, UltraUi.Seal.COMPLETE, "god_chamber", 0);

        // The two payouts become big cards; complete is the only weight 2 rule, so it is the only
        // line here that becomes a moment.
        rule("message.cysator.god_chamber.paid", 0xFFD35A, UltraUi.Seal.COMPLETE, "training", 1);
        rule("message.cysator.god_chamber.paid_mastery", 0xFFD35A, UltraUi.Seal.COMPLETE, "training", 1);
        rule("message.cysator.god_chamber.complete", 0xFFD35A, UltraUi.Seal.COMPLETE, "god_ki", 2);

        rule("message.cysator.time_chamber.entered", TIME, UltraUi.Seal.INFO, "time_chamber", 0);
        rule("message.cysator.time_chamber.left", TIME, UltraUi.Seal.INFO, "time_chamber", 0);

        rule("angelpath.cysator.msg.drill_begin", ANGEL, UltraUi.Seal.STARTED, "angel_path", 0);
        rule("angelpath.cysator.msg.drill_cleared", ANGEL, UltraUi.Seal.COMPLETE, "angel_path", 1);
        rule("angelpath.cysator.msg.attire", ANGEL, UltraUi.Seal.INFO, "angel_path", 0);
        rule("message.cysator.angel_staff.granted", ANGEL, UltraUi.Seal.COMPLETE, "angel_staff", 1);
        rule("message.cysator.angel_potara.bought", ANGEL, UltraUi.Seal.COMPLETE, "angel_potara", 0);

        rule("message.cysator.pod_jump.launching", MULTIVERSE, UltraUi.Seal.STARTED, "jump", 0);
        rule("message.cysator.pod_jump.arrived", MULTIVERSE, UltraUi.Seal.COMPLETE, "jump", 1);
        rule("message.cysator.multiverse.arrived", MULTIVERSE, UltraUi.Seal.COMPLETE, "arrived", 0);
        rule("message.cysator.cereal.landed", MULTIVERSE, UltraUi.Seal.INFO, "landed", 0);
        rule("message.cysator.vampa.landed", MULTIVERSE, UltraUi.Seal.INFO, "landed", 0);

        rule("message.cysator.celestial.star_collapsed", VOID, UltraUi.Seal.INFO, "deep_space", 0);
        rule("message.cysator.celestial.destroyed_again", 0x95A1B8, UltraUi.Seal.INFO, "deep_space", 0);

        rule("message.cysator.cellmax.granted", BIO, UltraUi.Seal.COMPLETE, "cell_max", 1);
        rule("message.cysator.cellmax.migrated", BIO, UltraUi.Seal.INFO, "cell_max", 0);
        rule("message.cysator.genome.gained", BIO, UltraUi.Seal.OBJECTIVE, "genome", 0);

        rule("message.cysator.goku_core.given", 0xFFD35A, UltraUi.Seal.INFO, "legendary_core", 0);

        rule("message.cysator.sparring.won", 0xFFD35A, UltraUi.Seal.COMPLETE, "sparring", 1);
        rule("message.cysator.sparring.defeated", 0x95A1B8, UltraUi.Seal.FAILED, "sparring", 0);
        rule("message.cysator.sparring.down", 0x95A1B8, UltraUi.Seal.FAILED, "sparring", 0);
        rule("message.cysator.sparring.left", 0x95A1B8, UltraUi.Seal.INFO, "sparring", 0);
        rule("message.cysator.sparring.lost_opponent", 0x95A1B8, UltraUi.Seal.INFO, "sparring", 0);
        rule("message.cysator.sparring.timeout", 0x95A1B8, UltraUi.Seal.INFO, "sparring", 0);
        rule("message.cysator.sparring.interrupted", 0x95A1B8, UltraUi.Seal.INFO, "sparring", 0);

        rule("message.cysator.party.mode_changed", MULTIVERSE, UltraUi.Seal.INFO, "party", 0);
    }

    /**
     * head is only a suffix; heads() and cardFor prepend "hud.cysator.notice.head." to make the
     * full translation key.
     */
    private static void rule(String key, int accent, UltraUi.Seal seal, String head, int weight) {
        RULES.put(key, new Rule(accent, seal, head, weight));
    }

    private ChatNotices() {}

    /** Every translation key this class handles. */
    public static Set<String> keys() {
        // An unmodifiable view backed by RULES, so callers cannot add or remove keys through it.
        return Collections.unmodifiableSet(RULES.keySet());
    }

    /** Every head translation key a card can use, sorted. */
    public static Set<String> heads() {
        // The TreeSet sorts and drops duplicates, so a head shared by many rules, such as the
        // seven sparring rules, appears once; rules without a head are skipped.
        Set<String> heads = new TreeSet<>();
        for (Rule r : RULES.values()) {
            if (r.head() != null) heads.add("hud.cysator.notice.head." + r.head());
        }
        return heads;
    }

    /** The card for a classified line, or null for lines that get none. */
    public static Notice cardFor(String key, Component line) {
        // Unknown keys and cancel-only keys both give null, so callers need no separate check for
        // the hidden keys.
        Rule rule = RULES.get(key);
        if (rule == null || rule.head() == null) return null;
        // The first argument is "chat:" plus the head, so every rule sharing a head passes the
        // same string, e.g. "chat:sparring"; the given line becomes the card's body.
        Notice card = Notice.of("chat:" + rule.head(), rule.accent(), rule.seal(),
                Component.m_237115_("hud.cysator.notice.head." + rule.head()), line);
        // Weight 2 or more gives moment(), 1 gives big(), anything lower keeps the plain card;
        // e.g. god_chamber.complete becomes a moment and sparring.won a big card.
        return rule.weight() >= 2 ? card.moment() : rule.weight() >= 1 ? card.big() : card;
    }

    @SubscribeEvent
    public static void onSystemChat(ClientChatReceivedEvent.System event) {
        if (event.isOverlay() || !UltraClientConfig.notices() || !UltraClientConfig.chatAsNotices()) return;
        Component message = event.getMessage();
        // The key is the lookup, so only messages whose own contents are TranslatableContents can
        // match.
        if (message == null || !(message.m_214077_() instanceof TranslatableContents contents)) return;
        // A line with siblings carries more than its key describes, so it stays in chat.
        if (!message.m_7360_().isEmpty()) return;

        // The cancel-only check comes before the length check, so a hidden key is removed however
        // long its text is.
        Rule rule = RULES.get(contents.m_237508_());
        if (rule == null) return;
        if (rule.head() == null) { event.setCanceled(true); return; }
        // Measured on the rendered string, so one key can become a card in one language and stay
        // in chat in another whose translation exceeds 100 characters.
        if (message.getString().length() > LONGEST) return;
        // The card gets a new component rebuilt from the key and its arguments rather than the
        // received message object.
        Notice card = cardFor(contents.m_237508_(),
                Component.m_237110_(contents.m_237508_(), contents.m_237523_()));
        if (card != null) {
            // The line is cancelled only after a card was pushed; a null card leaves it in chat.
            UltraNotices.push(card);
            event.setCanceled(true);
        }
    }
}
