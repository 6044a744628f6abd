/*
 * Builds and sends the chat replies of the testing commands. A command calls reply(source), chains
 * title and line calls on the returned Reply, and ends with send, which writes a head line and
 * indented body lines to the source. send also pushes a TestPlateS2CPacket holding the tone's
 * ordinal and the title to a real player, logs every outcome except INFO, and returns the command
 * result. ok, info and fail wrap that chain for title-only replies, while text, command and test
 * build the pieces that go into titles and lines.
 */
package com.cysator.command.test;

import com.cysator.CysaTor;
import com.cysator.net.TestPlateS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;

/**
 * How the testing commands talk back: translated messages under {@link #KEYS}, a
 * colour per tone, clickable commands in their own colour, and a plate sent to the
 * player's client alongside the chat reply.
 */
public final class TestSay {

    /** Translation key prefix of every testing message. */
    public static final String KEYS = "test.cysator.";

    /** Colour of a reply's title by outcome. */
    public enum Tone {
        /**
         * The ordinal of each constant is what send puts in the plate packet, so reordering the
         * constants changes the numbers sent.
         */
        OK(0x74F5A2), INFO(0x7FD4FF), WARN(0xFFD35A), FAIL(0xFF6B6B);

        public final int rgb;

        Tone(int rgb) {
            this.rgb = rgb;
        }
    }

    /**
     * Fixed colours: VOICE marks the start of every head line, MUTED styles body lines and the
     * click hint, and COMMAND styles clickable commands.
     */
    private static final int VOICE = 0x8A5CFF;
    private static final int BODY = 0xD5DCEC;
    private static final int MUTED = 0x95A1B8;
    private static final int COMMAND = 0x35E0FF;

    private TestSay() {
    }

    /**
     * Returns a style that sets only the given colour; text, command and send use it for every
     * coloured piece.
     */
    private static Style colour(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /** A translatable component under {@link #KEYS}; plain arguments are shown in white. */
    public static MutableComponent text(String key, Object... args) {
        // An argument that is already a Component keeps its own styling; anything else, null
        // included, becomes its String.valueOf text in white, so a null argument shows as "null".
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c
                    ? c : Component.m_237113_(String.valueOf(args[i])).m_130948_(colour(0xFFFFFF));
        }
        // Callers pass keys without the prefix: text("vegeta.fell", 3) looks up
        // "test.cysator.vegeta.fell" with a white "3" as its argument.
        return Component.m_237110_(KEYS + key, shown);
    }

    /** A runnable command, styled as such and put into the chat bar when clicked. */
    public static MutableComponent command(String command) {
        // A slash is added only when missing, so "cysator test x" and "/cysator test x" both
        // become "/cysator test x"; the same string is shown and suggested, so a click fills the
        // chat bar instead of running the command, and hovering shows the translated "click" text
        // in MUTED.
        String typed = command.startsWith("/") ? command : "/" + command;
        return Component.m_237113_(typed).m_130948_(colour(COMMAND)
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, typed))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        text("click").m_130948_(colour(MUTED)))));
    }

    /** A runnable command in the {@code /cysator test} group. */
    public static MutableComponent test(String rest) {
        // The rest follows a single space: test("vegeta fell") gives "/cysator test vegeta fell".
        return command("/cysator test " + rest);
    }

    /** Starts a titled reply. */
    public static Reply reply(CommandSourceStack source) {
        return new Reply(source);
    }

    /** Convenience: a whole title-only reply. */
    public static int ok(CommandSourceStack source, String key, Object... args) {
        // These return whatever send returns: 1 for ok and info, 0 for fail.
        return reply(source).title(Tone.OK, key, args).send();
    }

    public static int info(CommandSourceStack source, String key, Object... args) {
        return reply(source).title(Tone.INFO, key, args).send();
    }

    public static int fail(CommandSourceStack source, String key, Object... args) {
        return reply(source).title(Tone.FAIL, key, args).send();
    }

    /** One testing reply under construction: a title line, then any number of lines. */
    public static final class Reply {

        private final CommandSourceStack source;
        /**
         * Defaults: a reply sent without a title call has tone OK and an empty title, and a plate
         * is sent unless chatOnly was called.
         */
        private Tone tone = Tone.OK;
        private Component title = Component.m_237119_();
        private final List<Component> lines = new ArrayList<>();
        private boolean plate = true;

        private Reply(CommandSourceStack source) {
            this.source = source;
        }

        public Reply title(Tone tone, String key, Object... args) {
            return title(tone, text(key, args));
        }

        /**
         * A later call replaces both the tone and the title; only the last one is sent.
         */
        public Reply title(Tone tone, Component title) {
            this.tone = tone;
            this.title = title;
            return this;
        }

        /** The tone this reply is being sent at, for callers holding the reply open. */
        public Tone tone() {
            return tone;
        }

        public Reply line(String key, Object... args) {
            return line(text(key, args));
        }

        /**
         * Null lines are dropped silently, so callers can pass an optional component without
         * checking it first.
         */
        public Reply line(Component line) {
            if (line != null) {
                lines.add(line);
            }
            return this;
        }

        /**
         * When the condition is false the key is never turned into a component.
         */
        public Reply lineIf(boolean condition, String key, Object... args) {
            return condition ? line(key, args) : this;
        }

        public Reply lineIf(boolean condition, Component line) {
            return condition ? line(line) : this;
        }

        /** Sends the reply to chat only, without the plate. */
        public Reply chatOnly() {
            this.plate = false;
            return this;
        }

        /**
         * Sends the title and lines to chat, the plate to a real player, and logs every
         * reply that is not INFO. Returns 0 on refusals, 1 otherwise.
         */
        public int send() {
            // The title sits inside a child styled with the tone colour, so it takes that colour
            // unless it sets its own; the marker before it stays in VOICE.
            MutableComponent head = Component.m_237113_("◆ ")
                    .m_130948_(colour(VOICE))
                    .m_7220_(Component.m_237119_().m_130948_(colour(tone.rgb)).m_7220_(title));
            source.m_243053_(head);
            // Lines go out in the order added, each indented three spaces, using the BODY value on
            // a FAIL reply and MUTED otherwise.
            for (Component line : lines) {
                source.m_243053_(Component.m_237113_("   ").m_7220_(
                        Component.m_237119_().m_130948_(colour(tone == Tone.FAIL ? 0xD5DCEC : MUTED))
                                .m_7220_(line)));
            }
            // The source may have no player, and FakePlayer instances are skipped, so the plate
            // goes only to a real player; chat output above is sent either way.
            ServerPlayer player = source.m_230896_();
            if (plate && player != null && !(player instanceof FakePlayer)) {
                UltraNetwork.toPlayer(player, new TestPlateS2CPacket(
                        tone.ordinal(), title));
            }
            // Example: a FAIL titled "No proving" from a player logs "[Test] <source name>:
            // refused - No proving"; INFO replies are never logged.
            if (tone != Tone.INFO) {
                CysaTor.LOGGER.info("[Test] {}: {}{}", source.m_81368_(),
                        tone == Tone.FAIL ? "refused - " : "", title.getString());
            }
            // This return value is the command's result, so chained commands see 0 for any FAIL
            // reply.
            return tone == Tone.FAIL ? 0 : 1;
        }
    }
}
