/*
 * Turns the server's node list into canvas coordinates and computes nothing after that. of() walks
 * the chapters in CHAPTERS order and groups each chapter's nodes into lanes by group. It lays the
 * lanes left to right, separated by LANE_GAP, separates the chapters by CHAPTER_GAP, and records
 * each node's top-left corner. The accessors only read what of() stored, and firstOverlap() tests
 * those stored corners against each other.
 */
package com.cysator.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where everything stands. Purely derived from what the server sent; it chooses nothing.
 *
 * <p>The chapters are <b>laid side by side within one canvas</b>, each chapter a track of
 * its own.
 *
 * <p>Each <b>line</b> (one group of nodes) is a column of its own inside its chapter.
 */
public final class AscensionLayout {
    /** A node's card on the canvas. */
    public static final int CARD_W = 100;
    /**
     * Because PITCH_X exceeds CARD_W and PITCH_Y exceeds CARD_H, cards in different slots or rows
     * of one lane never overlap.
     */
    public static final int CARD_H = 32;
    /** Slot pitch -- width plus the breathing between cards. */
    public static final int PITCH_X = 112;
    /** Row pitch -- height plus the line that joins them. */
    public static final int PITCH_Y = 54;
    /** The gutter between two lines in a chapter. */
    public static final int LANE_GAP = 22;
    /** The gutter between two chapter tracks. */
    public static final int CHAPTER_GAP = 70;
    /** The top of a track, below its banner. */
    public static final int TOP = 74;

    /** One group -- a column the cards climb within. */
    public record Lane(String group, int chapter, int x, int slots, int rows) {}

    /**
     * One chapter of the board: forms, skills, mastery, gods, worlds, story. It fills its own
     * span of the canvas.
     */
    public record Chapter(int id, int x, int width, int rows) {}

    /**
     * Node id to its {x, y} top-left corner. Insertion order follows chapter order, then node
     * order, which fixes which pair firstOverlap reports first.
     */
    private final Map<String, int[]> position = new LinkedHashMap<>();
    private final List<Lane> lanes = new ArrayList<>();
    private final List<Chapter> chapters = new ArrayList<>();
    private int width;
    private int height;

    private AscensionLayout() {}

    /**
     * Chapter tracks side by side, each holding its lanes. A chapter places its card by the
     * slot and depth the server gave it, inside its lane.
     */
    public static AscensionLayout of(List<AscensionNode> nodes) {
        // The cursor is the running left edge. Deepest is the most rows any chapter needs, and it
        // sets the canvas height.
        AscensionLayout out = new AscensionLayout();
        int cursor = 0;
        int deepest = 0;
        // Only chapter ids 0 to CHAPTERS.length-1 are visited, so a node with any other chapter
        // gets no position and at() returns null for it.
        for (int ch = 0; ch < AscensionNode.CHAPTERS.length; ch++) {
            // Lanes are decided by the server's slots, so a chapter opens to exactly its width.
            Map<String, int[]> width = new LinkedHashMap<>(); // group -> {slots, rows}
            for (AscensionNode n : nodes) {
                if (n.chapter != ch) continue;
                int[] span = width.computeIfAbsent(n.group, k -> new int[] {0, 0});
                // Slot and depth are clamped at 0, so a negative value lands in the first slot or
                // row. A lane's slots are its highest slot plus one; slots 0 and 3 alone still
                // give 4 slots.
                span[0] = Math.max(span[0], Math.max(0, n.slot) + 1);
                span[1] = Math.max(span[1], Math.max(0, n.depth) + 1);
            }
            // A chapter with no nodes adds no track and no gap.
            if (width.isEmpty()) continue;

            int chapterLeft = cursor;
            int chapterRows = 0;
            Map<String, Integer> left = new HashMap<>();
            for (Map.Entry<String, int[]> e : width.entrySet()) {
                int slots = e.getValue()[0];
                int laneW = slots * PITCH_X;
                // Example: group A with slots 0 to 1 and depths 0 to 2 gives 2 slots and 3 rows.
                // Group B with slot 0 only sits at x 0+224+22=246, and the cursor then moves to
                // 380.
                left.put(e.getKey(), cursor);
                out.lanes.add(new Lane(e.getKey(), ch, cursor, slots, e.getValue()[1]));
                cursor += laneW + LANE_GAP;
                chapterRows = Math.max(chapterRows, e.getValue()[1]);
            }
            // The trailing LANE_GAP is taken back, so the example chapter is 380-22-0=358 wide and
            // the next chapter starts at 358+70=428.
            int chapterWidth = Math.max(PITCH_X, cursor - LANE_GAP - chapterLeft);
            out.chapters.add(new Chapter(ch, chapterLeft, chapterWidth, chapterRows));
            for (AscensionNode n : nodes) {
                if (n.chapter != ch) continue;
                // A repeated id overwrites the earlier position. In the example, a node in A at
                // slot 1, depth 2 lands at (112, 74+2*54=182).
                out.position.put(n.id, new int[] {
                    left.get(n.group) + Math.max(0, n.slot) * PITCH_X,
                    TOP + Math.max(0, n.depth) * PITCH_Y});
            }
            deepest = Math.max(deepest, chapterRows);
            cursor = chapterLeft + chapterWidth + CHAPTER_GAP;
        }
        // With no nodes at all, the cursor is still 0, so the width is 0 rather than -70, and the
        // height falls back to TOP.
        out.width = Math.max(0, cursor - CHAPTER_GAP);
        out.height = TOP + deepest * PITCH_Y;
        return out;
    }

    public int[] at(String id) { return position.get(id); }

    public List<Lane> lanes() { return lanes; }

    public List<Chapter> chapters() { return chapters; }

    /** The chapter whose track this is, or null. */
    public Chapter chapter(int id) {
        for (Chapter c : chapters) if (c.id() == id) return c;
        return null;
    }

    public int width() { return width; }

    public int height() { return height; }

    /** The first two cards sharing a square of canvas, or null. */
    public String firstOverlap() {
        // Compares every pair, quadratic in the node count. Edges that only touch do not count
        // because the tests are strict. Only two nodes sharing a lane, slot and depth can collide,
        // and the result is their ids joined by " and ".
        List<Map.Entry<String, int[]>> all = new ArrayList<>(position.entrySet());
        for (int i = 0; i < all.size(); i++) {
            int[] a = all.get(i).getValue();
            for (int j = i + 1; j < all.size(); j++) {
                int[] b = all.get(j).getValue();
                boolean x = a[0] < b[0] + CARD_W && b[0] < a[0] + CARD_W;
                boolean y = a[1] < b[1] + CARD_H && b[1] < a[1] + CARD_H;
                if (x && y) return all.get(i).getKey() + " and " + all.get(j).getKey();
            }
        }
        return null;
    }
}
