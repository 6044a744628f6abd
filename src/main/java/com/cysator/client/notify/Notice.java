/*
 * Immutable value for one notification card: headline and line text, accent colour, seal, optional
 * chips, progress bar, weight, lifetime, silence and an optional custom icon. The compact
 * constructor normalises whatever it is given. Every modifier returns a fresh copy with one field
 * changed, so a caller starts from of() and chains modifiers. Weight and lifetime only rise
 * through withChips(), big() and moment(), never fall.
 */
package com.cysator.client.notify;

import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One piece of news worth pausing for - the unit the notification stack is
 * made of.
 *
 * <p>A notice names a <b>key</b>, a <b>seal</b> and two lines of words; the
 * card that draws it decides how it looks. Chips, a progress bar and a weight
 * are optional dressing on the same card.</p>
 *
 * <p>Replacement is keyed. A notice that carries the same key as one already
 * queued or showing takes that card over rather than taking a second one.</p>
 */
@OnlyIn(Dist.CLIENT)
public record Notice(
        /*
         * What this notice is ABOUT. Two notices carrying the same
         * non-empty key take one card. Empty means "stands alone".
         */
        String key,
        /** Accent colour, 0xRRGGBB. */
        int accent,
        /** The seal the card bears. */
        UltraUi.Seal seal,
        /** The headline. */
        Component head,
        /** The line under it. */
        Component line,
        /** Small chips shown along the bottom. Empty for most notices. */
        List<Component> chips,
        /** Progress bar fill, 0..1. Negative means "no bar". */
        float progress,
        /** Weight 0..2: {@link #LIGHT}, {@link #BIG} or {@link #MOMENT}. */
        int weight,
        /** How long the card is meant to live, in ms. */
        long lastsMs,
        /** Carry no sound with this notice. */
        boolean silent,
        /** A card's own mark, drawn in place of the seal's shape. Null for most. */
        Icon icon) {
    /**
     * Runs on every construction, including each copy the modifiers below make, so every Notice
     * has a non-null key, seal, head, line and chip list.
     */
    public Notice {
        key = key == null ? "" : key;
        // Masking drops any alpha or higher bits, so 0xFF4CDB8D becomes 0x4CDB8D and the value
        // stays within 0xRRGGBB.
        accent &= 0xFFFFFF;
        seal = seal == null ? UltraUi.Seal.INFO : seal;
        head = head == null ? Component.m_237119_() : head;
        line = line == null ? Component.m_237119_() : line;
        // List.copyOf gives an unmodifiable list detached from the caller's, so later edits to the
        // passed list never reach the card. It rejects null elements, which is why withChips
        // filters them out first.
        chips = chips == null ? List.of() : List.copyOf(chips);
    }

    /**
     * Draws a card's own emblem in a square {@code size} wide at x/y;
     * {@code elapsedMs} lets a mark animate, {@code alpha} is the card's fade.
     */
    @FunctionalInterface
    public interface Icon {
        void draw(GuiGraphics g, float x, float y, float size, long elapsedMs, int alpha);
    }

    /** A plain notice: no chips, no bar, light weight, the normal lifetime. */
    public static Notice of(String key, int accent, UltraUi.Seal seal, Component head, Component line) {
        // A progress of -1 keeps the bar hidden, weight 0 is LIGHT, and the card lives SHOWN_MS
        // (4600 ms).
        return new Notice(key, accent, seal, head, line, List.of(), -1f, 0, SHOWN_MS, false, null);
    }

    /** The same notice, carrying chips along its bottom edge and weighted at least BIG. */
    public Notice withChips(Component... more) {
        // The existing chips are copied into a new list before appending, because the record's own
        // list is unmodifiable; null arguments are skipped.
        List<Component> all = new ArrayList<>(chips);
        for (Component c : more) {
            if (c != null) all.add(c);
        }
        // Math.max raises LIGHT to BIG but leaves a MOMENT at 2.
        return new Notice(key, accent, seal, head, line, all, progress, Math.max(weight, 1),
                lastsMs, silent, icon);
    }

    /** The same notice with a progress bar along its edge, clamped to 0..1. */
    public Notice withProgress(float amount) {
        // Clamping turns withProgress(1.5f) into 1 and withProgress(-0.2f) into 0, so this method
        // can never switch the bar back off.
        return new Notice(key, accent, seal, head, line, chips, Math.max(0f, Math.min(1f, amount)),
                weight, lastsMs, silent, icon);
    }

    /** The same notice weighted up to at least BIG. */
    public Notice big() {
        return new Notice(key, accent, seal, head, line, chips, progress, Math.max(weight, 1),
                lastsMs, silent, icon);
    }

    /** The same notice weighted to the top, living at least MOMENT_MS. */
    public Notice moment() {
        // The max keeps a longer lifetime: 4600 rises to 6500, while 8000 stays 8000.
        return new Notice(key, accent, seal, head, line, chips, progress, 2,
                Math.max(lastsMs, MOMENT_MS), silent, icon);
    }

    /** The same notice given a different lifetime, at least 600 ms. */
    public Notice lasting(long ms) {
        // The 600 ms floor means lasting(200) gives 600, while lasting(3000) keeps 3000.
        return new Notice(key, accent, seal, head, line, chips, progress, weight,
                Math.max(600L, ms), silent, icon);
    }

    /** The same notice, carrying no sound of its own. */
    public Notice quiet() {
        return new Notice(key, accent, seal, head, line, chips, progress, weight, lastsMs, true, icon);
    }

    /** The same notice wearing its own mark in place of the seal shape. */
    public Notice withIcon(Icon mark) {
        return new Notice(key, accent, seal, head, line, chips, progress, weight, lastsMs, silent, mark);
    }

    /** A normal card's lifetime. */
    public static final long SHOWN_MS = 4_600L;
    /** A moment's lifetime. */
    public static final long MOMENT_MS = 6_500L;

    /** Explicit weights, for readers who find 0/1/2 opaque. */
    public static final int LIGHT = 0;
    public static final int BIG = 1;
    public static final int MOMENT = 2;

    /** Named card accents. */
    public static final int SUCCESS = 0x4CDB8D;
    public static final int PROGRESS = 0x7E8BFF;
    public static final int FAILURE = 0xFF6D6D;
    public static final int INFO = 0x58B3FF;
    public static final int GOLD = 0xFFD35A;
    public static final int QUIET = 0x95A1B8;
}
