/*
 * Draws a small animated card near the right edge of the HUD for the current planet, showing its
 * name, its faction or owner, the mission state, an action hint with the bound key and an optional
 * tier badge. draw is the only entry point. The fade and slide-in are driven by timestamps kept in
 * static fields across calls, so the animation depends on repeated calls, and a gap of over 1500
 * between calls restarts it. It merges the mission packet passed in with the ConquestWorld
 * snapshot: the mission gives identity and status, and the snapshot gives the name, holder colour,
 * day and kind. The state and hint texts are picked by the private helpers first, and then
 * everything is drawn inside one UltraUi.batch call.
 */
package com.cysator.client.conquest;

import com.butterjaffa.noeabosses.PlanetMissionPacket;
import com.butterjaffa.noeabosses.client.DeepSpaceClientEnvironment;
import com.butterjaffa.noeabosses.client.DeepSpaceKeyMappings;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.conquest.ConquestKinds;
import com.cysator.net.ConquestWorldS2CPacket;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WorldCard {
    /**
     * Card size used for placement, for the text room and for the height reported to HudLayout;
     * all row offsets in draw fit inside 49.
     */
    public static final int WIDTH = 150;
    public static final int HEIGHT = 49;

    private static final int MARGIN = 6;
    /**
     * RGB only with no alpha byte; it always goes through mix or UltraUi.argb before drawing.
     */
    private static final int GOLD = 0xFFD35A;

    /**
     * Planet id the running fade-in was started for; Long.MIN_VALUE is also what draw computes
     * when neither packet names a planet.
     */
    private static long shownFor = Long.MIN_VALUE;
    private static long shownAt;
    /**
     * Time of the previous draw, compared against now to detect that the card was not drawn for a
     * while.
     */
    private static long lastDrawn;

    private WorldCard() {
    }

    private static void scaled(final GuiGraphics g, final Font font, final Component text,
                               final float x, final float y, final float scale, final int colour) {
        // The top byte is alpha, and below 5 nothing is drawn, as in the first frames of the
        // fade-in where alpha rounds to 0.
        if (colour >>> 24 < 5) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0f);
        g.m_280168_().m_85841_(scale, scale, 1.0f);
        g.m_280614_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Any throwable during the lookup falls back to the literal M, so the hints still render.
     */
    private static Component missionKey() {
        try {
            return DeepSpaceKeyMappings.GALAXY_MAP.m_90863_();
        } catch (final Throwable ignored) {
            return Component.m_237113_("M");
        }
    }

    /**
     * A failure reading the tier yields 0, which draw treats as no tier and so skips the badge.
     */
    private static int tier() {
        try {
            return DeepSpaceClientEnvironment.getTier();
        } catch (final Throwable ignored) {
            return 0;
        }
    }

    /**
     * Checks run in priority order: no mission, running mission, finished mission with a holder,
     * then an unclaimed world.
     */
    private static Component state(final PlanetMissionPacket mission, final ConquestWorldS2CPacket world) {
        if (mission == null)
            return Component.m_237115_("hud.cysator.worldcard.reading");
        if (mission.active()) {
            // Stage 1, or a nonzero status while active, shows the guardian line instead of a kill
            // count.
            if (mission.stage() == 1 || mission.status() != 0)
                return Component.m_237115_("hud.cysator.worldcard.guardian");
            // The target is floored at 1, so a zero target still reads as kills of 1.
            return Component.m_237110_("hud.cysator.worldcard.forces",
                    mission.kills(), Math.max(1, mission.target()));
        }
        if (mission.status() != 0) {
            final Component holder = mission.owner().isBlank()
                    ? Component.m_237115_("hud.cysator.conquest.result.someone")
                    : Component.m_237113_(mission.owner());
            // Status 1 selects the freed wording, and every other nonzero status selects the held
            // wording.
            final boolean freed = mission.status() == 1;
            // The day counts only when the snapshot exists and itself reports a nonzero status;
            // otherwise 0 picks the wording without a day.
            final int day = world != null && world.status() != 0 ? world.day() : 0;
            if (day > 0)
                return Component.m_237110_(freed
                        ? "hud.cysator.worldcard.freed_day"
                        : "hud.cysator.worldcard.held_day", holder, day);
            return Component.m_237110_(freed
                    ? "hud.cysator.worldcard.freed_by"
                    : "hud.cysator.worldcard.held_by", holder);
        }
        return Component.m_237115_(mission.faction() == 3
                ? "hud.cysator.worldcard.empty"
                : "hud.cysator.worldcard.wild");
    }

    /**
     * Every variant receives the key text; the plain hint is the fallback whenever no specific
     * action applies.
     */
    private static Component hint(final PlanetMissionPacket mission) {
        final Component key = missionKey();
        if (mission == null)
            return Component.m_237110_("hud.cysator.worldcard.hint", key);
        // A running mission that is not the player's own offers joining.
        if (mission.active())
            return Component.m_237110_(mission.own()
                    ? "hud.cysator.worldcard.hint"
                    : "hud.cysator.worldcard.hint.join", key);
        // With no holder, the start hint appears if either starting or conquering is allowed.
        if (mission.status() == 0)
            return Component.m_237110_(mission.canStart() || mission.canConquer()
                    ? "hud.cysator.worldcard.hint.start"
                    : "hud.cysator.worldcard.hint", key);
        if (mission.own())
            return Component.m_237110_("hud.cysator.worldcard.hint.rename", key);
        return Component.m_237110_(mission.canConquer()
                ? "hud.cysator.worldcard.hint.challenge"
                : "hud.cysator.worldcard.hint", key);
    }

    public static void draw(final GuiGraphics g, final Font font, final PlanetMissionPacket mission) {
        // Returning before the timestamps are touched leaves lastDrawn stale, so after more than
        // 1500 hidden the card fades in again.
        if (HudLayout.hidden() || ConquestHud.active()) return;

        final ConquestWorldS2CPacket world = ConquestWorld.current();
        final long now = Util.m_137550_();
        // The mission id takes precedence; the world planet is used only without a mission packet.
        final long planet = mission != null ? mission.id()
                : world != null ? world.planet() : Long.MIN_VALUE;
        // For example lastDrawn 10000 and now 12000 differ by 2000, which resets shownAt even for
        // the same planet.
        if (planet != shownFor || now - lastDrawn > 1500L) {
            shownFor = planet;
            shownAt = now;
        }
        lastDrawn = now;
        // Linear progress over 320 before easing: 160 after shownAt gives 0.5, and from 320 on it
        // stays 1.
        final float in = UltraUi.easeOut(Math.min(1.0f, (now - shownAt) / 320.0f));

        // The left edge sits WIDTH + MARGIN left of the value read from g, so 480 gives 324.
        final int x = g.m_280182_() - WIDTH - MARGIN;
        // Outside arrange mode the top is fixed at 42; in arrange mode HudLayout supplies the slot
        // and is told the span y to y + HEIGHT.
        final int y = HudLayout.arranging() ? HudLayout.rightTop(x) : 42;
        if (HudLayout.arranging())
            HudLayout.usedRight(x, y, y + HEIGHT);

        final boolean held = mission != null && mission.status() != 0;
        // -1 marks a missing mission and sends every later faction choice to the grey fallbacks.
        final int noeas = mission == null ? -1 : mission.faction();
        // The kind only remaps the faction when the snapshot describes the same planet and has a
        // positive kind, so a snapshot for another world is ignored.
        final int faction = noeas >= 0 && world != null && world.planet() == planet && world.kind() > 0
                ? ConquestKinds.shown(noeas, world.kind()) : noeas;
        final int holder = world != null && world.status() != 0
                ? world.colour() & 0x00ffffff : GOLD;
        // Held worlds blend gold 55% toward the holder colour; unheld ones use the faction emblem
        // palette.
        final int accent = held ? UltraUi.mix(GOLD, holder, 0.55f)
                : faction < 0 ? 0x8d93a5 : ConquestEmblems.accent(faction);
        final int second = held ? UltraUi.mix(holder, 0xffffff, 0.55f)
                : faction < 0 ? 0xd4d8e2 : ConquestEmblems.second(faction);
        // At in 0 the card is transparent and shifted 18 right; at in 0.5 alpha is 128 and the
        // shift is 9.
        final int alpha = Math.round(255.0f * in);
        final int slide = Math.round((1.0f - in) * 18.0f);

        final Component name = world == null || world.name().isBlank()
                ? Component.m_237115_("hud.cysator.worldcard.unnamed")
                : Component.m_237113_(world.name());
        // Freed and claimed statuses override the faction label. Otherwise the faction is clamped
        // to 0 through 3 + ConquestKinds.count(): with a count of 2, faction 7 becomes 5 and -1
        // becomes 0. Faction 5 in universe 6 gets the .u6 key.
        final Component kind = mission == null ? Component.m_237115_("hud.cysator.worldcard.kind.unknown")
                : mission.status() == 1
                ? Component.m_237115_("hud.cysator.worldcard.kind.freed")
                : mission.status() == 2
                ? Component.m_237115_("hud.cysator.worldcard.kind.claimed")
                : Component.m_237115_("hud.cysator.worldcard.faction."
                + Math.max(0, Math.min(4 + ConquestKinds.count() - 1, faction))
                + (faction == 5 && world != null && world.universe() == 6 ? ".u6" : ""));
        final Component state = state(mission, world);
        final Component hint = hint(mission);
        final int tier = tier();

        UltraUi.batch(g, () -> {
            g.m_280168_().m_85836_();
            // The slide offset is applied once here, so every element of the card moves together.
            g.m_280168_().m_252880_(slide, 0.0f, 0.0f);

            UltraUi.colours(accent, second);
            UltraUi.plate(g, x, y, WIDTH, HEIGHT);

            // Emblem centre; the ring's outer radius of 9.4 reaches x + 24.4, left of the text
            // column at x + 29.
            final float ex = x + 15.0f;
            final float ey = y + 13.0f;
            UltraUi.glow(g, ex, ey, 13.0f, UltraUi.argb(Math.round(alpha * 0.26f), accent));
            UltraUi.ring(g, ex, ey, 8.6f, 9.4f,
                    UltraUi.argb(Math.round(alpha * 0.80f), second),
                    UltraUi.argb(Math.round(alpha * 0.45f), accent));
            // Held worlds draw the act emblem tinted toward the holder instead of the faction
            // emblem; with no faction and no holder only the ring shows.
            if (held)
                ConquestEmblems.act(g, 3, ex + 0.5f, ey, 5.2f, UltraUi.mix(holder, 0xffffff, 0.30f),
                        alpha);
            else if (faction >= 0) ConquestEmblems.faction(g, faction, ex, ey, 5.2f, second, alpha);

            int tierWidth = 0;
            if (tier > 0) {
                final Component t = UltraUi.dmz(Component.m_237110_("hud.cysator.worldcard.tier", tier));
                // The badge is the text width plus 8, right-aligned 5 from the card edge, with its
                // text 4 inside.
                tierWidth = font.m_92852_(t) + 8;
                UltraUi.inset(g, x + WIDTH - tierWidth - 5, y + 4, tierWidth, 11);
                scaled(g, font, t, x + WIDTH - tierWidth - 1, y + 6, 1.0f,
                        UltraUi.argb(alpha, UltraUi.mix(accent, 0xffffff, 0.55f)));
            }

            final int textLeft = x + 29;
            // The name room shrinks by the badge plus a gap of 4: a 20-wide tier text gives
            // tierWidth 28 and 150 - 35 - 32 = 83, against 115 without a badge.
            final int nameRoom = WIDTH - 35 - (tierWidth > 0 ? tierWidth + 4 : 0);
            ConquestHud.fittedLeft(g, font, UltraUi.dmz(name), textLeft, y + 5, 1.0f, nameRoom,
                    UltraUi.argb(alpha, 0xffffff), false);
            // The kind row at y + 16 lies below the badge span y + 4 to y + 15, so it keeps the
            // full width.
            ConquestHud.fittedLeft(g, font, UltraUi.dmz(kind), textLeft, y + 16, 0.80f, WIDTH - 35.0f,
                    UltraUi.argb(alpha, UltraUi.mix(second, 0xffffff, 0.15f)), false);

            UltraUi.horizontal(g, x + 6, y + 26, WIDTH - 12.0f, 1.0f,
                    UltraUi.argb(Math.round(alpha * 0.85f), accent),
                    UltraUi.argb(0, second));

            final int stateColour = held ? UltraUi.mix(holder, 0xffffff, 0.45f)
                    : mission != null && mission.active() ? 0xffe9c9 : 0xd5dcec;
            ConquestHud.fittedLeft(g, font, UltraUi.dmz(state), x + 7, y + 30, 0.85f, WIDTH - 14.0f,
                    UltraUi.argb(alpha, stateColour), false);

            // The bar appears exactly when state shows the kill count rather than the guardian or
            // a result line.
            if (mission != null && mission.active() && mission.status() == 0
                    && mission.stage() != 1) {
                // Kills over the target, which is floored at 1, clamped to 0..1: 5 of 20 fills
                // 0.25 of the 136 track, 34.
                final float done = Math.max(0.0f,
                        Math.min(1.0f, (float) mission.kills() / Math.max(1, mission.target())));
                // Four above the card bottom, under the hint row at y + 39.
                final int bar = y + HEIGHT - 4;
                UltraUi.horizontal(g, x + 7, bar, WIDTH - 14.0f, 1.0f,
                        UltraUi.argb(Math.round(alpha * 0.5f), 0x1b1f2a),
                        UltraUi.argb(Math.round(alpha * 0.5f), 0x1b1f2a));
                UltraUi.horizontal(g, x + 7, bar, (WIDTH - 14.0f) * done, 1.0f,
                        UltraUi.argb(alpha, accent), UltraUi.argb(alpha, second));
            }

            ConquestHud.fittedLeft(g, font, UltraUi.dmz(hint), x + 7, y + 39, 0.75f, WIDTH - 14.0f,
                    UltraUi.argb(Math.round(alpha * 0.90f), 0x95a1b8), false);

            g.m_280168_().m_85849_();
        });
    }
}
