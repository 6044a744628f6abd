/*
 * Intercepts sprite blits from a fixed set of texture atlases and redraws known source rectangles
 * in the theme of the current DmzLook family. draw maps the atlas to a kind through SHEETS, using
 * a one-entry cache, and refuses non-integer texture coordinates. It then dispatches to a
 * per-sheet matcher that compares u, v, uw and vh against exact rectangles and returns whether it
 * drew. A false result anywhere means the caller draws the original sprite. Each draw runs inside
 * its own pose push and palette push, both undone in finally.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.dmzlook.DmzGlyphs.Mark;
import com.cysator.client.dmzlook.DmzLook.Family;
import com.cysator.client.ui.UltraUi;
import com.cysator.client.ui.UltraUi.Theme;
import com.cysator.mixin.client.GuiGraphicsAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * The mod's own textures, recognised by atlas and source rectangle and
 * redrawn in the current theme.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzSheets {

    private DmzSheets() {
    }

    /**
     * The numbers stored in SHEETS must equal these constants, because the switch in draw compares
     * against the constants.
     */
    private static final int NONE = 0;         // not one of the known sheets
    private static final int MENU_BIG = 1;     // menubig.png
    private static final int MENU_SMALL = 2;   // menusmall.png
    private static final int MENU_NPC = 3;     // menunpc.png
    private static final int QUEST_MENU = 4;   // questmenu.png
    private static final int CHARACTER_BUTTONS = 5; // characterbuttons.png
    private static final int MENU_BUTTONS = 6; // menubuttons.png
    private static final int NOEA_BUTTONS = 7; // noeabosses' own characterbuttons.png
    private static final int EXCLAMATION = 8;  // exclamation_mark_quest.png
    /**
     * Kinds from 16 up pass kind - 16 to DmzMachines.sprite, so the three machine sheets become
     * indices 0, 1 and 2.
     */
    private static final int MACHINE_FIRST = 16; // machine sheets are 16 + their index

    /**
     * Filled once in the static block and only read afterwards; lookups go by ResourceLocation
     * equality.
     */
    private static final Map<ResourceLocation, Integer> SHEETS = new HashMap<>();
    static {
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png"), 1);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menusmall.png"), 2);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menunpc.png"), 3);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/questmenu.png"), 4);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/characterbuttons.png"), 5);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/menubuttons.png"), 6);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gui/sparring/characterbuttons.png"), 7);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/quest/exclamation_mark_quest.png"), 8);
        // machine sprites are resolved by DmzMachines
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/screen/kikono_station_gui.png"), 16);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/screen/fuel_generator_gui.png"), 17);
        SHEETS.put(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/screen/gravity_device_gui.png"), 18);
    }

    // Blits come in many times a frame, mostly from the same atlas in a row,
    // so the last lookup is remembered; an unknown atlas is cached as NONE.
    private static ResourceLocation lastAtlas;
    /**
     * Both fields start as null and 0, so a null atlas on the first call hits the cache and
     * returns NONE.
     */
    private static int lastKind;

    private static int kindOf(ResourceLocation atlas) {
        // This is an identity check, not equals. An equal but separate ResourceLocation misses the
        // cache and falls through to the map, which still returns the right kind.
        if (atlas == lastAtlas) return lastKind;
        Integer k = SHEETS.get(atlas);
        lastAtlas = atlas;
        lastKind = k == null ? NONE : k;
        return lastKind;
    }

    /** One sprite of one of the mod's atlases; false = let the mod draw it. */
    public static boolean draw(GuiGraphics g, ResourceLocation atlas,
            int x0, int x1, int y0, int y1, int z,
            int uw, int vh, float uf, float vf) {
        int kind = kindOf(atlas);
        if (kind == NONE) return false;
        // The exclamation sheet is never redrawn here. On the skills screen it only triggers the
        // forms fill, and false still lets the mod draw the mark.
        if (kind == EXCLAMATION) {
            // the mark itself is left to the mod; the skills screen adds a fill here
            if (DmzLook.family() == DmzLook.Family.SKILLS) DmzFills.formsAffordable(g);
            return false;
        }

        // Truncating and comparing back filters out fractional coordinates: uf 12.0 passes as 12,
        // while uf 12.5 becomes 12, which differs from 12.5, so it is refused.
        int u = (int) uf, v = (int) vf;
        // only whole-pixel source rectangles are recognised
        if (u != uf || v != vf) return false;

        GuiGraphics out = g;
        PoseStack ps = out.m_280168_();
        UltraUi.pushPalette();
        // The pose is pushed before try and popped in finally, so the z translate and any
        // matcher's scaling are undone even on a throw or a false result.
        ps.m_85836_();
        try {
            // A z of 0 skips the translate; any other value moves the redraw to that depth.
            if (z != 0) ps.m_252880_(0f, 0f, z);
            Family fam = DmzLook.family();
            // Every matcher gets the destination size as x1 - x0 by y1 - y0 plus the whole-pixel
            // source rectangle, and returns false for rectangles it does not know.
            boolean drawn = switch (kind) {
                case MENU_BIG -> menuBig(out, fam, x0, y0, x1 - x0, y1 - y0, u, v, uw, vh);
                case MENU_SMALL -> menuSmall(out, fam, x0, y0, x1 - x0, y1 - y0, u, v, uw, vh);
                case MENU_NPC -> menuNpc(out, fam, x0, y0, x1 - x0, y1 - y0, u, v, uw, vh);
                case QUEST_MENU -> questMenu(out, fam, x0, y0, x1 - x0, y1 - y0, u, v, uw, vh);
                case CHARACTER_BUTTONS -> characterButtons(out, fam, x0, y0, x1 - x0, y1 - y0, u, v, uw, vh);
                case MENU_BUTTONS -> menuButtons(out, fam, x0, y0, x1 - x0, y1 - y0, u, v, uw, vh);
                case NOEA_BUTTONS -> noeaButtons(out, fam, x0, y0, x1 - x0, y1 - y0, u, v, uw, vh);
                // Machine kinds are redrawn only while the current family is MACHINE; everywhere
                // else they go back to the mod.
                default -> kind >= MACHINE_FIRST && fam == Family.MACHINE
                        && DmzMachines.sprite(out, kind - MACHINE_FIRST, x0, y0, x1 - x0, y1 - y0, u, v);
            };
            // flush what was drawn when the graphics batch is managed
            if (drawn && ((GuiGraphicsAccessor) out).cysator$isManaged()) g.m_280262_();
            return drawn;
        } catch (RuntimeException e) {
            // Any runtime failure is reported together with the atlas and answered with false, so
            // the original sprite is drawn instead.
            DmzLook.failed("a sprite of " + atlas, e);
            return false;
        } finally {
            ps.m_85849_();
            UltraUi.popPalette();
        }
    }

    /** Whether the source rectangle is exactly the wanted one. */
    private static boolean is(int u, int v, int uw, int vh, int u2, int v2, int uw2, int vh2) {
        // All four values must match exactly, so the same origin drawn at a different size is not
        // recognised.
        return u == u2 && v == v2 && uw == uw2 && vh == vh2;
    }

    private static boolean menuBig(GuiGraphics out, Family fam, int x0, int y0,
            int pw, int ph, int u, int v, int uw, int vh) {
        if (is(u, v, uw, vh, 0, 0, 141, 213)) { // the panel body
            DmzLook.hit(DmzLook.Hook.SHEET_PANEL);
            DmzGlass.panel(out, fam.theme, x0, y0, pw, ph, fam.headed); return true;
        }
        if (is(u, v, uw, vh, 142, 22, 107, 21)) { // the title plate
            DmzLook.hit(DmzLook.Hook.SHEET_PLATE);
            // the tools screen's title may not fit: widen the plate, centred
            if (fam == Family.TOOLS) {
                int title = titleWidth();
                // With pw 107 and a title 100 wide, 110 > 77 holds, so tw = max(107, min(112,
                // 131)) = 112. The plate is then drawn at x0 + (107-112)/2 = x0 - 2, which keeps
                // it centred.
                if (title + 10 > pw - 30) {
                    int tw = Math.max(pw, Math.min(title + 12, 131));
                    DmzGlass.plate(out, fam.theme, x0 + (pw - tw) / 2, y0, tw, ph, false);
                    return true;
                }
            }
            DmzGlass.plate(out, fam.theme, x0, y0, pw, ph, true);
            return true;
        }
        if (is(u, v, uw, vh, 142, 0, 79, 21)
                || is(u, v, uw, vh, 0, 215, 149, 21)) {
            DmzLook.hit(DmzLook.Hook.SHEET_PLATE);
            DmzGlass.plate(out, fam.theme, x0, y0, pw, ph, false);
            return true;
        }
        // the four skill category tabs
        if (v == 44 && uw == 26 && vh == 32
                && (u == 142 || u == 170 || u == 198 || u == 226)) {
            DmzLook.hit(DmzLook.Hook.SHEET_TAB);
            // Tabs sit 28 apart in u, so 142, 170, 198 and 226 give tiles 0 to 3; the same numbers
            // are compared with openSkillTab.
            int tile = (u - 142) / 28;
            Mark m = switch (tile) { case 0 -> Mark.WING; case 1 -> Mark.COMET;
                case 2 -> Mark.FLAME; default -> Mark.BURST; };
            // A tab is drawn hovered when the pointer lies in its destination rectangle, and open
            // when its tile equals the screen's current category.
            DmzGlass.skillTab(out, fam.theme, m, x0, y0, pw, ph,
                    DmzLook.pointerOver(out, x0, y0, x0 + pw, y0 + ph),
                    tile == openSkillTab());
            return true;
        }
        return false;
    }

    private static int titleWidth() {
        Screen s = DmzLook.screen();
        Font font = Minecraft.m_91087_().f_91062_;
        // A missing screen or font gives a width of 0 instead of failing.
        return s == null || font == null ? 0 : UltraUi.width(font, s.m_96636_());
    }

    /**
     * Which tab is open - the {@code currentCategory} enum, by name; -1 when
     * it cannot be read.
     */
    private static int openSkillTab() {
        // DmzLook.peek is given the field name. Anything that is not an enum, including null,
        // yields -1, so no tab is marked open.
        Object cat = DmzLook.peek(DmzLook.screen(), "currentCategory");
        if (!(cat instanceof Enum<?> e)) return -1;
        // This order must match the tile order of the tabs in menuBig.
        return switch (e.name()) {
            case "SKILLS" -> 0;
            case "KI" -> 1;
            case "FORMS" -> 2;
            case "STRIKE" -> 3;
            default -> -1;
        };
    }

    private static boolean menuSmall(GuiGraphics out, Family fam, int x0, int y0,
            int pw, int ph, int u, int v, int uw, int vh) {
        if (is(u, v, uw, vh, 0, 0, 141, 94)
                || is(u, v, uw, vh, 0, 154, 141, 32)) {
            DmzLook.hit(DmzLook.Hook.SHEET_PANEL);
            DmzGlass.panel(out, fam.theme, x0, y0, pw, ph, false); return true;
        }
        // Widths 145 and 141 are both taken as the name plate. Only its position is passed, so the
        // plate's size is left to DmzGlass.namePlate.
        if (u == 0 && v == 95 && vh == 58 && (uw == 145 || uw == 141)) {
            DmzLook.hit(DmzLook.Hook.SHEET_PLATE);
            DmzGlass.namePlate(out, fam.theme, x0, y0); return true;
        }
        if (is(u, v, uw, vh, 142, 0, 79, 21)) {
            DmzLook.hit(DmzLook.Hook.SHEET_PLATE);
            DmzGlass.plate(out, fam.theme, x0, y0, pw, ph, false); return true;
        }
        return false;
    }

    private static boolean menuNpc(GuiGraphics out, Family fam, int x0, int y0,
            int pw, int ph, int u, int v, int uw, int vh) {
        if (is(u, v, uw, vh, 0, 0, 345, 273)) { // the dialogue window
            DmzLook.hit(DmzLook.Hook.SHEET_DIALOGUE);
            DmzGlass.dialogue(out, fam.theme, x0, y0, pw, ph); return true;
        }
        // Widths 346 and 345 at height 94 both count as the card. It goes through unstretched so
        // that an uneven pose scale does not distort it.
        if (u == 0 && v == 0 && vh == 94 && (uw == 346 || uw == 345)) {
            DmzLook.hit(DmzLook.Hook.SHEET_CARD);
            unstretched(out, x0, y0, pw, ph,
                    (xx, yy, w, h) -> DmzGlass.card(out, fam.theme, xx, yy, w, h));
            return true;
        }
        return false;
    }

    private static boolean questMenu(GuiGraphics out, Family fam, int x0, int y0,
            int pw, int ph, int u, int v, int uw, int vh) {
        // Accepts strips cut from the panel starting at u 0 or 1, 426 high and at least 282 wide.
        if (v == 1 && vh == 426 && u <= 1 && uw >= 282) {
            // which side the drawn part reaches to the sheet's edge
            boolean left = u < 1, right = !left && uw > 282;
            // left is set only for u 0; right is set only for u 1 with uw above 282. So u 1 with
            // uw 300 gives right alone, and u 1 with uw 282 gives neither.
            DmzLook.hit(DmzLook.Hook.SHEET_QUEST_PANEL);
            DmzGlass.questPanel(out, fam.theme, x0, y0, pw, ph, left, right); return true;
        }
        return false;
    }

    private static boolean characterButtons(GuiGraphics out, Family fam, int x0, int y0,
            int pw, int ph, int u, int v, int uw, int vh) {
        Theme th = fam.theme;

        // the wide button body; row 48 is the lit one
        if (u == 0 && uw == 74 && vh == 20 && (v == 28 || v == 48)) {
            DmzLook.hit(DmzLook.Hook.SHEET_BUTTON);
            DmzGlass.button(out, th, x0, y0, pw, ph, v == 48, false); return true;
        }
        if (uw == 10 && vh == 10 && (v == 0 || v == 10)) { // small icons
            // Columns missing from this table return false, so unknown icons stay with the mod.
            Mark m = switch (u) {
                case 102 -> Mark.EQUALS;
                case 0 -> Mark.PLUS;
                case 142 -> Mark.MINUS;
                case 10 -> Mark.CROSS;
                case 112 -> Mark.INFO;
                case 152 -> Mark.BOX;
                default -> null;
            };
            if (m == null) return false;
            DmzLook.hit(DmzLook.Hook.SHEET_ICON);
            // Row 10 is passed as the icon's second state, and only the cross at u 10 sets the
            // last flag.
            DmzGlass.icon(out, th, m, x0, y0, pw, ph, v == 10, u == 10); return true;
        }
        // left and right arrows; row 14 is the lit one
        if (uw == 8 && vh == 14 && (v == 0 || v == 14) && (u == 20 || u == 32)) {
            DmzLook.hit(DmzLook.Hook.SHEET_ICON);
            // u 32 selects the direction flag, and row 14 is passed as lit.
            DmzGlass.arrow(out, th, u == 32, x0, y0, pw, ph, v == 14); return true;
        }
        // the switch; row 0 is its on state
        if (u == 122 && uw == 20 && vh == 10 && (v == 0 || v == 10)) {
            DmzLook.hit(DmzLook.Hook.SHEET_SWITCH);
            // Row 0 is the on state; hover comes from the pointer test over the destination.
            DmzGlass.toggle(out, th, x0, y0, pw, ph, v == 0,
                    DmzLook.pointerOver(out, x0, y0, x0 + pw, y0 + ph)); return true;
        }
        // load in / load out
        if (uw == 20 && vh == 20 && (v == 0 || v == 20) && (u == 162 || u == 182)) {
            DmzLook.hit(DmzLook.Hook.SHEET_ICON);
            // u 162 is load in and u 182 is load out; row 20 is passed as the second state.
            DmzGlass.icon(out, th, u == 162 ? Mark.LOAD_IN : Mark.LOAD_OUT,
                    x0, y0, pw, ph, v == 20, false); return true;
        }
        return false;
    }

    /** The navigation tiles, each in the theme of the screen it opens, and the wide button. */
    private static boolean menuButtons(GuiGraphics out, Family fam, int x0, int y0,
            int pw, int ph, int u, int v, int uw, int vh) {
        // Tiles step 20 in u from 0 to 140. Columns 40 and 80 pass this test but map to no theme,
        // so they return false.
        if (uw == 20 && vh == 20 && (v == 0 || v == 20) && u % 20 == 0 && u <= 140) {
            Theme th = switch (u) {
                case 0 -> Family.STATS.theme;        case 20 -> Family.SKILLS.theme;
                case 60 -> Family.QUESTS.theme;      case 100 -> Family.SETTINGS.theme;
                case 120 -> Family.PARTY.theme;      case 140 -> Family.TRAINING.theme;
                default -> null;
            };
            if (th == null) return false;
            DmzLook.hit(DmzLook.Hook.SHEET_NAV);
            // A tile is marked selected when fam.tabU equals its u, and the PARTY tile at u 120
            // sets its own flag; 220 is passed through as given.
            DmzGlass.tabTile(out, th, x0, y0, pw, ph, v == 20, fam.tabU == u, u == 120, 220); return true;
        }
        if (is(u, v, uw, vh, 0, 50, 105, 20)) {
            DmzLook.hit(DmzLook.Hook.SHEET_BUTTON);
            // Hover here comes from the pointer, not from the sheet row.
            DmzGlass.button(out, fam.theme, x0, y0, pw, ph, DmzLook.pointerOver(out, x0, y0, x0 + pw, y0 + ph), false); return true;
        }
        return false;
    }

    /** The dialogue option buttons of noeabosses' sheet; row 49 is lit, row 89 the other marked state. */
    private static boolean noeaButtons(GuiGraphics out, Family fam, int x0, int y0,
            int pw, int ph, int u, int v, int uw, int vh) {
        // Rows 29, 49 and 89 are accepted; row 29 sets neither flag.
        if (u == 0 && uw == 74 && vh == 20 && (v == 29 || v == 49 || v == 89)) {
            DmzLook.hit(DmzLook.Hook.NOEA_BUTTON);
            boolean dark = v == 49, lit = v == 89;
            unstretched(out, x0, y0, pw, ph,
                    (xx, yy, w, h) -> DmzGlass.button(out, fam.theme, xx, yy, w, h, dark, lit));
            return true;
        }
        return false;
    }

    /**
     * Draws a piece so that a pose scaled unevenly on the two axes does not
     * stretch it: the scale is evened out to the smaller axis and the
     * rectangle resized to match. Evenly scaled or degenerate poses draw as
     * they are.
     */
    private static void unstretched(GuiGraphics out, int x0, int y0, int pw, int ph,
            SlotList p) {
        PoseStack pose = out.m_280168_();
        Matrix4f p0 = pose.m_85850_().m_252922_();
        // sx and sy are the lengths of the pose's x and y basis vectors, so a rotation leaves them
        // unchanged.
        float sx = (float) Math.sqrt(p0.m00() * p0.m00() + p0.m01() * p0.m01());
        float sy = (float) Math.sqrt(p0.m10() * p0.m10() + p0.m11() * p0.m11());
        float s = Math.min(sx, sy);
        // Scales within 2% of each other count as even: sx 2 and sy 2.03 differ by 0.03, which is
        // at most 0.0406. A near-zero s also draws unchanged, which avoids dividing by it.
        if (s < 1e-4f || Math.abs(sx - sy) <= 0.02f * Math.max(sx, sy)) {
            p.draw(x0, y0, pw, ph);
            return;
        }

        // With sx 3 and sy 2, s is 2, rx is 1.5 and ry is 1. The pose shrinks x by 1/1.5 and the
        // rectangle grows by 1.5, so both axes end at scale 2 at the same place, within rounding.
        float rx = sx / s, ry = sy / s; // per axis, back to the even scale
        // The extra scale is pushed and popped around the draw, so the caller's pose is left as it
        // was.
        pose.m_85836_();
        pose.m_85841_(1f / rx, 1f / ry, 1f);
        p.draw(Math.round(x0 * rx), Math.round(y0 * ry),
               Math.round(pw * rx), Math.round(ph * ry));
        pose.m_85849_();
    }

    @FunctionalInterface
    private interface SlotList {
        /**
         * Receives the adjusted rectangle, so the drawing lambdas must use these arguments rather
         * than the original x0, y0, pw and ph.
         */
        void draw(int x0, int y0, int pw, int ph);
    }
}
