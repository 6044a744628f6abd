/*
 * Turns conquest packets from the server into an on-screen campaign readout, timed plates,
 * callouts and a flag-planting exchange. receive and matched only record packets and timestamps
 * into shared static fields. draw is registered as an overlay by the nested Overlay class; every
 * frame it reads those fields and uses the millisecond clock to work out what is still showing.
 * Each frame lays out the tracker and champion bar first, and their rows set the floor that the
 * centred plates, ribbons and marks keep below. The client tick plays the delayed victory sound
 * and tells the server whenever holding use near the flag starts or stops, and logging out clears
 * the state.
 */
package com.cysator.client.conquest;

import com.butterjaffa.noeabosses.PlanetMissionPacket;
import com.butterjaffa.noeabosses.client.PlanetMissionClient;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.conquest.ConquestKinds;
import com.cysator.divine.Domains;
import com.cysator.net.ConquestMatchS2CPacket;
import com.cysator.net.ConquestPlantC2SPacket;
import com.cysator.net.ConquestS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sound.UltraSounds;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client presentation for {@link ConquestS2CPacket}: the opening plate, the mission tracker, ribbon callouts,
 * the champion bar and card, the act, result and halted plates, and the flag-planting prompt.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ConquestHud {

    /**
     * Lifetimes of the begin, act, result and halted plates, the ribbon and the champion card, in
     * ms. draw picks a plate's budget from these, and each plate times its fade-out to end at its
     * own value.
     */
    private static final long BEGIN_MS = 4_600;
    private static final long ACT_MS = 3_600;
    private static final long RESULT_MS = 7_000;
    private static final long HALTED_MS = 4_200;
    private static final long RIBBON_MS = 2_100;
    private static final long CARD_MS = 4_400;

    /**
     * A mission packet older than this counts as stale and the readout disappears. staleAfter
     * stretches the limit to 9 000 ms for packets with bit 0x20 set.
     */
    private static final long STALE_MS = 4_500;

    /**
     * Used for pivot act plates, the result plate's mix, the plant prompt, and the match ribbon
     * when no campaign is active.
     */
    private static final int GOLD = 0xFFD35A;

    /**
     * Preferred tracker width. place caps it at the screen width less 8 and passes it to
     * HudLayout.topSlot together with TRACK_MIN.
     */
    private static final int TRACK_W = 244;
    private static final int TRACK_MIN = 168;
    /**
     * Full and short heights of the tracker and champion bar. shortForm chooses between them
     * through trackHeight and barHeight.
     */
    private static final int TRACK_H = 37;
    private static final int BAR_H = 27;
    private static final int TRACK_SHORT = 25;
    private static final int BAR_SHORT = 21;
    /** The width of the toast column on the right. */
    private static final int LANE_W = 160;
    /**
     * Act numerals. Every index is clamped to 0..5, so a seventh act still shows VI.
     */
    private static final String[] ROMAN = { "I", "II", "III", "IV", "V", "VI" };

    /**
     * Objective keys by objective index. objective and hint clamp the index into this range, so a
     * value above 5 reads as plant and one below 0 reads as hold.
     */
    private static final String[] OBJECTIVE = { "hold", "repel", "destroy", "slay", "duel", "plant" };

    /**
     * The latest mission packet. It drives the tracker, bar, markers and plant input while
     * active() holds.
     */
    private static ConquestS2CPacket state;
    private static long stateAt;
    /** The plate being shown: {@code -1} none, otherwise the phase that raised it. */
    private static int plate = -1;
    /**
     * When the plate opens. For the result plate this can lie in the future, and draw waits until
     * the clock reaches it.
     */
    private static long plateAt;
    /**
     * The packet the plate was raised with. It is kept apart from state because phase 9 clears
     * state while its plate still shows.
     */
    private static ConquestS2CPacket plateOf;
    /** The victory sound waits until the result plate actually opens. */
    private static boolean fanfareDue;
    /**
     * The ribbon's text, colour and start. draw shows it for RIBBON_MS after ribbonAt, and raising
     * any plate clears it.
     */
    private static Component ribbon;
    private static int ribbonColour;
    private static long ribbonAt;
    /**
     * Start of the champion card; 0 means no card, so phases 8, 9 and 12 cancel a running card by
     * zeroing this.
     */
    private static long cardAt;
    private static ConquestS2CPacket cardOf;
    /**
     * Eased meter fill. Each frame closes 18% of the gap to the true fraction, and phases 0, 1 and
     * 3 reset it to 0 so the meter refills.
     */
    private static float shownFraction;
    /**
     * Eased and trailing champion health, in 0..1. The trail lags behind losses, so recent damage
     * shows as a pale strip.
     */
    private static float shownHealth = 1f;
    private static float trailHealth = 1f;
    /**
     * When the shield broke. championBar flashes the bar white for 900 ms after it.
     */
    private static long shieldFlashAt;
    /**
     * Start, colour and strength of the screen-edge flash. draw fades it out over 700 ms.
     */
    private static long edgeAt;
    private static int edgeColour;
    private static float edgeStrength;
    /**
     * The holding state last sent to the server, so a plant packet goes out only when it changes.
     */
    private static boolean sentHolding;
    /**
     * Eased fill of the plant ring, reset to 0 whenever the player leaves range.
     */
    private static float plantShown;
    /**
     * The latest party match. matchLine uses it only when its planet equals the mission's.
     */
    private static ConquestMatchS2CPacket match;

    /** The lowest row the plates must stay below, measured each frame. */
    private static int plateFloor;

    /**
     * Tracker slot from HudLayout.topSlot, refreshed by place on each frame the campaign shows.
     * Slotted ribbons, marks and the champion bar reuse it.
     */
    private static int slotX;
    private static int slotY;
    private static int slotW = TRACK_W;
    /**
     * True when the screen is too short for the full tracker; reset to false at the start of every
     * frame.
     */
    private static boolean shortForm;
    /**
     * Top of the champion bar, set 3 px below the tracker each frame.
     */
    private static int barTop;
    /**
     * Scale applied to the current plate, chosen by plateCentre and reset to 1 each frame. banner
     * and the begin plate's act row use it to turn scaled coordinates back into screen rows.
     */
    private static float plateShrink = 1f;

    /**
     * Right and bottom edges of the DMZ bars, and the toast count, taken by measure. A value of 0
     * turns off the matching avoidance in floorFor, clear and banner.
     */
    private static int dmzRight;
    private static int dmzBottom;
    private static int toasts;

    private static Field toastSlots;
    private static boolean toastSlotsLooked;

    private ConquestHud() {
    }

    /**
     * Applies one server event: the phase chooses a plate, ribbon, card, edge flash and sound.
     * Except for phases 9 and 12, the packet then becomes the tracker's state, after
     * ConquestImpact.moment has seen it beside the previous one.
     */
    public static void receive(ConquestS2CPacket p) {
        long now = Util.m_137550_();
        switch (p.phase()) {
            case 0 -> {
                // Phases 0, 1, 8 and 10 raise a plate through show, which also drops any pending
                // ribbon.
                show(0, p, now);
                shownFraction = 0f;
                CinemaSound.ui(UltraSounds.CQ_HORN, 1f, 1f);
            }
            case 1 -> {
                show(1, p, now);
                shownFraction = 0f;
                CinemaSound.ui(UltraSounds.CQ_ACT, 1f, 0.95f);
            }
            case 8 -> {
                show(8, p, now);
                // A new pivot plate cancels any champion card still running.
                cardAt = 0;
                CinemaSound.ui(UltraSounds.CQ_ACT, 1.12f, 0.95f);
            }
            case 3 -> {
                // Example: wave 3 of 3 picks the final-wave wording, while wave 2 of 3 picks the
                // ordinary one.
                boolean last = p.wave() >= p.waves();
                ribbon(Component.m_237110_(last ? "hud.cysator.conquest.ribbon.final_wave"
                        : "hud.cysator.conquest.ribbon.wave", p.wave(), p.waves()), p.colour(), now);
                shownFraction = 0f;
                CinemaSound.ui(UltraSounds.CQ_WAVE, 1f, 0.9f);
            }
            case 4 -> {
                // Opens the champion card and refills both health readings, so the bar starts full
                // instead of easing from the last champion's value.
                cardAt = now;
                cardOf = p;
                shownHealth = 1f;
                trailHealth = 1f;
                CinemaSound.ui(UltraSounds.CQ_CHAMPION, 1f, 1f);
                edgeFlash(p.colour(), 0.9f, now);
            }
            case 5 -> {
                ribbon(Component.m_237115_("hud.cysator.conquest.ribbon.shield_down"), 0xFFFFFF, now);
                // Starts the white flash that championBar draws once the shield flag is gone.
                shieldFlashAt = now;
                edgeFlash(0xFFFFFF, 0.8f, now);
            }
            case 6 -> {
                // Bit 4 together with objective 4 picks the reserves wording; every other case
                // says reinforced.
                ribbon(Component.m_237115_(
                        ((p.flags() & 4) != 0 && p.objective() == 4)
                                ? "hud.cysator.conquest.ribbon.reserves"
                                : "hud.cysator.conquest.ribbon.reinforced"),
                        p.colour(), now);
                CinemaSound.ui(UltraSounds.CQ_WAVE, 1.22f, 0.75f);
            }
            case 7 -> {
                ribbon(Component.m_237110_("hud.cysator.conquest.ribbon.surge", championName(p)), 0xFF5A3D, now);
                edgeFlash(0xFF5A3D, 1f, now);
            }
            case 9 -> {
                // The result ends the mission readout: state is cleared so the tracker hides. The
                // return skips the state update below, so this packet lives on only in plateOf.
                state = null;
                cardAt = 0;
                // Unless the plate is flagged to show at once, it waits for the result cinematics to finish.
                long wait = (p.flags() & 0x20) != 0 ? 0
                        : Math.max(ConquestScene.plateDelay(), ConquestFx.plateDelay());
                show(9, p, now + wait);
                // Set after show, because show clears it. onClientTick plays the victory sound
                // when the clock reaches plateAt.
                fanfareDue = true;
                return;
            }
            case 13 -> {
                // Remaining sites, never negative. Example: goal 5 with progress 3 reads 2 left;
                // progress 5 or more switches to the all-done wording.
                int left = Math.max(0, p.goal() - p.progress());
                ribbon(left == 0
                        ? Component.m_237115_("hud.cysator.conquest.ribbon.sites_done")
                        : Component.m_237110_("hud.cysator.conquest.ribbon.site_down", left), p.colour(), now);
            }
            case 14 -> {
                ribbon(Component.m_237110_("hud.cysator.conquest.ribbon.turn."
                        + ConquestKinds.turnName(p.championType()), championName(p)), 0xDCEBFF, now);
                edgeFlash(0xDCEBFF, 0.55f, now);
            }
            case 15 -> {
                ribbon(Component.m_237110_("hud.cysator.conquest.ribbon.turned."
                        + ConquestKinds.turnName(p.championType()), championName(p)), 0xFF5A3D, now);
                edgeFlash(0xFF5A3D, 1f, now);
                // Health arrives out of 1000. Here it only ever raises the eased value, never
                // lowers it.
                shownHealth = Math.max(shownHealth, p.championHealth() / 1000f);
            }
            case 16 -> {
                // The challenger's entity type travels in the holder field.
                ResourceLocation who = ResourceLocation.m_135820_(p.holder());
                // An unparseable id, or one naming no registered entity type, falls back to the
                // unknown-champion name.
                Component name = who == null
                        ? Component.m_237115_("hud.cysator.conquest.champion.unknown")
                        : EntityType.m_20632_(who.toString()).map(EntityType::m_20676_)
                                .orElse(Component.m_237115_("hud.cysator.conquest.champion.unknown"));
                ribbon(Component.m_237110_("hud.cysator.conquest.ribbon.challenger", name), p.colour(), now);
                edgeFlash(p.colour(), 0.6f, now);
                CinemaSound.ui(UltraSounds.CQ_CHAMPION, 1.18f, 0.8f);
            }
            case 10 -> {
                show(10, p, now);
                CinemaSound.ui(UltraSounds.CQ_HALTED, 1f, 0.9f);
            }
            case 11 -> ribbon(Component.m_237115_("hud.cysator.conquest.ribbon.resumed"), p.colour(), now);
            case 12 -> {
                // Phase 12 clears the plate, ribbon, card and pending fanfare and returns, so this
                // packet is not stored. The edge flash and the match survive until logout.
                state = null;
                plate = -1;
                ribbon = null;
                cardAt = 0;
                fanfareDue = false;
                return;
            }
            default -> {
            }
        }
        // moment receives the new packet and the one it replaces, which is null on the first
        // packet or after a clear, before state is overwritten.
        ConquestImpact.moment(p, state);
        state = p;
        stateAt = now;
    }

    /** The server's party match for a planet; announced with a ribbon when it is new or changes mid-campaign. */
    public static void matched(ConquestMatchS2CPacket p) {
        long now = Util.m_137550_();
        ConquestMatchS2CPacket before = match;
        match = p;
        // The opening plate already shows the match line, so no ribbon right after it opens.
        boolean fresh = plate == 0 && now - plateAt < 1_200;
        // changed needs an earlier match for the same planet under a different name, so a first
        // match for a planet never counts as a change.
        boolean changed = before != null && before.planet() == p.planet() && !before.name().equals(p.name());
        // Repeats the test in active(), and also requires the mission to be on this planet.
        boolean active = state != null && state.planet() == p.planet() && now - stateAt < staleAfter(state);
        // Only mode 0 with a non-blank name announces, either as a preview or as a change during a
        // live mission on that planet. The ribbon then borrows the mission colour, and otherwise
        // uses gold.
        if (!fresh && !p.name().isBlank() && p.mode() == 0
                && (p.preview() || (changed && active)))
            ribbon(Component.m_237110_("hud.cysator.conquest.ribbon.matched", p.name()),
                    active ? state.colour() : GOLD, now);
    }

    /**
     * The extra line for the begin plate, or null when no match exists for this planet. Mode 1
     * shows the tier, mode 2 the off wording, and any other mode the party name unless it is
     * blank.
     */
    private static Component matchLine(ConquestS2CPacket p) {
        if (match == null || match.planet() != p.planet()) return null;
        return match.mode() == 1
                ? Component.m_237110_("hud.cysator.conquest.match.tier", match.tier())
                : match.mode() == 2
                        ? Component.m_237115_("hud.cysator.conquest.match.off")
                        : match.name().isBlank() ? null
                                : Component.m_237110_("hud.cysator.conquest.match.party", match.name());
    }

    /**
     * Raises plate kind from start; a start in the future keeps it hidden until then. Clearing the
     * ribbon makes the plate replace any callout, and clearing fanfareDue means a later plate
     * cancels a victory sound not yet played.
     */
    private static void show(int kind, ConquestS2CPacket p, long start) {
        plate = kind;
        plateAt = start;
        plateOf = p;
        ribbon = null;
        fanfareDue = false;
    }

    /**
     * Masks off the alpha; the drawing code applies its own alpha to this colour.
     */
    private static void ribbon(Component text, int colour, long now) {
        ribbon = text;
        ribbonColour = colour & 0xFFFFFF;
        ribbonAt = now;
    }

    private static void edgeFlash(int colour, float strength, long now) {
        edgeColour = colour & 0xFFFFFF;
        edgeStrength = strength;
        edgeAt = now;
    }

    /**
     * True while a mission packet exists and is younger than its stale limit. The tracker and the
     * plant input both depend on this.
     */
    public static boolean active() {
        return state != null && Util.m_137550_() - stateAt < staleAfter(state);
    }

    /** The packet behind the mission readout, or null once it has gone stale. */
    static ConquestS2CPacket shown() {
        return active() ? state : null;
    }

    private static long staleAfter(ConquestS2CPacket p) {
        // Example: with bit 0x20 a packet stays live for 9 s, otherwise for 4.5 s. A newer packet
        // must arrive within that time, or the readout vanishes.
        return (p.flags() & 0x20) != 0 ? 9_000 : STALE_MS;
    }

    private static Component world(ConquestS2CPacket p) {
        // A blank world name falls back to an unnamed label carrying the tier.
        return p.world().isBlank() ? Component.m_237110_("hud.cysator.conquest.unnamed", p.tier())
                : Component.m_237113_(p.world());
    }

    /** The faction-specific wording when a translation exists for it, otherwise the base key. */
    private static Component keyed(String base, ConquestS2CPacket p, Object... args) {
        // Example: base hud.x with faction 3 uses hud.x.3 if the language has that key, else
        // hud.x; the args go to whichever key wins.
        String coloured = base + '.' + p.faction();
        return Component.m_237110_(I18n.m_118936_(coloured) ? coloured : base, args);
    }

    /**
     * Tries the live entity's name for alien inhabitants first, then the entity type's registered
     * name, then fixed labels.
     */
    static Component championName(ConquestS2CPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // A champion id of 0, or no level, skips the live lookup.
        if (p.champion() != 0 && mc.f_91073_ != null) {
            Entity e = mc.f_91073_.m_6815_(p.champion());
            // Alien inhabitants carry their own name; the " - BP" suffix is cut off.
            if (e != null && p.championType().endsWith("alien_inhabitant") && e.m_7770_() != null) {
                String full = e.m_7770_().getString();
                // Example: 'Zarn - BP 12' becomes 'Zarn'. The sep > 0 test keeps the full string
                // when the suffix is missing or opens the name.
                int sep = full.indexOf(" - BP");
                return Component.m_237113_(sep > 0 ? full.substring(0, sep) : full);
            }
        }
        ResourceLocation id = ResourceLocation.m_135820_(p.championType());
        // An inhabitant not found in the level gets the guardian label rather than its entity type
        // name.
        if (id == null || p.championType().endsWith("alien_inhabitant"))
            return Component.m_237115_("hud.cysator.conquest.champion.guardian");
        return EntityType.m_20632_(id.toString()).map(EntityType::m_20676_)
                .orElse(Component.m_237115_("hud.cysator.conquest.champion.unknown"));
    }

    /**
     * budget is in font pixels at scale 1. championBar passes its room divided by the draw size,
     * and the card passes 10 000 or 0 to force the long or the short form.
     */
    private static Component championTitle(ConquestS2CPacket p, Font font, float budget) {
        if ("universe".equals(p.championTitle())) {
            Component full = Component.m_237110_("conquest.cysator.title.universe", Domains.plainTitle(p.universe()));
            // Falls back to the plain numbered universe when the full title does not fit.
            return font.m_92852_(UltraUi.dmz(full)) <= budget
                    ? full
                    : Component.m_237110_("conquest.cysator.title.universe",
                            Component.m_237110_("gui.cysator.multiverse.universe", p.universe()));
        }
        // Any other title is used as a key suffix, and a blank one maps to guardian.
        return Component.m_237115_("conquest.cysator.title." + (p.championTitle().isBlank() ? "guardian" : p.championTitle()));
    }

    private static Component objective(ConquestS2CPacket p) {
        int o = Math.max(0, Math.min(OBJECTIVE.length - 1, p.objective()));
        String base = "hud.cysator.conquest.objective." + OBJECTIVE[o];
        // Objective 4 names the champion. Objective 5, and objective 2 for faction 2, have
        // liberation variants. Everything else goes through keyed for faction wording.
        if (o == 4)
            return Component.m_237110_(base, championName(p));
        if (o == 5 && p.liberation())
            return Component.m_237115_(base + ".free");
        if (o == 2 && p.liberation() && p.faction() == 2)
            return Component.m_237115_(base + ".2.free");
        return keyed(base, p);
    }

    private static Component hint(ConquestS2CPacket p) {
        int o = Math.max(0, Math.min(OBJECTIVE.length - 1, p.objective()));
        // Every hint gets the champion name as its argument, whether or not the translation uses
        // it.
        return keyed("hud.cysator.conquest.hint." + OBJECTIVE[o], p, championName(p));
    }

    private static float clamp(float x) { return Math.max(0f, Math.min(1f, x)); }
    /**
     * ease is smoothstep: 0.25 gives 0.156 and 0.5 gives 0.5. easeOut is a cubic ease-out: 0.5
     * gives 0.875. Both clamp first, so negative ages hold at 0 and late ages hold at 1, which
     * every delayed fade here relies on.
     */
    private static float ease(float x) { x = clamp(x); return x * x * (3f - 2f * x); }
    private static float easeOut(float x) { x = 1f - clamp(x); return 1f - x * x * x; }

    /** Upper-cased, letter-spaced text in the display font. */
    private static Component spaced(Component text) {
        // Example: 'Act' becomes 'A C T'. The text is flattened to a string, so any styling inside
        // it is lost.
        String s = text.getString().toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) out.append(' ');
            out.append(s.charAt(i));
        }
        return UltraUi.dmz(out.toString());
    }

    /** Alpha under 5 draws nothing. */
    private static boolean faint(int colour) { return (colour >>> 24) < 5; }

    /**
     * Draws text centred on cx with its top at y, scaled about that point. The pose push and pop
     * keep the scale from leaking into later draws.
     */
    private static void scaled(GuiGraphics g, Font font, Component text, float cx, float y, float scale, int colour, boolean shadow) {
        if (faint(colour)) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, colour, shadow);
        g.m_280168_().m_85849_();
    }

    /**
     * Same as scaled, but anchored at the left edge.
     */
    private static void scaledLeft(GuiGraphics g, Font font, Component text, float x, float y, float scale, int colour, boolean shadow) {
        if (faint(colour)) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, text, 0, 0, colour, shadow);
        g.m_280168_().m_85849_();
    }

    /** The scale a line needs to fit {@code room} px, never below 0.4. */
    static float fitScale(Font font, Component text, float scale, float room) {
        // Example: text 200 px wide at scale 1 with 100 px of room gives 0.5. With 50 px of room
        // it would give 0.25, which is held at 0.4, so the line may overflow. Zero-width text
        // keeps its scale.
        float wide = font.m_92852_(text) * scale;
        return wide <= room || wide <= 0 ? scale : Math.max(0.4f, scale * room / wide);
    }

    /** {@link #scaledLeft} shrunk to the room; returns the drawn width. */
    static float fittedLeft(GuiGraphics g, Font font, Component text, float x, float y, float scale, float room, int colour, boolean shadow) {
        // Example: a line at scale 1 shrunk to 0.5 moves down 2 px.
        float s = fitScale(font, text, scale, room);
        // Shifted down so a shrunk line stays vertically centred on the unshrunk one.
        scaledLeft(g, font, text, x, y + (scale - s) * 4f, s, colour, shadow);
        // Returns the width at the scale actually used; championBar uses it to place the title
        // after the name.
        return font.m_92852_(text) * s;
    }

    /** {@link #scaled} shrunk to the room. */
    private static void fitted(GuiGraphics g, Font font, Component text, float cx, float y, float scale, float room, int colour, boolean shadow) {
        float s = fitScale(font, text, scale, room);
        scaled(g, font, text, cx, y + (scale - s) * 4f, s, colour, shadow);
    }

    private static void measure(Minecraft mc, int width, int height) {
        // Takes HudLayout's DMZ bar edges and toast count once per frame, before the batched
        // drawing that reads them.
        dmzRight = HudLayout.barsRight();
        dmzBottom = HudLayout.barsBottom();
        toasts = HudLayout.toastsUp();
    }

    private static void place(GuiGraphics g, int rows) {
        // Asks HudLayout for a top slot tall enough for rows px, at most TRACK_W wide and never
        // wider than the screen less 8. The result holds x, y and width.
        int screen = g.m_280182_();
        int[] at = HudLayout.topSlot(screen, Math.min(TRACK_W, screen - 8), TRACK_MIN, rows);
        slotX = at[0];
        slotY = at[1];
        slotW = at[2];
    }

    private static int trackHeight() { return shortForm ? TRACK_SHORT : TRACK_H; }

    private static int barHeight() { return shortForm ? BAR_SHORT : BAR_H; }

    /**
     * The lowest occupied row for a centred band this wide: the plate floor, the DMZ bars when the band reaches
     * them on the left, and the toast column when it reaches it on the right.
     */
    private static float floorFor(GuiGraphics g, float width) {
        // Example: 3 toasts put the right-hand floor at 98. A band only counts as reaching the
        // bars or the toasts when it comes within 3 px of them.
        float floor = plateFloor;
        float left = (g.m_280182_() - width) / 2f;
        if (dmzRight > 0 && left < dmzRight + 3) floor = Math.max(floor, dmzBottom + 2);
        if (toasts > 0 && left + width > g.m_280182_() - LANE_W - 3) floor = Math.max(floor, toasts * 32 + 2);
        return floor;
    }

    /** A world mark's drawn position, pushed clear of the tracker, the DMZ bars, the toasts and the right edge. */
    static float[] clear(GuiGraphics g, float px, float py) {
        int screen = g.m_280182_();
        // Each rule keeps a 13 px margin. A mark over the tracker's columns drops to 13 px below
        // the plate floor, and a mark beside the bars or toasts drops below them.
        if (py < plateFloor + 13 && px > slotX - 13 && px < slotX + slotW + 13)
            py = plateFloor + 13;
        if (dmzRight > 0 && px < dmzRight + 13 && py < dmzBottom + 13)
            py = dmzBottom + 13;
        if (toasts > 0 && px > screen - LANE_W - 13 && py < toasts * 32 + 13)
            py = toasts * 32 + 13;
        // Then the x is pulled left of the limit HudLayout reports as free on the mark's rows,
        // from 12 px above to 20 px below it.
        int limit = HudLayout.rightLimit(Math.round(py - 12), Math.round(py + 20), screen);
        if (px > limit - 13) px = limit - 13;
        return new float[] { px, py };
    }

    /** Warning stripes marching over a dark base. */
    private static void stripes(GuiGraphics g, float x, float y, float w, float h, int colour, int peakAlpha, float phase) {
        // Bands this narrow are skipped, which is how banner's rails vanish while they have no
        // length.
        if (w <= 2) return;
        int on = UltraUi.argb(peakAlpha, colour);
        int off = UltraUi.argb(Math.round(peakAlpha * 0.85f), 0x08080C);
        UltraUi.vertical(g, x, y, w, h, off, off);
        float pitch = h * 2.2f;
        // Wraps phase into 0..pitch even when it is negative, so rails moving either way tile the
        // same. Example with h 8: the pitch is 17.6, and a phase of −5 gives 12.6.
        float start = (phase % pitch + pitch) % pitch;
        // Each stripe covers half a pitch, clipped to the band, and slivers under half a pixel are
        // dropped.
        for (float sx = x - pitch + start; sx < x + w; sx += pitch) {
            float a = Math.max(x, sx);
            float b = Math.min(x + w, sx + pitch * 0.5f);
            if (b - a > 0.5f) UltraUi.vertical(g, a, y + 1, b - a, h - 2, on, UltraUi.argb(Math.round(peakAlpha * 0.7f), colour));
        }
        UltraUi.vertical(g, x, y, w, 1, on, on);
        UltraUi.vertical(g, x, y + h - 1, w, 1, on, on);
    }

    /** A coloured vignette fading in from all four screen edges. */
    private static void edges(GuiGraphics g, int colour, float strength) {
        if (strength <= 0.01f) return;
        int w = g.m_280182_();
        int h = g.m_280206_();
        // Strength 1 gives alpha 120, and each band reaches 16% of the screen height inward;
        // larger strengths are clamped.
        int a = Math.round(120 * clamp(strength));
        float depth = h * 0.16f;
        UltraUi.vertical(g, 0, 0, w, depth, UltraUi.argb(a, colour), UltraUi.argb(0, colour));
        UltraUi.vertical(g, 0, h - depth, w, depth, UltraUi.argb(0, colour), UltraUi.argb(a, colour));
        UltraUi.horizontal(g, 0, 0, depth, h, UltraUi.argb(a, colour), UltraUi.argb(0, colour));
        UltraUi.horizontal(g, w - depth, 0, depth, h, UltraUi.argb(0, colour), UltraUi.argb(a, colour));
    }

    private static void diamond(GuiGraphics g, float cx, float cy, float r, int colour, int alpha, boolean fill) {
        int c = UltraUi.argb(alpha, colour);
        UltraUi.line(g, cx, cy - r, cx + r, cy, 1.2f, c, c);
        UltraUi.line(g, cx + r, cy, cx, cy + r, 1.2f, c, c);
        UltraUi.line(g, cx, cy + r, cx - r, cy, 1.2f, c, c);
        UltraUi.line(g, cx - r, cy, cx, cy - r, 1.2f, c, c);
        // The filled centre is a disc of half the radius.
        if (fill) UltraUi.ring(g, cx, cy, 0, r * 0.5f, c, c);
    }

    /**
     * The shared centred plate: optional stripe rails either side, the pane opening from the centre by {@code open}.
     * Returns {@code {left, top}} of the full-width plate, or null while it is too narrow; on non-null the scissor is
     * left enabled and the caller must {@link #unclip} it.
     */
    private static float[] banner(GuiGraphics g, float cy, float r, float h, int accent, int second,
                                  float open, long age, boolean rails) {
        // The pane opens from the centre: open 0.5 on a 300 px plate gives a 150 px pane. The
        // returned left is the full-width edge, so content stays put while the clip widens.
        float cx = g.m_280182_() / 2f;
        float half = r / 2f * open;
        float x = cx - half;
        float y = cy - h / 2f;
        if (rails) {
            float s = plateShrink;
            // Rails grow over 420 ms toward the screen edges, measured in unscaled units because
            // shrink is already applied. Their alpha is 0 while the plate is closed.
            float rail = easeOut(age / 420f) * (cx / s - half) * Math.min(1f, open + 0.4f);
            int a = Math.round(220 * Math.min(1f, open * 3f + 0.25f) * (open <= 0f ? 0f : 1f));
            // The left rail stops short of the DMZ bars when they share its row.
            float seam = dmzRight > 0 && cy - 4 < dmzBottom + 2 ? dmzRight + 3 : 0;
            // Keeps the left rail at least 3 px right of the DMZ bars when they share its row,
            // converting that screen x into the scaled frame.
            float left = Math.max(cx + (seam - cx) / s, cx - half - rail);
            stripes(g, left, cy - 4, cx - half - 4 - left, 8,
                    accent, a, age * 0.03f);
            // The right rail likewise stops at the right limit HudLayout reports for its rows,
            // converted the same way.
            float arise = cx + (HudLayout.rightLimit(Math.round(cy - 4), Math.round(cy + 4), g.m_280182_()) - cx) / s;
            float from = cx + half + 4;
            stripes(g, from, cy - 4, Math.min(rail - 4, arise - from),
                    8, accent, a, -age * 0.03f);
        }
        // Under 14 px the pane is skipped and null is returned with no scissor set, so callers
        // must not unclip.
        if (half * 2 < 14) return null;
        // Reports the plate's reach and band to HudLayout, with the band converted to screen rows
        // through plateShrink.
        HudLayout.centreReach(Math.round(cx + half) + 3, Math.round(y + h) + 2);
        int band = Math.round(cy - h / 2f * plateShrink) - 2;
        int bandEnd = Math.round(cy + h / 2f * plateShrink) + 2;
        HudLayout.bannerBand(band, bandEnd);
        HudLayout.used(bandEnd);
        UltraUi.colours(accent, second);
        UltraUi.pane(g, Math.round(x), Math.round(y), Math.round(half * 2), Math.round(h));
        UltraUi.glow(g, cx, cy, Math.min(half, 120), UltraUi.argb(Math.round(34 * open),
                UltraUi.mix(accent, 0xFFFFFF, 0.3f)));
        // The clip is inset from the pane, so text is cut at its border while the pane opens.
        UltraUi.scissor(g, Math.round(x) + 2, Math.round(y) + 1, Math.round(x + half * 2) - 2, Math.round(y + h) - 1);
        return new float[] { cx - r / 2f, y };
    }

    /** Ends the clip {@link #banner} left enabled. */
    private static void unclip(GuiGraphics g) {
        g.m_280618_();
    }

    /** Whether NoeaBosses' current planet mission asks for this readout to be hidden. */
    private static boolean hiddenByNoea() {
        try {
            PlanetMissionPacket current = PlanetMissionClient.current();
            return current != null && current.hidden();
        } catch (Throwable absent) {
            return false;
        }
    }

    // The tracker: world name, act pips, objective line and progress meter.

    private static void tracker(GuiGraphics g, Font font, ConquestS2CPacket p, float open) {
        // Draws the tracker in the slot. An open value below 1 slides it up by as much as 16 px
        // and clips it to the slot, but its extent is reported to HudLayout from the slot itself.
        int accent = ConquestEmblems.accent(p.faction());
        int second = ConquestEmblems.second(p.faction());
        boolean compact = shortForm;
        int w = slotW;
        int h = trackHeight();
        int x = slotX;
        int y = slotY - Math.round((1f - open) * 16);
        HudLayout.used(slotY + h);
        HudLayout.centreReach(x + w, slotY + h);
        boolean clip = open < 0.999f;
        if (clip) UltraUi.scissor(g, x - 4, slotY - 3, x + w + 4, slotY + h + 8);
        UltraUi.colours(accent, second);
        UltraUi.plate(g, x, y, w, h);

        float hubX = compact ? x + 14 : x + 17;
        float hubY = compact ? y + 12.5f : y + 13;
        UltraUi.glow(g, hubX, hubY, compact ? 12 : 15, UltraUi.argb(60, accent));
        ConquestEmblems.faction(g, p.faction(), hubX, hubY, compact ? 6.2f : 7.5f, second, 255);

        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.m_137550_() / 260.0);
        int n = Math.max(1, p.steps());
        // Pips sit 12 px apart, right-aligned. Example: 4 acts in a 244 px slot put them from
        // x+196 to x+232; the world name and the compact objective use the room left of them.
        float pipX = x + w - 12 - (n - 1) * 12f;
        int textX = compact ? x + 27 : x + 30;

        if (!compact)
            fittedLeft(g, font, UltraUi.dmz(world(p)), textX, y + 4, 1f, pipX - 10 - textX, 0xFFFFFFFF, false);
        for (int i = 0; i < n; i++) {
            float cx = pipX + i * 12f;
            float cy = y + (compact ? 7 : 8);
            // Acts before step are done and filled, the act at step pulses with a white core, and
            // later acts stay grey.
            boolean done = i < p.step();
            boolean now = i == p.step();
            if (now) UltraUi.glow(g, cx, cy, 7 + 2 * pulse, UltraUi.argb(110, accent));
            diamond(g, cx, cy, done || now ? 3.6f : 2.8f, done || now ? accent : 0x4A4A58, 255, done);
            if (now) UltraUi.ring(g, cx, cy, 0, 1.7f, 0xFFFFFFFF, UltraUi.argb(255, accent));
        }

        // Bit 2 swaps the objective for a pulsing away line.
        boolean away = (p.flags() & 2) != 0;
        Component line = away ? Component.m_237115_("hud.cysator.conquest.away") : objective(p);
        int lineColour = away
                ? UltraUi.argb(Math.round(160 + 95 * pulse), 0xFFC266)
                : UltraUi.argb(255, UltraUi.mix(second, 0xFFFFFF, 0.2f));
        if (compact)
            fittedLeft(g, font, UltraUi.dmz(line), textX, y + 3, 0.85f, pipX - 9 - textX, lineColour, false);
        else
            fittedLeft(g, font, UltraUi.dmz(line), textX, y + 15, 0.85f, w - 38, lineColour, false);

        int mx = textX;
        int mw = w - (textX - x) - 50;
        int my = y + (compact ? 15 : 26);
        float frac;
        Component value;
        switch (p.objective()) {
            case 0 -> {
                // Example: 75 seconds prints 1:15.
                frac = p.goal() <= 0 ? 0f : clamp((float) p.progress() / p.goal());
                value = Component.m_237113_(String.format(Locale.ROOT, "%d:%02d", p.seconds() / 60, p.seconds() % 60));
            }
            case 1 -> {
                frac = p.goal() <= 0 ? 0f : clamp((float) p.progress() / p.goal());
                // Before the first wave the value reads incoming; after it, progress is shown as
                // the count left.
                value = p.wave() <= 0 ? Component.m_237115_("hud.cysator.conquest.incoming")
                        : Component.m_237110_("hud.cysator.conquest.left", p.progress());
            }
            case 2, 3 -> {
                frac = p.goal() <= 0 ? 0f : clamp((float) p.progress() / p.goal());
                value = Component.m_237113_(p.progress() + " / " + p.goal());
            }
            case 5 -> {
                frac = p.goal() <= 0 ? 0f : clamp((float) p.progress() / p.goal());
                value = Component.m_237113_(Math.round(frac * 100f) + "%");
            }
            default -> {
                // Objective 4, and any value without its own case, shows the champion's health out
                // of 1000.
                frac = clamp(p.championHealth() / 1000f);
                value = Component.m_237113_(Math.round(frac * 100f) + "%");
            }
        }
        // Eases 18% of the way each frame, so after a reset to 0 the bar glides back up.
        shownFraction += (frac - shownFraction) * 0.18f;
        // Counted objectives draw one cell per target, lit once it is done; the rest use a smooth bar.
        if (p.objective() != 2 && p.objective() != 3) {
            UltraUi.bar(g, mx, my, mw, 5, shownFraction, UltraUi.argb(255, accent));
        } else {
            // Example: goal 5 on a 150 px meter gives cells of 27.6 px with 3 px gaps. A goal of 0
            // still draws one cell.
            int cells = Math.max(1, p.goal());
            float pitch = 3f;
            float cell = (mw - pitch * (cells - 1)) / cells;
            for (int i = 0; i < cells; i++) {
                float cxl = mx + i * (cell + pitch);
                boolean standing = i < p.progress();
                UltraUi.vertical(g, cxl, my, cell, 5, 0xFF05070C, 0xFF05070C);
                UltraUi.horizontal(g, cxl + 1, my + 1, cell - 2, 3, UltraUi.argb(255, standing ? accent : 0x1B1F2A),
                        UltraUi.argb(255, standing ? second : 0x12151D));
            }
        }
        fitted(g, font, UltraUi.dmz(value), x + w - 25, my - 1, 0.8f, 44, 0xFFDADDE6, false);
        // The scissor is only set while sliding, and it is always released here.
        if (clip) unclip(g);
    }

    // The champion strip: glyph, name and title, a health bar with a lagging trail, threshold markers and the shield.

    private static void championBar(GuiGraphics g, Font font, ConquestS2CPacket p, long now) {
        // Health comes from the live entity when it is loaded, otherwise from the packet; both
        // feed the same eased value.
        Minecraft mc = Minecraft.m_91087_();
        float sync = clamp(p.championHealth() / 1000f);
        if (p.champion() != 0 && mc.f_91073_ != null && mc.f_91073_.m_6815_(p.champion()) instanceof LivingEntity living)
            sync = clamp(living.m_21223_() / Math.max(1f, living.m_21233_()));
        // Closes 30% of the gap per frame. Example: a drop from 1 to 0.6 leaves the trail at 1,
        // which then closes 4% of its gap each frame.
        shownHealth += (sync - shownHealth) * 0.30f;
        // The trail snaps up on a rise and slides down slowly after a loss.
        trailHealth = trailHealth < shownHealth ? shownHealth : trailHealth + (shownHealth - trailHealth) * 0.04f;

        // Bit 1 is read as the shield, and bit 8 tints the top edge only when unshielded. Shielded
        // colours come from the faction, and unshielded ones are fixed reds.
        boolean shield = (p.flags() & 1) != 0;
        boolean surge = (p.flags() & 8) != 0 && !shield;
        int accent = shield ? ConquestEmblems.accent(p.faction()) : 0xFF5340;
        int second = shield ? ConquestEmblems.second(p.faction()) : 0xFFC9A8;
        boolean compact = shortForm;
        int w = slotW;
        int h = barHeight();
        int x = slotX;
        int y = barTop;
        HudLayout.used(y + h);
        HudLayout.centreReach(x + w, y + h);

        UltraUi.colours(accent, second);
        UltraUi.plate(g, x, y, w, h);
        if (surge) {
            float s = 0.5f + 0.5f * (float) Math.sin(now / 150.0);
            UltraUi.vertical(g, x + 2, y + 1, w - 4, 8, UltraUi.argb(Math.round(50 + 50 * s), 0xFF5A3D),
                    UltraUi.argb(0, 0xFF5A3D));
        }

        ConquestEmblems.act(g, 2, x + (compact ? 13 : 15), y + (compact ? 6.5f : 9f), compact ? 4.2f : 5.5f, second, 255);
        Component name = UltraUi.dmz(championName(p));
        float nameSize = compact ? 0.85f : 1f;
        int nameX = compact ? x + 23 : x + 27;
        // The name may take at most 62% of the inner width, capped at 130 px. The title gets what
        // remains after a 5 px gap, and is dropped when that is 24 px or less.
        float nameW = fittedLeft(g, font, name, nameX, y + (compact ? 2 : 4), nameSize, Math.min(130, (w - 60) * 0.62f), 0xFFFFFFFF, false);
        float titleRoom = x + w - 24 - (nameX + 5 + nameW);
        if (titleRoom > 24) {
            float size = compact ? 0.72f : 0.8f;
            // Dividing by size turns the room into scale-1 font pixels for championTitle's fit
            // test.
            Component title = UltraUi.dmz(championTitle(p, font, titleRoom / size));
            fittedLeft(g, font, title, nameX + 5 + nameW, y + (compact ? 3 : 5), size, titleRoom,
                    UltraUi.argb(255, UltraUi.mix(second, 0x95A1B8, 0.5f)), false);
        }

        int bx = x + 8;
        int bw = w - 16;
        int by = y + (compact ? 11 : 16);
        UltraUi.vertical(g, bx, by, bw, 7, 0xFF05070C, 0xFF05070C);
        UltraUi.vertical(g, bx + 1, by + 1, bw - 2, 5, 0xFF151821, 0xFF0C0E14);
        float span = bw - 2f;
        if (trailHealth > shownHealth + 0.002f)
            UltraUi.vertical(g, bx + 1 + span * shownHealth, by + 1, span * (trailHealth - shownHealth), 5,
                    0xE0FFFFFF, 0xA0FFE2D6);
        if (shownHealth > 0f) {
            int fill = UltraUi.argb(255, UltraUi.mix(accent, 0x000000, 0.45f));
            UltraUi.horizontal(g, bx + 1, by + 1, span * shownHealth, 5, fill, UltraUi.argb(255, accent));
            UltraUi.vertical(g, bx + 1, by + 1, span * shownHealth, 2, 0x60FFFFFF, 0x00FFFFFF);
        }
        // Markers at half and quarter health, dimmed once the matching flag says that threshold was passed.
        for (int i = 0; i < 2; i++) {
            float at = i == 0 ? 0.5f : 0.25f;
            boolean gone = (p.flags() & (i == 0 ? 4 : 8)) != 0;
            float mx = bx + 1 + span * at;
            if (compact) {
                UltraUi.vertical(g, mx - 0.5f, by, 1, 7, gone ? 0xFF6A6F7C : 0xFFFFFFFF, gone ? 0xFF6A6F7C : 0xFFFFE9C9);
            } else {
                UltraUi.vertical(g, mx - 0.5f, by - 1, 1, 9, gone ? 0xFF6A6F7C : 0xFFFFFFFF, gone ? 0xFF6A6F7C : 0xFFFFE9C9);
                diamond(g, mx, by - 2.5f, 1.8f, gone ? 0x6A6F7C : 0xFFE9C9, 255, !gone);
            }
        }
        if (shield) {
            // Moving diagonal hatches over the bar while the champion is shielded.
            float sweep = (now % 4000) / 4000f * 24f;
            // Clipped to the bar's inner strip, and released before the label is drawn.
            UltraUi.scissor(g, bx + 1, by + 1, bx + bw - 1, by + 6);
            for (float hx = bx - 24 + sweep; hx < bx + bw; hx += 12f)
                UltraUi.line(g, hx, by + 7, hx + 7, by, 2.2f, UltraUi.argb(120, second), UltraUi.argb(40, second));
            unclip(g);
            ConquestEmblems.lock(g, x + w - 14, y + (compact ? 6 : 8.5f), compact ? 3.6f : 4.5f, second, 255);
            Component label = UltraUi.dmz(Component.m_237115_("hud.cysator.conquest.shielded"));
            fitted(g, font, label, x + w / 2f, by + 0.5f, 0.72f, bw - 8, 0xFFFFFFFF, true);
        } else if (shieldFlashAt != 0 && now - shieldFlashAt < 900) {
            // Fades linearly over 900 ms once the shield flag clears; a shieldFlashAt of 0 means
            // no flash.
            float f = 1f - (now - shieldFlashAt) / 900f;
            UltraUi.vertical(g, bx, by, bw, 7, UltraUi.argb(Math.round(200 * f), 0xFFFFFF),
                    UltraUi.argb(Math.round(120 * f), 0xFFFFFF));
        }
    }

    // The champion card: a sliding band, a rule drawing outward, the name typing in with a glint.

    private static void card(GuiGraphics g, Font font, ConquestS2CPacket p, long age) {
        // in rises over 420 ms and out rises over the last 600 ms of CARD_MS. The card only draws
        // while both allow it.
        float in = easeOut(age / 420f);
        float out = ease((age - (CARD_MS - 600)) / 600f);
        float alpha = Math.min(in, 1f - out);
        if (alpha <= 0.02f) return;
        int accent = ConquestEmblems.accent(p.faction());
        int second = ConquestEmblems.second(p.faction());
        int a = Math.round(255 * alpha);
        float sw = g.m_280182_();
        // Sits at 60% of the height, but at least 110 px above the bottom.
        float y = Math.min(g.m_280206_() * 0.60f, g.m_280206_() - 110);
        // Slides in from 70 px to the left and back out the same way.
        float slide = (1f - in + out) * -70f;
        float start = Math.max(4, sw * 0.08f - 30);
        float limit = HudLayout.rightLimit(Math.round(y - 4), Math.round(y + 37), g.m_280182_());
        // Width is 62% of the screen, up to 360 px and short of the right limit, but never under
        // 120 px.
        float width = Math.max(LANE_W * 0.75f, Math.min(Math.min(sw * 0.62f, 360f), limit - 6 - start));
        float bx = start + 30 + slide;

        UltraUi.horizontal(g, bx - 30, y - 4, width * 0.55f, 40, UltraUi.argb(Math.round(a * 0.86f), 0x07070B),
                UltraUi.argb(Math.round(a * 0.80f), 0x100D16));
        UltraUi.horizontal(g, bx - 30 + width * 0.55f, y - 4, width * 0.45f, 40, UltraUi.argb(Math.round(a * 0.80f), 0x100D16),
                UltraUi.argb(0, 0x100D16));
        UltraUi.horizontal(g, bx - 30, y + 35, width * ease(age / 700f), 1.5f,
                UltraUi.argb(a, accent), UltraUi.argb(0, second));
        UltraUi.vertical(g, bx - 30, y - 4, 3, 40, UltraUi.argb(a, second), UltraUi.argb(a, accent));

        UltraUi.glow(g, bx - 6, y + 15, 26, UltraUi.argb(Math.round(a * 0.30f), accent));
        ConquestEmblems.act(g, 2, bx - 6, y + 15, 9, second, a);

        // The name fades in from 160 ms and the second line from 420 ms.
        float type = ease((age - 160f) / 360f);
        float nameBudget = width - 62;
        Component full = UltraUi.dmz(Component.m_237113_(championName(p).getString().toUpperCase(Locale.ROOT)));
        float nameSize = fitScale(font, full, 2.2f, nameBudget);
        scaledLeft(g, font, full, bx + 14, y + (2.2f - nameSize) * 4f, nameSize,
                UltraUi.argb(Math.round(a * type), 0xFFFFFF), true);

        boolean shielded = (p.flags() & 1) != 0;
        // First try the full title; if that line does not fit, use the short universe form.
        Component line2 = null;
        for (int attempt = 0; attempt < 2 && line2 == null; attempt++) {
            Component under = Component.m_237110_("hud.cysator.conquest.card.under",
                    championTitle(p, font, attempt == 0 ? 10_000f : 0f), p.tier());
            if (shielded) under = under.m_6881_().m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237115_("hud.cysator.conquest.card.shielded"));
            // Attempt 0 asks for the long title. The second pass keeps the short form even if it
            // still overflows, and leaves fittedLeft to shrink it.
            if (attempt == 1 || font.m_92852_(UltraUi.dmz(under)) <= nameBudget)
                line2 = UltraUi.dmz(under);
        }
        fittedLeft(g, font, line2, Math.round(bx + 15), Math.round(y + 24), 1f, nameBudget,
                UltraUi.argb(Math.round(a * ease((age - 420f) / 360f)), second), false);

        // The glint crosses the name between 300 and 920 ms.
        float sweepAt = (age - 300f) / 620f;
        if (sweepAt > 0f && sweepAt < 1f) {
            // The glint travels the name's drawn width.
            float nw = font.m_92852_(full) * nameSize;
            float s = bx + 14 + nw * sweepAt;
            UltraUi.horizontal(g, s - 16, y - 2, 16, 24, UltraUi.argb(0, 0xFFFFFF),
                    UltraUi.argb(Math.round(110 * alpha), 0xFFFFFF));
            UltraUi.horizontal(g, s, y - 2, 6, 24, UltraUi.argb(Math.round(110 * alpha), 0xFFFFFF),
                    UltraUi.argb(0, 0xFFFFFF));
        }
    }

    /**
     * The vertical centre of a plate: at {@code frac} of the screen height, but below the floor; when the room above
     * the crosshair is too small the plate shrinks (down to 0.85) and the scale is left in {@link #plateShrink}.
     */
    private static float plateCentre(GuiGraphics g, float frac, float r, float h) {
        // Example on a 480 px screen: a floor of 100 leaves 130 px of room for a 56 px plate, so
        // cy is max(124.8, 128) = 128. A floor of 190 leaves 40 px, giving scale 0.85 and cy
        // 213.8.
        float floor = floorFor(g, r) + 3;
        float room = g.m_280206_() / 2f - 10 - floor;
        plateShrink = room < h ? Math.max(0.85f, room / h) : 1f;
        return plateShrink < 1f ? floor + h * plateShrink / 2f : Math.max(g.m_280206_() * frac, floor + h / 2f);
    }

    /** Scales everything drawn after it by {@link #plateShrink} around the screen's horizontal centre at {@code cy}. */
    private static void shrink(GuiGraphics g, float cy) {
        // Applied to the pose already pushed by draw, so the scaling lasts until draw pops it.
        float cx = g.m_280182_() / 2f;
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(plateShrink, plateShrink, 1f);
        g.m_280168_().m_252880_(-cx, -cy, 0);
    }

    private static void beginPlate(GuiGraphics g, Font font, ConquestS2CPacket p, long age) {
        int accent = ConquestEmblems.accent(p.faction());
        int second = ConquestEmblems.second(p.faction());
        // Fades out over the last 520 ms and opens after 240 ms. The pulse repeats a sine hump
        // every 840 ms, each peaking 210 ms in, damped linearly to 0 at BEGIN_MS.
        float out = ease((age - 4_080f) / 520f);
        float open = Math.min(easeOut((age - 240) / 420f), 1f - out);
        float pulse = (float) Math.max(0, Math.sin(age / 420.0 * Math.PI)) * (1f - age / (float) BEGIN_MS);
        edges(g, accent, pulse * (1f - out));

        Component name = UltraUi.dmz(world(p));
        // Faction 5 in universe 6 uses its own faction key.
        Component under = UltraUi.dmz(Component.m_237110_(
                p.liberation() ? "hud.cysator.conquest.begin.liberation" : "hud.cysator.conquest.begin.conquest",
                Component.m_237115_("hud.cysator.conquest.faction." + p.faction()
                        + (p.faction() == 5 && p.universe() == 6 ? ".u6" : "")),
                p.tier()));
        Component greek = matchLine(p);
        Component greekLine = greek == null ? null : spaced(greek);
        // The plate grows by a row when it carries the match line.
        float htub = greekLine == null ? 56 : 69;
        // At least 250 px, widened to fit the name at double size, the subtitle, or three quarters
        // of the spaced match line, plus 104 px; capped 24 px inside the screen.
        float width = Math.min(g.m_280182_() - 24,
                Math.max(250, Math.max(font.m_92852_(name) * 2f,
                        Math.max(font.m_92852_(under), greekLine == null ? 0 : font.m_92852_(greekLine) * 0.75f)) + 104));
        float nameScale = 2f;
        float nameRoom = width - 96;
        nameScale = fitScale(font, name, nameScale, nameRoom);
        // plateCentre may set plateShrink, and shrink then scales everything drawn after it,
        // including the act row.
        float cy = plateCentre(g, 0.26f, width, htub);
        shrink(g, cy);

        float[] at = banner(g, cy, width, htub, accent, second, open, age, true);
        // Returning here leaves no scissor to release.
        if (at == null) return;
        float a = clamp(open * 1.6f);
        float cx = g.m_280182_() / 2f;

        float clear = at[0] + 28;
        UltraUi.glow(g, clear, cy, 30, UltraUi.argb(Math.round(70 * a), accent));
        UltraUi.ring(g, clear, cy, 17, 18.2f, UltraUi.argb(Math.round(200 * a), second),
                UltraUi.argb(Math.round(120 * a), accent));
        ConquestEmblems.faction(g, p.faction(), clear, cy, 11.0f, second, Math.round(255 * a));
        float textX = cx + 20;
        scaled(g, font, spaced(Component.m_237115_("hud.cysator.conquest.tag.begin")), textX,
                at[1] + 6, 0.75f, UltraUi.argb(Math.round(255 * a), accent), false);
        scaled(g, font, name, textX, at[1] + 16 + (2f - nameScale) * 4f, nameScale,
                UltraUi.argb(Math.round(255 * a), 0xFFFFFF), true);
        fitted(g, font, under, textX, at[1] + 38, 1f, nameRoom,
                UltraUi.argb(Math.round(255 * a * ease((age - 420f) / 320f)), 0xC9CEDA), false);
        if (greekLine != null) {
            // The match line under a rule that opens outward from the centre.
            float lineScale = 0.75f;
            // The rule opens from 640 ms and the match text fades in from 760 ms.
            float shown = a * ease((age - 760f) / 360f);
            // Each half of the rule spans half the match line's drawn width, at least 60 px and no
            // more than half the name room.
            float unit = Math.min(nameRoom, Math.max(font.m_92852_(greekLine) * lineScale, 120)) / 2f;
            float lineR = unit * ease((age - 640f) / 420f);
            float ruleY = at[1] + 50.5f;
            UltraUi.horizontal(g, textX - lineR, ruleY, lineR, 1, UltraUi.argb(0, second),
                    UltraUi.argb(Math.round(150 * shown), second));
            UltraUi.horizontal(g, textX, ruleY, lineR, 1, UltraUi.argb(Math.round(150 * shown), second),
                    UltraUi.argb(0, second));
            fitted(g, font, greekLine, textX, at[1] + 55.5f, lineScale, nameRoom,
                    UltraUi.argb(Math.round(255 * shown), second), false);
        }
        float sweepAt = (age - 560f) / 560f;
        if (sweepAt > 0f && sweepAt < 1f) {
            float nw = font.m_92852_(name) * nameScale;
            float s = textX - nw / 2f + nw * sweepAt;
            UltraUi.horizontal(g, s - 16, at[1] + 14, 16, 22, UltraUi.argb(0, 0xFFFFFF), UltraUi.argb(110, 0xFFFFFF));
            UltraUi.horizontal(g, s, at[1] + 14, 6, 22, UltraUi.argb(110, 0xFFFFFF), UltraUi.argb(0, 0xFFFFFF));
        }
        // Releases banner's clip before the act row, which draws outside the pane.
        unclip(g);

        // The row of acts under the plate, lighting one after another.
        int n = Math.max(1, p.steps());
        // Up to 54 px per act, less on narrow screens, with the row centred on the screen.
        float step = Math.min(54, (g.m_280182_() - 60f) / n);
        float startX = cx - (n - 1) * step / 2f;
        float headY = at[1] + htub + 16;
        // When the row would cross the crosshair, it moves below it.
        float onScreen = cy + (headY - cy) * plateShrink;
        float crosshair = g.m_280206_() / 2f;
        // Compares in screen rows through plateShrink, then maps the crosshair row plus 19 back
        // into the scaled frame.
        if (onScreen - 9 < crosshair + 9 && onScreen + 18 > crosshair - 9)
            headY = cy + (crosshair + 19 - cy) / plateShrink;
        HudLayout.centreReach(Math.round(startX + (n - 1) * step + 30), Math.round(headY + 18));
        // The row's band is reported to HudLayout in screen rows, like the plate's.
        int rowBottom = Math.round(cy + (headY + 20 - cy) * plateShrink) + 2;
        HudLayout.bannerBand(Math.round(cy + (headY - 12 - cy) * plateShrink), rowBottom);
        HudLayout.used(rowBottom);
        for (int i = 0; i < n; i++) {
            // Acts light 280 ms apart starting at 1.3 s, each fading in over 320 ms, and all of
            // them fade out with the plate.
            float reveal = ease((age - 1_300f - i * 280f) / 320f) * (1f - out);
            if (reveal <= 0.01f) continue;
            float hx = startX + i * step;
            int al = Math.round(255 * reveal);
            if (i > 0)
                UltraUi.horizontal(g, hx - step + 10, headY, step - 20, 1, UltraUi.argb(al / 3, accent),
                        UltraUi.argb(al, accent));
            UltraUi.glow(g, hx, headY, 12, UltraUi.argb(Math.round(90 * reveal), accent));
            diamond(g, hx, headY, 7f, second, al, false);
            // The act kind taken from plan picks both the emblem and the label key.
            int gesture = actAt(p, i);
            ConquestEmblems.act(g, gesture, hx, headY, 3.6f, 0xFFFFFF, al);
            fitted(g, font, UltraUi.dmz(keyed("hud.cysator.conquest.act." + gesture, p)), hx, headY + 10, 0.6f, step - 4,
                    UltraUi.argb(al, 0xC9CEDA), false);
        }
    }

    /** The kind of act {@code act}, packed two bits per act in the plan. */
    private static int actAt(ConquestS2CPacket p, int act) {
        // Example: plan 38 (binary 100110) gives act 0 kind 2, act 1 kind 1 and act 2 kind 2.
        return (p.plan() >> (2 * act)) & 3;
    }

    /**
     * pivot, which is set for plates raised by phase 8, swaps the faction colours for gold and
     * uses the freeing title on a liberation.
     */
    private static void actPlate(GuiGraphics g, Font font, ConquestS2CPacket p, long age, boolean pivot) {
        int accent = pivot ? GOLD : ConquestEmblems.accent(p.faction());
        int second = pivot ? 0xFFF4CF : ConquestEmblems.second(p.faction());
        // Opens after 100 ms and fades out over the last 480 ms of ACT_MS.
        float out = ease((age - (ACT_MS - 480)) / 480f);
        float open = Math.min(easeOut((age - 100) / 360f), 1f - out);
        Component roman = UltraUi.dmz(ROMAN[Math.max(0, Math.min(ROMAN.length - 1, p.step()))]);
        Component title = pivot && p.liberation()
                ? UltraUi.dmz(Component.m_237115_("hud.cysator.conquest.act.3.free"))
                : UltraUi.dmz(keyed("hud.cysator.conquest.act." + p.act(), p));
        Component under = UltraUi.dmz(hint(p));
        // Width is at least 240 px and fits the title at scale 1.6 or the hint, plus 92 px; it is
        // capped 24 px inside the screen.
        float width = Math.max(240, Math.max(font.m_92852_(title) * 1.6f, font.m_92852_(under)) + 92);
        width = Math.min(width, g.m_280182_() - 24);
        float titleScale = fitScale(font, title, 1.6f, width - 86);
        float cy = plateCentre(g, 0.24f, width, 48);
        shrink(g, cy);

        float[] at = banner(g, cy, width, 48, accent, second, open, age, false);
        if (at == null) return;
        float a = clamp(open * 1.6f);
        float cx = g.m_280182_() / 2f;
        float orcX = at[0] + 27;
        int al = Math.round(255 * a);
        UltraUi.glow(g, orcX, cy, 26, UltraUi.argb(Math.round(70 * a), accent));
        diamond(g, orcX, cy, 16f, second, al, false);
        scaled(g, font, roman, orcX, cy - 7, 1.5f, UltraUi.argb(al, 0xFFFFFF), true);
        float textX = cx + 19;
        // The tag reads the current step against the last act, both clamped into the numeral
        // table.
        Component tagLine = spaced(Component.m_237110_("hud.cysator.conquest.tag.act",
                ROMAN[Math.max(0, Math.min(ROMAN.length - 1, p.step()))],
                ROMAN[Math.max(0, Math.min(ROMAN.length - 1, p.steps() - 1))]));
        scaled(g, font, tagLine, textX, at[1] + 5, 0.7f, UltraUi.argb(al, accent), false);
        scaled(g, font, title, textX, at[1] + 14 + (1.6f - titleScale) * 4f, titleScale, UltraUi.argb(al, 0xFFFFFF), true);
        fitted(g, font, under, textX, at[1] + 33, 1f, width - 86,
                UltraUi.argb(Math.round(255 * a * ease((age - 300f) / 320f)), 0xC9CEDA), false);
        // The act emblem sits at the plate's right end at reduced alpha.
        ConquestEmblems.act(g, p.act(), at[0] + width - 20, cy, 7, second, Math.round(170 * a));
        unclip(g);
    }

    // The result plate: world name, counted-up reward, alignment and who now holds the world.

    private static void resultPlate(GuiGraphics g, Font font, ConquestS2CPacket p, long age) {
        // Status 1 selects the freed wording throughout.
        boolean free = p.status() == 1;
        int target = p.colour() & 0xFFFFFF;
        // The accent is gold tinted 35% toward the packet's colour.
        int accent = UltraUi.mix(GOLD, target, 0.35f);
        int second = 0xFFF4CF;
        float outAt = RESULT_MS - 700;
        float out = ease((age - outAt) / 700f);
        float open = Math.min(easeOut((age - 140) / 420f), 1f - out);
        // A sine burst whose first hump peaks at 350 ms, damped to 0 at RESULT_MS, drives the edge
        // vignette.
        float burst = (float) Math.max(0, Math.sin(age / 700.0 * Math.PI)) * (1f - age / (float) RESULT_MS) * 0.8f;
        edges(g, target, burst * (1f - out));

        Component name = UltraUi.dmz(world(p));
        // Counts the reward up from 700 ms over 1.5 s with smoothstep. Example: a reward of 1 000
        // shows 500 at 1 450 ms.
        int shown = Math.round(p.reward() * ease((age - 700f) / 1_500f));
        Component reward = UltraUi.dmz(Component.m_237110_("hud.cysator.conquest.result.reward",
                String.format(Locale.ROOT, "%,d", shown)));
        Component rewardFinal = UltraUi.dmz(Component.m_237110_("hud.cysator.conquest.result.reward",
                String.format(Locale.ROOT, "%,d", p.reward())));
        // A non-negative alignment shows the hero wording and a negative one the conqueror
        // wording, both with its absolute value.
        Component party = UltraUi.dmz(Component.m_237110_(
                p.alignment() >= 0 ? "hud.cysator.conquest.result.hero" : "hud.cysator.conquest.result.conqueror",
                Math.abs(p.alignment())));
        Component who = UltraUi.dmz(Component.m_237110_(
                free ? "hud.cysator.conquest.result.freed_by" : "hud.cysator.conquest.result.held_by",
                p.holder().isBlank() ? Component.m_237115_("hud.cysator.conquest.result.someone") : Component.m_237113_(p.holder())));

        // The reward row is sized at the final reward so the plate does not grow while it counts up.
        float rowW = font.m_92852_(rewardFinal) * 1.3f + 14 + font.m_92852_(party);
        float width = Math.max(270, Math.max(font.m_92852_(name) * 2f, rowW) + 104);
        width = Math.min(width, g.m_280182_() - 24);
        float nameScale = 2f;
        float nameRoom = width - 100;
        nameScale = fitScale(font, name, nameScale, nameRoom);
        float cy = plateCentre(g, 0.27f, width, 70);
        shrink(g, cy);
        float cx = g.m_280182_() / 2f;

        // Nine rays fan upward 0.26 rad apart, thinner toward the sides, reaching up to 150 px as
        // the plate opens.
        for (int i = -4; i <= 4; i++) {
            double ang = -Math.PI / 2 + i * 0.26;
            float reach = 150 * open * (0.8f + 0.2f * (float) Math.sin(age / 300.0 + i));
            UltraUi.line(g, cx, cy, cx + (float) Math.cos(ang) * reach, cy + (float) Math.sin(ang) * reach,
                    9 - Math.abs(i), UltraUi.argb(Math.round(46 * open * (1f - out)), target), UltraUi.argb(0, target));
        }
        float[] at = banner(g, cy, width, 70, accent, second, open, age, true);
        if (at == null) return;
        float a = clamp(open * 1.6f);
        int al = Math.round(255 * a);

        float orcX = at[0] + 30;
        UltraUi.glow(g, orcX, cy, 34, UltraUi.argb(Math.round(80 * a), target));
        UltraUi.ring(g, orcX, cy, 19, 20.4f, UltraUi.argb(al, second), UltraUi.argb(Math.round(140 * a), target));
        ConquestEmblems.act(g, 3, orcX + 1, cy, 11, UltraUi.mix(target, 0xFFFFFF, 0.25f), al);

        float textX = cx + 21;
        scaled(g, font, spaced(Component.m_237115_(free
                ? "hud.cysator.conquest.tag.freed" : "hud.cysator.conquest.tag.claimed")), textX, at[1] + 6, 0.75f,
                UltraUi.argb(al, accent), false);
        scaled(g, font, name, textX, at[1] + 16 + (2f - nameScale) * 4f, nameScale,
                UltraUi.argb(al, 0xFFFFFF), true);

        float rowY = at[1] + 39;
        // The reward row shrinks as a whole when rowW exceeds the name room, so the reward and
        // party text stay aligned.
        float rowScale = Math.min(1f, nameRoom / Math.max(1, rowW));
        float rewardW = font.m_92852_(rewardFinal) * 1.3f * rowScale;
        float rowLeft = textX - rowW * rowScale / 2f;
        scaledLeft(g, font, reward, rowLeft, rowY - 1.5f + (1f - rowScale) * 5f, 1.3f * rowScale,
                UltraUi.argb(al, GOLD), true);
        scaledLeft(g, font, party, Math.round(rowLeft + rewardW + 14 * rowScale), Math.round(rowY + 1 + (1f - rowScale) * 4f),
                rowScale, UltraUi.argb(al, p.alignment() >= 0 ? 0x8CF0A0 : 0xFF8A7A),
                false);
        fitted(g, font, who, textX, rowY + 15, 0.9f, nameRoom,
                UltraUi.argb(Math.round(255 * a * ease((age - 500f) / 400f)), UltraUi.mix(target, 0xFFFFFF, 0.45f)), false);
        unclip(g);
    }

    // The halted plate: the campaign on this world has been stopped.

    private static void haltedPlate(GuiGraphics g, Font font, ConquestS2CPacket p, long age) {
        // Fixed greys, whatever the faction. The plate opens after 120 ms and fades over the last
        // 600 ms.
        int accent = 0x8D93A5;
        int second = 0xD4D8E2;
        float outAt = HALTED_MS - 600;
        float out = ease((age - outAt) / 600f);
        float open = Math.min(easeOut((age - 120) / 360f), 1f - out);

        Component name = UltraUi.dmz(world(p));
        Component under = UltraUi.dmz(Component.m_237115_("hud.cysator.conquest.halted.line"));
        float width = Math.min(g.m_280182_() - 24, Math.max(240,
                Math.max(font.m_92852_(name) * 1.6f, font.m_92852_(under)) + 60));
        float titleScale = fitScale(font, name, 1.6f, width - 40);
        float cy = plateCentre(g, 0.26f, width, 48);
        shrink(g, cy);

        float[] at = banner(g, cy, width, 48, accent, second, open, age, false);
        if (at == null) return;
        float a = clamp(open * 1.6f);
        int al = Math.round(255 * a);
        float cx = g.m_280182_() / 2f;
        scaled(g, font, spaced(Component.m_237115_("hud.cysator.conquest.tag.halted")), cx, at[1] + 5, 0.75f,
                UltraUi.argb(al, 0xFF8A7A), false);
        scaled(g, font, name, cx, at[1] + 14 + (1.6f - titleScale) * 4f, titleScale, UltraUi.argb(al, 0xE6E8EE), true);
        fitted(g, font, under, cx, at[1] + 33, 1f, width - 40,
                UltraUi.argb(Math.round(255 * a * ease((age - 320f) / 320f)), 0xB9BECB), false);
        unclip(g);
    }

    /**
     * The ribbon callout: centred on screen, or drawn inside the tracker slot ({@code quiet}) when the screen is too
     * cramped for both.
     */
    private static void ribbonBand(GuiGraphics g, Font font, long age, boolean quiet) {
        // Pops in over 160 ms and fades over the last 400 ms of RIBBON_MS.
        float pop = Math.min(ease(age / 160f), 1f - ease((age - (RIBBON_MS - 400)) / 400f));
        if (pop <= 0.02f || ribbon == null) return;
        // The text is flattened and upper-cased, so styling in the ribbon is dropped.
        Component text = UltraUi.dmz(Component.m_237113_(ribbon.getString().toUpperCase(Locale.ROOT)));
        float middle = quiet ? slotX + slotW / 2f : g.m_280182_() / 2f;
        float freeRight = quiet ? slotX + slotW : HudLayout.rightLimit(g.m_280182_());
        // When centred, the room is twice the free distance from the centre to the right limit,
        // less 34, so the ribbon stays symmetric. In the slot, the room is the slot width less 44.
        float room = quiet ? slotW - 44
                : Math.min(g.m_280182_() - 80, 2 * (freeRight - middle) - 34);
        // The scale never drops below 0.8 when centred or 0.5 in the slot, so a long ribbon may
        // run past its room.
        float scale = Math.max(quiet ? 0.5f : 0.8f, fitScale(font, text, 1.5f, room));
        float measured = font.m_92852_(text) * scale;
        float half = quiet ? slotW / 2f
                : Math.min(measured / 2f + 30, Math.max(measured / 2f + 16, freeRight - middle));
        // When centred, the ribbon sits at 21.5% of the height, or 6 px under the floor for its
        // width if that is lower.
        float y = quiet ? slotY + 3 : Math.max(g.m_280206_() * 0.215f, floorFor(g, half * 2) + 6);
        float cx = middle;
        // Slides in from the right over 260 ms, by up to 60 px and no more than the free room
        // allows.
        if (!quiet) cx += (1f - easeOut(age / 260f)) * Math.min(60, Math.max(0, freeRight - middle - measured / 2f - 17));
        int a = Math.round(255 * pop);
        // Reports the reach only when the text crosses the right limit.
        if (!quiet && middle + measured / 2f + 16 > freeRight)
            HudLayout.centreReach(Math.round(middle + measured / 2f + 18), Math.round(y + 19));
        UltraUi.horizontal(g, cx - half, y - 3, half, 21, UltraUi.argb(0, 0x0A0A10),
                UltraUi.argb(Math.round(a * 0.86f), 0x0A0A10));
        UltraUi.horizontal(g, cx, y - 3, half, 21, UltraUi.argb(Math.round(a * 0.86f), 0x0A0A10),
                UltraUi.argb(0, 0x0A0A10));
        UltraUi.horizontal(g, cx - half, y - 3, half, 1, UltraUi.argb(0, ribbonColour),
                UltraUi.argb(Math.round(a * 0.6f), ribbonColour));
        UltraUi.horizontal(g, cx, y - 3, half, 1, UltraUi.argb(Math.round(a * 0.6f), ribbonColour),
                UltraUi.argb(0, ribbonColour));
        UltraUi.horizontal(g, cx - half, y + 17, half, 1.5f, UltraUi.argb(0, ribbonColour), UltraUi.argb(a, ribbonColour));
        UltraUi.horizontal(g, cx, y + 17, half, 1.5f, UltraUi.argb(a, ribbonColour), UltraUi.argb(0, ribbonColour));
        // Diamonds mark both ends of the text, 12 px out.
        diamond(g, cx - measured / 2f - 12, y + 7, 3, ribbonColour, a, true);
        diamond(g, cx + measured / 2f + 12, y + 7, 3, ribbonColour, a, true);
        scaled(g, font, text, cx, y + 1 + (1.5f - scale) * 4f, scale,
                UltraUi.argb(a, UltraUi.mix(ribbonColour, 0xFFFFFF, 0.7f)), true);
    }

    private static void plantPrompt(GuiGraphics g, Font font, ConquestS2CPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 flag = ConquestMarkers.flag();
        // Only within 4.5 blocks of the flag; the fill resets when out of range.
        if (flag == null || mc.f_91074_ == null || mc.f_91074_.m_20238_(flag) > 4.5 * 4.5) {
            plantShown = 0f;
            return;
        }
        // A goal of 0 leaves the ring empty.
        float target = p.goal() <= 0 ? 0f : clamp((float) p.progress() / p.goal());
        // Closes 35% of the gap each frame.
        plantShown += (target - plantShown) * 0.35f;
        float cx = g.m_280182_() / 2f;
        float cy = g.m_280206_() / 2f;
        int gate = GOLD;
        UltraUi.ring(g, cx, cy, 12, 14, 0x90000000, 0x90000000);
        if (plantShown > 0.01f) {
            // The arc starts at −π/2 and a fill of 0.5 sweeps π.
            UltraUi.arc(g, cx, cy, 12, 12, 14, 14, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * plantShown,
                    UltraUi.argb(255, 0xFFFFFF), UltraUi.argb(255, gate));
            UltraUi.glow(g, cx, cy, 22, UltraUi.argb(Math.round(70 * plantShown), gate));
        }
        Component prompt = UltraUi.dmz(Component.m_237110_(
                p.liberation() ? "hud.cysator.conquest.plant.prompt.free" : "hud.cysator.conquest.plant.prompt",
                mc.f_91066_.f_92095_.m_90863_()));
        int py = Math.round(cy + 26);
        int limit = HudLayout.rightLimit(py, py + 16, g.m_280182_());
        // The box fits the prompt plus 22 px, at least 80 px where the row allows, and shifts left
        // to stay inside the right limit, but never past x 4.
        int pw = Math.min(font.m_92852_(prompt) + 22, Math.max(80, limit - 8));
        int box = Math.max(4, Math.min(Math.round(cx - pw / 2f), limit - pw));
        UltraUi.colours(GOLD, 0xFFF4CF);
        UltraUi.plate(g, box, py, pw, 16);
        fittedLeft(g, font, prompt, box + 11, py + 4, 1f, pw - 22, 0xFFFFFFFF, false);
    }

    // The driver.

    private static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing draws without a player and a level, or while HudLayout reports the HUD hidden.
        if (mc.f_91074_ == null || mc.f_91073_ == null || HudLayout.hidden()) return;
        long now = Util.m_137550_();
        // Phases 1 and 8 both fall through to ACT_MS.
        long budget = plate == 0 ? BEGIN_MS : plate == 9 ? RESULT_MS : plate == 10 ? HALTED_MS : ACT_MS;
        // The now >= plateAt test holds back a delayed result plate until its start.
        boolean claimed = plate >= 0 && plateOf != null && now >= plateAt && now - plateAt < budget;
        boolean gated = ribbon != null && now - ribbonAt < RIBBON_MS;
        boolean landing = cardAt != 0 && cardOf != null && now - cardAt < CARD_MS;
        boolean campaign = active();
        // With nothing live, the frame returns before measuring or batching.
        if (!campaign && !claimed && !gated && !landing) return;

        Font font = mc.f_91062_;
        measure(mc, g.m_280182_(), g.m_280206_());
        UltraUi.batch(g, () -> {
            // Per-frame layout resets: the floor starts at HudLayout's top, and the tracker lowers
            // it further below.
            plateFloor = HudLayout.top();
            plateShrink = 1f;
            shortForm = false;
            boolean ribbonInSlot = false;

            if (edgeAt != 0 && now - edgeAt < 700) {
                float k = (now - edgeAt) / 700f;
                // Rises linearly over the first 70 ms, then falls off quadratically; at 350 ms the
                // factor is 0.25.
                float a = k < 0.1f ? k / 0.1f : (1f - k) * (1f - k);
                edges(g, edgeColour, edgeStrength * a);
            }

            if (campaign && !hiddenByNoea()) {
                ConquestS2CPacket p = state;
                // The bar shows for objective 4 or while shielded, and only when a champion type
                // is set.
                boolean showBar = !p.championType().isBlank()
                        && (p.objective() == 4 || (p.flags() & 1) != 0);
                place(g, TRACK_H + (showBar ? 30 : 0));
                // When the full-height tracker would reach the crosshair, the short form is used.
                boolean cramped = slotY + TRACK_H + (showBar ? 30 : 0) + 2 + 6 + 19 > g.m_280206_() / 2 - 9;
                shortForm = cramped;
                // In the short form, a plate takes the tracker's place and a ribbon is drawn inside its slot.
                boolean aside = cramped && claimed;
                ribbonInSlot = cramped && gated && !claimed;
                barTop = slotY + trackHeight() + 3;

                if (!aside) {
                    // The floor moves under the tracker and, when shown, the bar, so plates,
                    // ribbons and marks start below them.
                    plateFloor = slotY + trackHeight() + 2 + (showBar ? 1 + barHeight() + 2 : 0);
                    // During the begin plate the tracker stays hidden until the plate's last 1.4
                    // s, then eases in over 600 ms.
                    float appear = claimed && plate == 0 ? ease((now - plateAt - (BEGIN_MS - 1_400)) / 600f) : 1f;
                    if (ribbonInSlot) {
                        ribbonBand(g, font, now - ribbonAt, true);
                        HudLayout.used(slotY + trackHeight());
                        HudLayout.centreReach(slotX + slotW, slotY + trackHeight());
                    } else if (appear > 0.02f) {
                        tracker(g, font, p, appear);
                    }
                    // The bar waits until the tracker has fully eased in.
                    if (showBar && appear > 0.98f) championBar(g, font, p, now);
                }

                // Marks are drawn after this frame's plateFloor and slot are set.
                ConquestMarkers.marks(g, font);

                if (p.objective() == 5) plantPrompt(g, font, p);
            }

            if (claimed) {
                long age = now - plateAt;
                // The push pairs with the pop in finally, so shrink's scaling never leaks, even if
                // a plate throws.
                g.m_280168_().m_85836_();
                try {
                    switch (plate) {
                        case 0 -> beginPlate(g, font, plateOf, age);
                        case 9 -> resultPlate(g, font, plateOf, age);
                        case 10 -> haltedPlate(g, font, plateOf, age);
                        // Phases 1 and 8 both reach actPlate, and phase 8 marks the pivot.
                        default -> actPlate(g, font, plateOf, age, plate == 8);
                    }
                } finally {
                    g.m_280168_().m_85849_();
                }
            } else if (gated && !ribbonInSlot) {
                ribbonBand(g, font, now - ribbonAt, false);
            }

            // The card draws last, over plates and ribbons.
            if (landing) card(g, font, cardOf, now - cardAt);
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Plays the victory sound on the first tick at or after the delayed result plate's start.
        if (fanfareDue && plate == 9 && Util.m_137550_() >= plateAt) {
            fanfareDue = false;
            CinemaSound.ui(UltraSounds.CQ_VICTORY, 1f, 1f);
        }

        // Holding the use key near the flag plants it; the server is told only when that changes.
        boolean want = false;
        // Holding only counts with no screen open, a live mission on objective 5, and the flag
        // within 4.5 blocks while use is held.
        if (mc.f_91074_ != null && mc.f_91080_ == null && active() && state.objective() == 5) {
            Vec3 flag = ConquestMarkers.flag();
            want = flag != null && mc.f_91066_.f_92095_.m_90857_() && mc.f_91074_.m_20238_(flag) <= 4.5 * 4.5;
        }
        // Sends only on a change and only with a connection; without one, the change is retried on
        // a later tick.
        if (want != sentHolding && mc.m_91403_() != null) {
            sentHolding = want;
            UltraNetwork.toServer(new ConquestPlantC2SPacket(want));
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the mission, plate, ribbon, card, flash, match and sent hold state, so a new
        // session starts quiet. sentHolding is reset without telling the server.
        state = null;
        plate = -1;
        ribbon = null;
        cardAt = 0;
        edgeAt = 0;
        sentHolding = false;
        fanfareDue = false;
        match = null;
    }

    /** Registers the overlay on the mod bus. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        private Overlay() {}

        @SubscribeEvent
        public static void registerConquestHud(RegisterGuiOverlaysEvent event) {
            // Draws above every other overlay. The partial tick and size are not passed on,
            // because draw reads the size from the graphics.
            event.registerAboveAll("conquest_hud", (gui, g, partialTick, width, height) -> draw(g));
        }
    }
}
