/*
 * Registers test subcommands on the given root that send look packets to the player from
 * TestArgs.self and then reply to the command source through TestSay. These packets cover menus,
 * notices, notice cards, HUD notices and pieces, HUD options, action bar text, plates, and the
 * look toggle and report. The word arrays are passed to TestArgs.word, and the menu and notice
 * handlers check them again before sending. The card path indexes TONES, TONE_ACCENTS, TONE_SEALS
 * and WEIGHTS by the same numbers, so those arrays must stay aligned. None of this is reachable
 * until attach is called with the test root, and menus() and notices() hand out the arrays
 * themselves rather than copies.
 */
package com.cysator.command.test;

import com.cysator.net.DmzLookS2CPacket;
import com.cysator.net.HudLookS2CPacket;
import com.cysator.net.UltraNoticeS2CPacket;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Test commands that open menus and show notices, cards and HUD pieces on the player's client; the server only
 * sends the packets.
 */
public final class LookBranch {
    /**
     * Menu names passed to TestArgs.word and checked again in the handler, so an unlisted name
     * fails with this list joined by commas and no packet is sent.
     */
    private static final String[] MENUS = {
            "stats", "skills", "kiattacks", "forms", "strikes", "quests", "party", "training", "settings", "shop",
            "wishes", "pod", "transmission", "radial", "race", "customize", "hair", "creator", "master", "camera",
            "files", "fileedit", "beta", "hexagon", "control", "gravity", "memory", "precision", "rhythm"
    };
    /**
     * Notice kinds, checked the same way as MENUS; "all" is passed through like any other kind.
     */
    private static final String[] NOTICES = {
            "started", "objective", "complete", "failed", "invite", "refused", "update", "pair", "all"
    };
    /**
     * Each plate becomes its own subcommand directly under hud and is sent through
     * DmzLookS2CPacket.showHud, not HudLookS2CPacket.
     */
    private static final String[] PLATES = {"techniques", "charge", "clash"};
    /**
     * Words for hud notices; the handler does not check membership, and "clear" changes the reply
     * title and drops the clear hint line.
     */
    private static final String[] LANE    = {"three", "merge", "big", "moment", "event", "ball", "boss", "chat", "all", "clear"};
    /**
     * Words for hud piece, sent as typed to HudLookS2CPacket.showHud without a membership check.
     */
    private static final String[] PIECES  = {"event_begin", "event_wave", "event_won", "event_over", "event_clear", "grace", "timeskip", "fury", "fury_off", "arrival"};
    /**
     * Each option becomes a subcommand under hud option; "tracker" gets the states full, compact
     * and off, every other option gets on, off and toggle.
     */
    private static final String[] OPTIONS = {"kit", "menus", "notices", "chat", "banners", "actionbar", "tracker"};
    private static final String[] TONES   = {"success", "progress", "failure", "info", "gold", "quiet"};
    /**
     * One value per tone, indexed like TONES and passed to UltraNoticeS2CPacket.send after the
     * key; adding a tone without an entry here and in TONE_SEALS makes card() throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TONE_ACCENTS = {
            0x4CDB8D, 0x7E8BFF, 0xFF6D6D, 0x58B3FF, 0xFFD35A, 0x95A1B8
    };
    /** Seal index per tone, in the same order as {@link #TONES}. */
    private static final int[] TONE_SEALS = {
            // success progress failure info gold quiet
            0,       1,         3,        6,   2,   5
    };
    /**
     * Index 0 selects the short send overload; 1 and 2 select the longer one and are also the
     * number passed in it.
     */
    private static final String[] WEIGHTS = {"light", "big", "moment"};

    /**
     * {@code notice card <tone> [<weight> [words...]]}: sends a notice card of the given tone and weight. Without
     * words it uses a sample line.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> card() {
        // For each tone, the bare tone word runs with weight 0 and empty words, so it behaves like
        // the light weight without words.
        LiteralArgumentBuilder<CommandSourceStack> card = Commands.m_82127_("card");
        for (int tone = 0; tone < TONES.length; tone++) {
            // A per-iteration copy, because lambdas may only capture effectively final locals and
            // each tone's lambdas must keep their own index.
            final int number = tone;
            LiteralArgumentBuilder<CommandSourceStack> one = Commands.m_82127_(TONES[number])
                    .executes(ctx -> card(ctx.getSource(), TestArgs.self(ctx), number, 0, ""));
            for (int weight = 0; weight < WEIGHTS.length; weight++) {
                // Same reason as number: each weight's lambdas need a fixed copy of the index.
                final int heavy = weight;
                one.then(Commands.m_82127_(WEIGHTS[heavy])
                        .executes(ctx -> card(ctx.getSource(), TestArgs.self(ctx), number, heavy, ""))
                        .then(Commands.m_82129_("words", StringArgumentType.greedyString())
                                .executes(ctx -> card(ctx.getSource(), TestArgs.self(ctx), number, heavy,
                                        StringArgumentType.getString(ctx, "words")))));
            }
            // The tone node is attached only after all its weight children have been added to it.
            card.then(one);
        }
        return card;
    }

    /**
     * Builds head and line from translation keys, sends the card, then replies in chat. For
     * example, tone 2 with weight 1 gives key test_card_failure_big, TONE_ACCENTS[2], seal 3, and
     * the long form with 1, 0.6f and the chip text.
     */
    private static int card(CommandSourceStack source, ServerPlayer player, int tone, int weight, String words) {
        Component head = TestSay.text("notice.card.head." + WEIGHTS[weight]);
        // isBlank also sends whitespace-only words to the sample line; the paths without a words
        // argument pass "".
        Component line = words.isBlank() ? TestSay.text("notice.card.line") : Component.m_237113_(words);
        // The key depends only on the tone and weight names, so repeating the same card reuses the
        // same key.
        String key = "test_card_" + TONES[tone] + "_" + WEIGHTS[weight];
        if (weight == 0) {
            UltraNoticeS2CPacket.send(player, key, TONE_ACCENTS[tone], TONE_SEALS[tone], head, line);
        } else {
            // weight == 2 ? 2 : 1 sends 2 for moment and 1 for big, which here equals the weight
            // index.
            UltraNoticeS2CPacket.send(player, key, TONE_ACCENTS[tone], TONE_SEALS[tone], head, line,
                    weight == 2 ? 2 : 1, 0.6f, TestSay.text("notice.card.chip"));
        }
        // The moment line is added only for weight 2, and the off hint is always added.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "notice.card", TONES[tone], WEIGHTS[weight])
                .lineIf(weight == 2, "notice.card.moment")
                .line("notice.card.off")
                .chatOnly()
                .send();
    }

    private static int actionBar(CommandSourceStack source, ServerPlayer player, String words) {
        // The sample is resolved to a plain String with getString because showActionBar takes text
        // rather than a Component.
        String shown = words.isBlank() ? TestSay.text("hud.actionbar.sample").getString() : words;
        HudLookS2CPacket.showActionBar(player, shown);
        return TestSay.reply(source).title(TestSay.Tone.OK, "hud.actionbar")
                .line(TestSay.text("hud.actionbar.how", TestSay.test("hud option actionbar toggle"))).chatOnly().send();
    }

    public static String[] menus()   { return MENUS; }
    public static String[] notices() { return NOTICES; }

    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        test.then(Commands.m_82127_("menu").then(TestArgs.word("name", MENUS).executes(ctx -> {
            ServerPlayer player = TestArgs.self(ctx);
            String name = TestArgs.word(ctx, "name");
            // An unknown name fails here with the valid list joined by commas, and no packet is
            // sent.
            if (!Arrays.asList(MENUS).contains(name)) {
                return TestSay.fail(ctx.getSource(), "menu.unknown", name, String.join(", ", MENUS));
            }
            DmzLookS2CPacket.openMenu(player, name);
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "menu.opened", name)
                    .lineIf(name.equals("radial"), "menu.radial").chatOnly().send();
        })));
        test.then(Commands.m_82127_("notice")
                .then(TestArgs.word("kind", NOTICES).executes(ctx -> {
                    ServerPlayer player = TestArgs.self(ctx);
                    String kind = TestArgs.word(ctx, "kind");
                    if (!Arrays.asList(NOTICES).contains(kind)) {
                        return TestSay.fail(ctx.getSource(), "notice.unknown", kind, String.join(", ", NOTICES));
                    }
                    DmzLookS2CPacket.showNotice(player, kind);
                    return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "notice.shown", kind).chatOnly().send();
                }))
                .then(card()));
        LiteralArgumentBuilder<CommandSourceStack> hud = Commands.m_82127_("hud");
        // The word is sent as typed, so anything outside LANE still reaches the client.
        hud.then(Commands.m_82127_("notices").then(TestArgs.word("which", LANE).executes(ctx -> {
            String which = TestArgs.word(ctx, "which");
            HudLookS2CPacket.showNotices(TestArgs.self(ctx), which);
            return TestSay.reply(ctx.getSource())
                    .title(TestSay.Tone.OK, which.equals("clear") ? "hud.notices.cleared" : "hud.notices", which)
                    .lineIf(!which.equals("clear"), TestSay.text("hud.notices.how", TestSay.test("hud notices clear")))
                    .line("hud.unknown").chatOnly().send();
        })));
        hud.then(Commands.m_82127_("piece").then(TestArgs.word("piece", PIECES).executes(ctx -> {
            String piece = TestArgs.word(ctx, "piece");
            HudLookS2CPacket.showHud(TestArgs.self(ctx), piece);
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "hud.piece", piece)
                    .line(TestSay.text("hud.piece.how", TestSay.test("hud piece event_clear"),
                            TestSay.test("hud piece fury_off")))
                    .line("hud.unknown").chatOnly().send();
        })));
        LiteralArgumentBuilder<CommandSourceStack> option = Commands.m_82127_("option");
        for (String name : OPTIONS) {
            LiteralArgumentBuilder<CommandSourceStack> one = Commands.m_82127_(name);
            // The tracker has three modes; every other option is an on/off switch.
            for (String state : name.equals("tracker")
                    ? new String[]{"full", "compact", "off"}
                    : new String[]{"on", "off", "toggle"}) {
                // Both name and state are loop variables of enhanced for loops, so each lambda
                // captures its own option and state.
                one.then(Commands.m_82127_(state).executes(ctx -> {
                    HudLookS2CPacket.setOption(TestArgs.self(ctx), name, state);
                    // The hint suggests "full" for the tracker and "toggle" for every other
                    // option, matching the states each one accepts.
                    return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "hud.option", name, state)
                            .line("hud.option.what")
                            .line(TestSay.text("hud.option.how", TestSay.test(
                                    "hud option " + name + " " + (name.equals("tracker") ? "full" : "toggle"))))
                            .chatOnly().send();
                }));
            }
            option.then(one);
        }
        hud.then(option);
        hud.then(Commands.m_82127_("actionbar")
                .executes(ctx -> actionBar(ctx.getSource(), TestArgs.self(ctx), ""))
                .then(Commands.m_82129_("words", StringArgumentType.greedyString())
                        .executes(ctx -> actionBar(ctx.getSource(), TestArgs.self(ctx),
                                StringArgumentType.getString(ctx, "words")))));
        for (String plate : PLATES) {
            hud.then(Commands.m_82127_(plate).executes(ctx -> {
                DmzLookS2CPacket.showHud(TestArgs.self(ctx), plate);
                return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "hud.shown", plate).chatOnly().send();
            }));
        }
        test.then(hud);
        LiteralArgumentBuilder<CommandSourceStack> look = Commands.m_82127_("look");
        for (String state : new String[]{"on", "off", "toggle"}) {
            // Unlike most other replies here, these omit chatOnly.
            look.then(Commands.m_82127_(state).executes(ctx -> {
                DmzLookS2CPacket.setRestyle(TestArgs.self(ctx), state);
                return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "look." + state)
                        .line("look.what").send();
            }));
        }
        look.then(Commands.m_82127_("report").executes(ctx -> {
            // Only the request is sent; the reply points the user to where the report appears.
            DmzLookS2CPacket.report(TestArgs.self(ctx));
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "look.report").line("look.report.where").send();
        }));
        test.then(look);
    }

    private LookBranch() {}
}
