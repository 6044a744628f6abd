/*
 * Draws the ascension tree as a pannable, zoomable map and turns mouse input into camera moves,
 * hover and node picks. setData builds the id, group and reverse-link indexes, and bounds sets the
 * on-screen rect. Input methods (click, drag, release, scroll, pan, centreOn, fit) only change the
 * goal camera, except pan, which also moves the current camera. render then eases the current
 * camera towards that goal, recomputes the hovered node and draws through the same screen-to-world
 * mapping that hit tests use. The minimap inset both draws the whole layout and accepts clicks
 * that retarget the camera.
 */
package com.cysator.client.tree;

import com.cysator.client.ui.UltraUi;
import com.cysator.tree.AscensionLayout;
import com.cysator.tree.AscensionNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The map's drawing surface: pan, wheel-zoom to the cursor and a small inset
 * that shows which part of the tree is in view.
 *
 * Camera motion eases towards a goal position and zoom in world space, so
 * centring on a node, dragging and zooming are all interruptible — a second
 * click mid-motion just moves the goal instead of queueing.
 *
 * Level of detail is a single zoom test: the card art always draws, while
 * names, lane headers, chapter titles and the stats line appear only once the
 * camera is at or above {@link #TEXT_ZOOM}.
 *
 * Cards, edges, chapter bands and labels are culled against the visible
 * world rect before drawing.
 */
@OnlyIn(Dist.CLIENT)
final class TreeCanvas {

    /**
     * Clamp range for goalZoom, enforced by zoomBy and, at the lower end, by fit.
     */
    static final float MIN_ZOOM = 0.08f;
    static final float MAX_ZOOM = 1.9f;

    /** Below this the word set is dropped and only card art is drawn. */
    private static final float TEXT_ZOOM = 0.55f;

    /**
     * Minimap inset size in screen pixels, anchored 6 px in from the canvas's bottom-left corner;
     * inMinimap, jumpFromMap and minimap all rebuild that rect from these values and must stay in
     * step.
     */
    private static final int MAP_W = 92;
    private static final int MAP_H = 58;

    /**
     * Rebuilt from scratch by setData; with duplicate ids the later node wins here, while byGroup
     * keeps both.
     */
    private final Map<String, AscensionNode> byId = new HashMap<>();
    private final Map<String, List<AscensionNode>> toward = new HashMap<>();
    private final Map<String, List<AscensionNode>> byGroup = new HashMap<>();
    private List<AscensionNode> nodes = List.of();
    private AscensionLayout layout = AscensionLayout.of(List.of());

    /**
     * Canvas rect in screen pixels; w and h start at 1 so the divisions in mapping and culling
     * stay finite before bounds is first called.
     */
    private int x, y, w = 1, h = 1;

    // camera (world space)
    private float camX, camY, zoom = 0.9f;
    /**
     * The goal camera is what input writes; camX, camY and zoom are what gets drawn and
     * hit-tested, and ease moves them towards the goal each frame.
     */
    private float goalX, goalY, goalZoom = 0.9f;
    /**
     * Zero means no frame has been eased yet, so the first step assumes a 16 ms frame.
     */
    private long lastFrame;

    /**
     * dragging is a press on the map body and draggingMap a press on the inset; moved records
     * whether a body press has passed the click threshold and become a pan.
     */
    private boolean dragging, draggingMap;
    private double dragFromX, dragFromY;
    private boolean moved;

    /**
     * Empty string means none; hovered is overwritten by every render from the current mouse
     * position.
     */
    String selected = "", hovered = "";
    /**
     * Null means no filter is active; when set, nodes whose ids are absent are drawn faded but
     * still drawn and still clickable.
     */
    private Set<String> matches;
    private List<String> pinned = List.of();
    /**
     * Compared with a node's cost in words to pick the green "affordable" stat colour.
     */
    long points;

    /**
     * Replaces the node list and geometry together and clears all three indexes first, so nodes
     * from a previous call never linger.
     */
    void setData(List<AscensionNode> data, AscensionLayout geometry) {
        nodes = data;
        layout = geometry;
        byId.clear();
        toward.clear();
        byGroup.clear();
        for (AscensionNode n : nodes) {
            byId.put(n.id, n);
            byGroup.computeIfAbsent(n.group, k -> new ArrayList<>()).add(n);
        }
        // Reverse index: for each id, the nodes that name it as a prerequisite
        // or as a side link.
        for (AscensionNode n : nodes) {
            for (String pre : n.from) toward.computeIfAbsent(pre, k -> new ArrayList<>()).add(n);
            for (String side : n.links) toward.computeIfAbsent(side, k -> new ArrayList<>()).add(n);
        }
    }

    /**
     * Hands out the internal id map itself, so callers see it change when setData runs again.
     */
    Map<String, AscensionNode> nodes() {
        return byId;
    }

    void filter(Set<String> keep) {
        this.matches = keep;
    }

    void pinned(List<String> loadout) {
        this.pinned = loadout;
    }

    /**
     * Width and height are floored at 40 px so the camera maths never divides by a tiny or zero
     * size.
     */
    void bounds(int ax, int ay, int aw, int ah) {
        this.x = ax;
        this.y = ay;
        this.w = Math.max(40, aw);
        this.h = Math.max(40, ah);
    }

    /**
     * Reports the target zoom rather than the eased one, so a caller sees the effect of zoomBy at
     * once.
     */
    float zoom() {
        return goalZoom;
    }

    // --- camera -------------------------------------------------------------

    void centreOn(String node, boolean zoomIn) {
        // Cells give a card's top-left corner; adding 50 and 16 aims at the centre of the 100 by
        // 32 card. zoomIn only raises the zoom to 0.9 and never lowers a closer one.
        int[] cell = layout.at(node);
        if (cell == null) return;
        goalX = cell[0] + 50f;
        goalY = cell[1] + 16f;
        if (zoomIn) goalZoom = Math.max(goalZoom, 0.9f);
    }

    void centreOnChapter(int chapter) {
        AscensionLayout.Chapter c = layout.chapter(chapter);
        if (c == null) return;
        // Aims at the chapter's left part: chapter x 200, width 1000, canvas 400 px at zoom 0.5
        // shows 800 world units, so goalX = 200 + 400 = 600 and the chapter's left edge meets the
        // view's left edge.
        goalX = c.x() + Math.min(c.width(), w / goalZoom) / 2f;
        goalY = 74f + Math.min(layout.height(), h / goalZoom) / 2f - 40;
    }

    void zoomBy(float factor) {
        // The product is clamped: 1.8 × 1.15 = 2.07 is held at 1.9.
        goalZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, goalZoom * factor));
    }

    /**
     * Screen pixels are turned into world units at the goal zoom: at zoom 0.5 a 10 px move shifts
     * the goal by 20 units.
     */
    void pan(float dx, float dy) {
        goalX += dx / goalZoom;
        goalY += dy / goalZoom;
        // Direct input moves the camera at once instead of through the easing.
        camX = goalX;
        camY = goalY;
    }

    /**
     * Picks the tighter of the two ratios, with 80 and 60 units of margin. A 1000 by 500 layout in
     * a 400 by 300 canvas gives 400/1080 ≈ 0.37 against 300/560 ≈ 0.54, so 0.37; capping at 1
     * stops small trees from being enlarged.
     */
    void fit() {
        float fitW = (float) w / Math.max(1, layout.width() + 80);
        float fitH = (float) h / Math.max(1, layout.height() + 60);
        goalZoom = Math.max(MIN_ZOOM, Math.min(1f, Math.min(fitW, fitH)));
        goalX = layout.width() / 2f;
        goalY = layout.height() / 2f;
    }

    /**
     * Skips easing, for use when the camera should not visibly travel.
     */
    void snap() {
        camX = goalX;
        camY = goalY;
        zoom = goalZoom;
    }

    /**
     * Frame-rate-aware exponential approach: each frame covers the fraction t of the remaining
     * gap. At 60 fps dt ≈ 0.0167 gives t ≈ 0.18; dt is capped at 0.1, which makes t = 1, so after
     * a stall of about 91 ms or more the camera lands on its goal in one step.
     */
    private void ease() {
        long now = Util.m_137550_();
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        float t = Math.min(1f, dt * 11f);
        camX += (goalX - camX) * t;
        camY += (goalY - camY) * t;
        zoom += (goalZoom - zoom) * t;
        // Settle once close enough so the approach does not trail on forever.
        if (Math.abs(goalX - camX) < 0.05f && Math.abs(goalY - camY) < 0.05f) { camX = goalX; camY = goalY; }
        if (Math.abs(goalZoom - zoom) < 0.002f) zoom = goalZoom;
    }

    // --- mapping ------------------------------------------------------------

    private float worldX(double screenX) {
        // Inverse of the pose set up in render, screen = x + w/2 + (world − camX) × zoom; it uses
        // the eased camera, so hits match what is drawn this frame.
        return (float) ((screenX - x - w / 2.0) / zoom + camX);
    }

    private float worldY(double screenY) {
        return (float) ((screenY - y - h / 2.0) / zoom + camY);
    }

    private boolean inMinimap(double mx, double my) {
        return UltraUi.inside(mx, my, x + 6, y + h - MAP_H - 6, MAP_W, MAP_H);
    }

    /**
     * Linear scan in list order; the first card whose 100 by 32 box holds the point wins. Points
     * outside the canvas or over the inset return "" so the inset never picks a node beneath it.
     */
    String nodeAt(double mx, double my) {
        if (!UltraUi.inside(mx, my, x, y, w, h) || inMinimap(mx, my)) return "";
        float wx = worldX(mx);
        float wy = worldY(my);
        for (AscensionNode n : nodes) {
            int[] cell = layout.at(n.id);
            if (cell == null) continue;
            if (wx >= cell[0] && wx < cell[0] + 100
                    && wy >= cell[1] && wy < cell[1] + 32) return n.id;
        }
        return "";
    }

    /**
     * Only the left button is handled. A press on the inset retargets the camera at once; a press
     * elsewhere only arms a click that drag may turn into a pan.
     */
    boolean click(double mx, double my, int button) {
        if (button != 0 || !UltraUi.inside(mx, my, x, y, w, h)) return false;
        if (inMinimap(mx, my)) {
            draggingMap = true;
            jumpFromMap(mx, my);
            return true;
        }
        dragging = true;
        moved = false;
        dragFromX = mx;
        dragFromY = my;
        return true;
    }

    private void jumpFromMap(double mx, double my) {
        // Uses the same scale and centring as minimap and inverts it, so the clicked inset pixel
        // becomes the goal centre; only the goal moves, so the camera eases there.
        float scale = Math.min((float) MAP_W / Math.max(1, layout.width()), (float) MAP_H / Math.max(1, layout.height()));
        float ox = x + 6 + (MAP_W - layout.width() * scale) / 2f;
        float oy = y + h - MAP_H - 6 + (MAP_H - layout.height() * scale) / 2f;
        goalX = (float) ((mx - ox) / scale);
        goalY = (float) ((my - oy) / scale);
    }

    /** @return the node a finished click landed on, "" for a miss, or null when no click ended here. */
    String release(double mx, double my) {
        // Null tells the caller no press began on this canvas; a pan or an inset drag also yields
        // null, so dragging never changes the selection.
        if (!dragging && !draggingMap) return null;
        boolean pan = dragging && moved;
        boolean jump = draggingMap;
        dragging = false;
        draggingMap = false;
        if (pan || jump) return null;
        return nodeAt(mx, my);
    }

    boolean drag(double mx, double my) {
        if (draggingMap) {
            jumpFromMap(mx, my);
            return true;
        }
        if (!dragging) return false;
        double dx = mx - dragFromX;
        double dy = my - dragFromY;
        // Manhattan distance from the press point: dx 2, dy 0 is still a click, while dx 2, dy 1
        // becomes a pan.
        if (!moved && Math.abs(dx) + Math.abs(dy) < 3) return true; // still a click
        moved = true;
        // Negated so the map follows the cursor; the anchor is reset afterwards so each event pans
        // only by its own increment.
        pan((float) -dx, (float) -dy);
        dragFromX = mx;
        dragFromY = my;
        return true;
    }

    boolean scroll(double mx, double my, double delta) {
        if (!UltraUi.inside(mx, my, x, y, w, h)) return false;
        // The world point is taken from the current eased camera, then the goal centre is solved
        // so that point sits under the cursor at the new goal zoom. It is skipped when the clamp
        // left the zoom unchanged, so scrolling at a limit does not drift the view.
        float wx = worldX(mx);
        float wy = worldY(my);
        float before = goalZoom;
        zoomBy(delta > 0 ? 1.15f : 1 / 1.15f);
        if (goalZoom != before) {
            // Hold the world point under the cursor still: that is what makes
            // zooming feel aimed instead of centred on nothing.
            goalX = (float) (wx - (mx - x - w / 2.0) / goalZoom);
            goalY = (float) (wy - (my - y - h / 2.0) / goalZoom);
        }
        return true;
    }

    // --- rendering ----------------------------------------------------------

    private static int stateColour(AscensionNode n, int accent) {
        // State 0 and state 3 have fixed colours; every other state takes the chapter accent.
        return switch (n.state) {
            case 0 -> 0x596070;
            case 3 -> 0xFFD35A;
            default -> accent;
        };
    }

    /**
     * States 0 and 1 with a non-negative cost show the cost; otherwise a positive need shows
     * have/need, with a percent sign for kind 0; anything else gives "", which suppresses the stat
     * line in words.
     */
    private static String sub(AscensionNode n) {
        if ((n.state == 0 || n.state == 1) && n.cost >= 0)
            return AscensionNames.number(n.cost) + " TP";
        if (n.need > 0) {
            return n.kind == 0
                    ? n.have + " / " + n.need + " %"
                    : n.have + " / " + n.need;
        }
        return "";
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // Easing and hover come first so drawing and hit testing share this frame's camera.
        ease();
        hovered = nodeAt(mouseX, mouseY);
        UltraUi.scissor(g, x, y, x + w, y + h);
        // A translucent backdrop behind the canvas so empty space still reads
        // as part of the map.
        g.m_280509_(x, y, x + w, y + h, 0x80040610);

        float time = Util.m_137550_() / 1000f;

        // World-space cull rect: only what can reach a pixel is drawn.
        float cullLeft = camX - (w / 2f) / zoom - 40;
        float cullRight = camX + (w / 2f) / zoom + 40;
        float cullTop = camY - (h / 2f) / zoom - 40;
        float cullBottom = camY + (h / 2f) / zoom + 40;
        boolean detailed = zoom >= TEXT_ZOOM;
        // Hover takes precedence over the selection when choosing which node's links to highlight.
        String lead = !hovered.isEmpty() ? hovered : selected;

        // Visible nodes are collected once and shared by edges, card and words.
        List<AscensionNode> seen = new ArrayList<>();
        for (AscensionNode n : nodes) {
            int[] cell = layout.at(n.id);
            if (cell == null) continue;
            if (cell[0] + 100 < cullLeft || cell[0] > cullRight
                    || cell[1] + 32 < cullTop || cell[1] > cullBottom) continue;
            seen.add(n);
        }

        g.m_280168_().m_85836_();
        // Geometry below is in world units; the pose carries the camera
        // translation and zoom.
        g.m_280168_().m_252880_(x + w / 2f - camX * zoom, y + h / 2f - camY * zoom, 0f);
        g.m_280168_().m_85841_(zoom, zoom, 1f);

        // Chapter wash bands, painted once per chapter rather than per node.
        UltraUi.batch(g, () -> {
            for (AscensionLayout.Chapter c : layout.chapters()) {
                if (c.x() + c.width() < cullLeft || c.x() > cullRight) continue;
                int accent = AscensionArt.accent(c.id());
                // Bands fade over at least the layout height so short chapters still wash the full
                // map.
                float fade = Math.max(layout.height(), 74 + c.rows() * 54);
                UltraUi.vertical(g, c.x() - 8, 4f, c.width() + 16, fade,
                        AscensionArt.argb(0x14, accent), AscensionArt.argb(0, accent));
                UltraUi.horizontal(g, c.x() - 8, 4f, c.width() + 16, 2,
                        AscensionArt.argb(0xC0, accent), AscensionArt.argb(0x10, accent));
            }

            // Edges first so cards sit on top of them.
            for (AscensionNode n : seen) edges(g, n, lead);
            for (AscensionNode n : seen) card(g, n, time, lead);
        });

        // Text is drawn after the batch so it lies over the cards.
        if (detailed) words(g, font, seen, cullLeft, cullRight);
        g.m_280168_().m_85849_();

        // Drawn after the world pose is restored, so the inset is in screen pixels and sits over
        // the map.
        minimap(g);
        g.m_280618_();
    }

    /**
     * Each prerequisite edge runs from the bottom centre of the source card to the top centre of
     * this card.
     */
    private void edges(GuiGraphics g, AscensionNode n, String lead) {
        int[] cell = layout.at(n.id);
        if (cell == null) return;
        int accent = AscensionArt.accent(n.chapter);
        float cx = cell[0] + 50f;

        for (String pre : n.from) {
            AscensionNode src = byId.get(pre);
            // Prerequisites that are unknown or have no cell are skipped.
            int[] prev = src == null ? null : layout.at(pre);
            if (prev == null) continue;
            float px = prev[0] + 50f;
            float py = prev[1] + 32;
            boolean kept = src.owned() && n.owned();
            boolean live = src.owned() && n.state == 1;
            boolean focused = n.id.equals(lead) || pre.equals(lead);
            // Precedence is kept, then live, then a grey whose alpha rises only when either end is
            // the lead node.
            int col = kept ? AscensionArt.argb(0xFF, 0xFFD35A)
                    : live ? AscensionArt.argb(0xE0, accent)
                    : AscensionArt.argb(focused ? 0xA0 : 0x58, 0x7F8AA3);
            float thick = kept ? 2.0f : live ? 1.6f : 1.0f;
            AscensionArt.edge(g, px, py, cx, cell[1], thick, col, col);
        }

        // Side links only surface when the node involved is in focus.
        if (!lead.isEmpty()) {
            for (String side : n.links) {
                if (!n.id.equals(lead) && !side.equals(lead)) continue;
                int[] other = layout.at(side);
                if (other == null) continue;
                AscensionArt.dashed(g, other[0] + 50f,
                        other[1] + 16f, cx,
                        cell[1] + 16f, 1.2f, AscensionArt.argb(0xC0, 0xFFFFFF));
            }
        }
    }

    /**
     * Reads the cell without a null check; render only passes nodes that had a cell.
     */
    private void card(GuiGraphics g, AscensionNode n, float time, String lead) {
        int[] cell = layout.at(n.id);
        int cx = cell[0];
        int cy = cell[1];
        int accent = AscensionArt.accent(n.chapter);
        int ink = stateColour(n, accent);
        boolean faded = matches != null && !matches.contains(n.id);
        boolean selectedHere = n.id.equals(selected);
        boolean hovering = n.id.equals(hovered);
        int width = 100;
        int height = 32;

        // Glass body with a state-tinted wash.
        UltraUi.glass(g, cx, cy, width, height, 3, faded ? 0x70 : 0xE0);
        // Wash strength steps up with state: none for state 0, light for state 1, stronger for the
        // rest.
        int wash = n.state == 0 ? 0x00
                : n.state == 1 ? 0x20 : 0x3A;
        UltraUi.horizontal(g, cx + 4, cy + 1, width - 5, height - 2,
                AscensionArt.argb(wash, ink), AscensionArt.argb(0, ink));
        UltraUi.vertical(g, cx + 1, cy + 2, 3f, height - 4,
                AscensionArt.argb(faded ? 0x60 : 0xFF, ink),
                AscensionArt.argb(faded ? 0x30 : 0x80, ink));

        // Frame: brightest when selected or hovered, faint for filtered-out
        // and state-0 nodes.
        int edge = AscensionArt.argb(selectedHere ? 0xFF : hovering ? 0xE0 : faded ? 0x40 : n.state == 0 ? 0x70 : 0xC8,
                selectedHere ? 0xFFFFFF : ink);
        UltraUi.horizontal(g, cx + 2, cy, width - 4, 1f, edge, edge);
        UltraUi.horizontal(g, cx + 2, cy + height - 1, width - 4, 1f, edge, edge);
        UltraUi.vertical(g, cx, cy + 2, 1f, height - 4, edge, edge);
        UltraUi.vertical(g, cx + width - 1, cy + 2, 1f, height - 4, edge, edge);

        if (n.state == 3) {
            UltraUi.horizontal(g, cx + 4, cy + 2, width - 8, 1f,
                    AscensionArt.argb(0x90, 0xFFD35A), AscensionArt.argb(0x90, 0xFFD35A));
        }

        // State-1 cards pulse; the selected card gets a soft bloom under it.
        if (n.state == 1 && !faded) {
            // The pulse swings between 0 and 1, so the glow alpha runs from 0x10 to 0x28;
            // offsetting the phase by cx keeps cards in different columns from pulsing in
            // lockstep.
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 2.4f + cx * 0.02f);
            UltraUi.glow(g, cx + width / 2f, cy + height / 2f, width * 0.62f,
                    AscensionArt.argb((int) (0x10 + 0x18 * pulse), accent));
        }
        if (selectedHere) UltraUi.glow(g, cx + width / 2f, cy + height / 2f, width * 0.7f, AscensionArt.argb(0x30, 0xFFFFFF));

        // Icon badge.
        int badgeX = cx + 17;
        int badgeY = cy + 13;
        UltraUi.round(g, badgeX, badgeY, 0f, 9f, 0xE00A0E18, 0xE0141B2A);
        UltraUi.ring(g, badgeX, badgeY, 8f, 9f, AscensionArt.argb(faded ? 0x40 : 0xB0, ink), AscensionArt.argb(faded ? 0x40 : 0xB0, ink));
        AscensionArt.kind(g, n.kind, badgeX, badgeY, 5f, faded ? 0x596070 : ink);

        // State pip, top right.
        AscensionArt.state(g, n.state, cx + width - 8, cy + 7, 4f, ink);
        // Cards whose ids are in the pinned list get a small marker in the top-left corner.
        if (pinned.contains(n.id)) {
            UltraUi.shape(g, cx + 5, cy + 3, 0xFFFFD35A, cx + 12, cy + 3, 0xFFFFD35A,
                    cx + 9, cy + 7, 0xFFFFD35A, cx + 5, cy + 7, 0xFFFFD35A);
        }

        // Progress: a thin line, never a second heavy border.
        if (n.need > 0 && n.state != 0) {
            // Float division, capped at 1 so have above need still draws a full bar.
            float frac = Math.min(1f, (float) n.have / n.need);
            UltraUi.bar(g, cx + 32, cy + height - 6, width - 38, 3, frac, 0xFF000000 | ink);
        }
    }

    private void words(GuiGraphics g, Font font, List<AscensionNode> seen, float cullLeft, float cullRight) {
        for (AscensionLayout.Chapter c : layout.chapters()) {
            if (c.x() + c.width() < cullLeft || c.x() > cullRight) continue;
            int accent = AscensionArt.accent(c.id());
            int owned = 0;
            int total = 0;
            for (AscensionNode n : nodes) {
                // Kinds 1 and 2 are left out of the count, and all nodes are counted, not only the
                // visible ones.
                if (n.chapter != c.id() || n.kind == 1 || n.kind == 2) continue;
                total++;
                owned += n.owned() ? 1 : 0;
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(c.x(), 10f, 0);
            g.m_280168_().m_85841_(1.25f, 1.25f, 1f);
            UltraUi.plain(g, font, AscensionNames.chapter(c.id()), 0, 0, 0xFF000000 | accent);
            g.m_280168_().m_85849_();
            UltraUi.plain(g, font, Component.m_237110_("gui.cysator.ascension.chapter_count", owned, total),
                    c.x(), 26, 0xFF95A1B8);
        }

        // Lane headers, shrunk to fit the width of their lane.
        for (AscensionLayout.Lane lane : layout.lanes()) {
            // A lane spans 112 units per slot; its header gets that width minus 10.
            if (lane.x() + lane.slots() * 112 < cullLeft || lane.x() > cullRight) continue;
            List<AscensionNode> members = byGroup.getOrDefault(lane.group(), List.of());
            Component label = AscensionNames.lane(lane.group(), members);
            shrunk(g, font, label, lane.x(), 52,
                    lane.slots() * 112 - 10, 0xFFE6ECF8);
        }

        for (AscensionNode n : seen) {
            int[] cell = layout.at(n.id);
            boolean faded = matches != null && !matches.contains(n.id);
            AscensionArt.accent(n.chapter);
            int nameColour = faded ? 0x60E6ECF8 : n.state == 0 ? 0xFF8E98AD : 0xFFFFFFFF;

            // Name: up to two lines, then shrink the whole thing rather than
            // clipping the title.
            twoLines(g, font, AscensionNames.name(n), cell[0] + 31, cell[1] + 3, 66, 19, nameColour);

            String stat = sub(n);
            if (!stat.isEmpty()) {
                // Faded text is dim gold. A set cost outside states 2 and 3 is green when positive
                // and points cover it, gold otherwise; every other case is grey-blue.
                int statColour = faded ? 0x50FFD35A
                        : n.cost >= 0 && n.state != 2 && n.state != 3
                        ? (n.cost > 0 && points >= n.cost ? 0xFF74F5A2 : 0xFFFFD35A) : 0xFFB8C2D8;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(cell[0] + 31, cell[1] + 32 - 11, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                UltraUi.plain(g, font, Component.m_237113_(stat), 0, 0, statColour);
                g.m_280168_().m_85849_();
            }
        }
    }

    private void shrunk(GuiGraphics g, Font font, Component text, int px, int py, int width, int colour) {
        int full = UltraUi.width(font, text);
        // Scaling stops at half size: a 200 px label in 100 px gets 0.5, and a 300 px label also
        // gets 0.5 and runs past the width.
        float scale = full <= width ? 1f : Math.max(0.5f, (float) width / full);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        UltraUi.plain(g, font, text, 0, 0, colour);
        g.m_280168_().m_85849_();
    }

    /**
     * Wrapping at width / s keeps the scaled lines inside width: 66 at 0.72 wraps at 92. If no
     * step fits, the last scale is kept and only the first two lines are drawn, centred vertically
     * in the box.
     */
    private void twoLines(GuiGraphics g, Font font, Component text, int px, int py, int width, int height, int colour) {
        // Ladder from full size down to 0.62: the first scale at which the text
        // wraps into at most two lines that fit the height is used.
        float[] ladder = {1f, 0.85f, 0.72f, 0.62f};
        List<FormattedCharSequence> lines = List.of();
        float scale = ladder[ladder.length - 1];
        for (float s : ladder) {
            lines = UltraUi.wrap(font, text, Math.round(width / s));
            scale = s;
            if (lines.size() <= 2 && lines.size() * 9 * s <= height) break;
        }
        int shown = Math.min(2, lines.size());
        float block = shown * 9 * scale;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py + Math.max(0f, (height - block) / 2f), 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        for (int i = 0; i < shown; i++) g.m_280649_(font, lines.get(i), 0, i * 9, UltraUi.ink(colour), false);
        g.m_280168_().m_85849_();
    }

    // --- minimap ------------------------------------------------------------

    private void minimap(GuiGraphics g) {
        // One uniform scale fits the whole layout into the inset, centred on the shorter axis;
        // cards are at least 1.5 px so distant nodes stay visible.
        int mx = x + 6;
        int my = y + h - MAP_H - 6;
        float scale = Math.min((float) MAP_W / Math.max(1, layout.width()), (float) MAP_H / Math.max(1, layout.height()));
        float ox = mx + (MAP_W - layout.width() * scale) / 2f;
        float oy = my + (MAP_H - layout.height() * scale) / 2f;

        UltraUi.batch(g, () -> {
            UltraUi.glass(g, mx - 2, my - 2, MAP_W + 4, MAP_H + 4, 3, 0xE0);
            for (AscensionNode n : nodes) {
                int[] cell = layout.at(n.id);
                if (cell == null) continue;
                int accent = stateColour(n, AscensionArt.accent(n.chapter));
                float px = ox + cell[0] * scale;
                float py = oy + cell[1] * scale;
                int col = AscensionArt.argb(n.state == 0 ? 0x70 : 0xFF, accent);
                UltraUi.shape(g, px, py, col, px + Math.max(1.5f, 100f * scale), py, col,
                        px + Math.max(1.5f, 100f * scale), py + Math.max(1.5f, 32f * scale), col,
                        px, py + Math.max(1.5f, 32f * scale), col);
            }
            // the viewport, in minimap space
            float vx = ox + (camX - (w / 2f) / zoom) * scale;
            float vy = oy + (camY - (h / 2f) / zoom) * scale;
            float vw = (w / zoom) * scale;
            float vh = (h / zoom) * scale;
            float x1 = Math.max(mx, vx);
            float y1 = Math.max(my, vy);
            float x2 = Math.min(mx + MAP_W, vx + vw);
            float y2 = Math.min(my + MAP_H, vy + vh);
            if (x2 <= x1 || y2 <= y1) return;
            int view = 0xFFFFFFFF;
            UltraUi.horizontal(g, x1, y1, x2 - x1, 1f, view, view);
            UltraUi.horizontal(g, x1, y2 - 1f, x2 - x1, 1f, view, view);
            UltraUi.vertical(g, x1, y1, 1f, y2 - y1, view, view);
            UltraUi.vertical(g, x2 - 1f, y1, 1f, y2 - y1, view, view);
        });
    }
}
