/*
 * Reskins widgets and backgrounds on screens that DmzLook classes as plain, plus three named link
 * buttons. takes() decides for each button or text field, and button() repaints an accepted
 * button. fieldFill() handles single frame fills of the EditBox held in the shared field static:
 * it swallows the border fills and turns the background fill into an inset. label() remaps one
 * grey colour, and behind() paints panes under plain screens on Forge's BackgroundRendered event.
 * Each paint pushes the UltraUi palette, sets a theme and pops the palette in finally, so a paint
 * that throws cannot leave its theme set for later drawing.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.NoeaLook;
import com.cysator.client.ui.UltraUi;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The plain screens' buttons, text fields, labels and panes, painted in the
 * Ultra look: vanilla widgets on plain screens and dMZ's link buttons get the
 * rune button, vanilla text fields the inset dent, dMZ's grey labels a light
 * colour, and the plain screens a pane behind them.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DmzWidgets {

    private DmzWidgets() {}

    /**
     * The three verdicts kindOf returns; they are cached boxed in KINDS.
     */
    private static final int NOT_OURS = 0;
    private static final int PLAIN_WIDGET = 1;
    private static final int LINK = 2;

    /** Verdicts cached by exact class: vanilla widgets by package prefix, dMZ's link buttons by name. */
    private static final Map<Class<?>, Integer> KINDS = new IdentityHashMap<>();

    /**
     * Classifies a widget class by its full name and caches the verdict. The identity map keys on
     * the exact Class object, so each subclass gets its own entry and is judged by its own name,
     * not its parent's. A subclass of a vanilla widget that lives in another package is therefore
     * NOT_OURS.
     */
    private static int kindOf(Class<?> type) {
        Integer known = KINDS.get(type);
        if (known != null) return known;
        String name = type.getName();
        int kind;
        // A prefix match, so nested and anonymous classes inside net.minecraft packages also count
        // as plain widgets.
        if (name.startsWith("net.minecraft.")) kind = PLAIN_WIDGET;
        else if (name.equals("com.dragonminez.client.gui.buttons.DiscordTitleButton")
                || name.equals("com.dragonminez.client.gui.buttons.PatreonTitleButton")
                || name.equals("com.dragonminez.client.gui.buttons.IconButton")) {
            kind = LINK;
        } else kind = NOT_OURS;
        KINDS.put(type, kind);
        return kind;
    }

    /** Whether this button is reskinned: vanilla widgets only on plain screens, link buttons not while a NoeaLook screen is open. */
    public static boolean takes(AbstractButton button) {
        int kind = kindOf(button.getClass());
        // Vanilla widgets need a plain screen, but link buttons pass this line whatever the screen
        // family.
        if (kind == NOT_OURS || (kind == PLAIN_WIDGET && !DmzLook.plain)) return false;
        if (!DmzLook.on()) return false;
        // By here kind is PLAIN_WIDGET or LINK. A link button is refused only when NoeaLook is on
        // and one of its screens is open.
        return kind == PLAIN_WIDGET || !NoeaLook.on() || !NoeaLook.noeaScreenOpen();
    }

    /** Paint the button's own shape in the army's runes and draw its own label over it. */
    public static void button(GuiGraphics g, AbstractButton button, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        boolean link = kindOf(button.getClass()) == LINK;
        // The palette is pushed before the theme changes and popped in finally, so the caller's
        // palette comes back even if painting throws.
        UltraUi.pushPalette();
        try {
            // Link buttons always use the ULTRA theme; plain widgets follow DmzLook's current
            // theme.
            UltraUi.theme(link ? UltraUi.Theme.ULTRA : DmzLook.theme());
            boolean active = button.f_93623_;
            // A disabled button never shows as hovered.
            boolean hovered = active && button.m_198029_();
            // alpha is clamped to 0..1 before it tints the paint and the label, so 1.4 becomes 1
            // and -0.2 becomes 0.
            float a = Math.max(0f, Math.min(1f, alpha));
            g.m_280246_(1f, 1f, 1f, a);
            UltraUi.button(g, button.m_252754_(), button.m_252907_(),
                    button.m_5711_(), button.m_93694_(),
                    active ? UltraUi.Look.NORMAL : UltraUi.Look.DISABLED, hovered);
            // Resets the shader colour so the tint does not carry into the label or any later
            // draw.
            g.m_280246_(1f, 1f, 1f, 1f);
            // The label fades with the rune paint: its alpha comes from the same strength.
            int color = !active ? 0x6C7587 : hovered ? 0xFFFFFF : 0xE4ECF6;
            // The label's alpha byte is ceil(a*255) shifted to the top. For a = 0.5 that is
            // ceil(127.5) = 128, so a resting active label is 0x80E4ECF6; at a = 0 the top byte is
            // 0.
            button.m_280139_(g, mc.f_91062_, color | ((int) Math.ceil(a * 255f) << 24));
            DmzLook.hit(link ? DmzLook.Hook.LINK_BUTTON : DmzLook.Hook.PLAIN_BUTTON);
        } finally {
            UltraUi.popPalette();
        }
    }

    /** Vanilla text fields on plain screens are reskinned. */
    public static boolean takes(EditBox box) {
        // The cheap flag is checked first. Only vanilla EditBox classes on plain screens qualify,
        // never subclasses from other packages.
        return DmzLook.plain && kindOf(box.getClass()) == PLAIN_WIDGET && DmzLook.on();
    }

    /**
     * Decides a fill of the current text field's frame: the black fill the width
     * of the box is replaced by the inset dent (and the focus seam), and the white
     * or grey border fill two pixels wider than the box is swallowed. Returns
     * whether the fill was taken.
     */
    public static boolean fieldFill(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        // Copied to a local so the lambda below captures one fixed reference, even if the static
        // changes.
        EditBox field = DmzWidgets.field;
        if (field == null) return false;
        // The border colours: focused white and resting grey.
        if (colour == -1 || colour == -6250336) return x2 - x1 == field.m_5711_() + 2;
        // Only the opaque black fill exactly m_5711_() wide becomes the dent. Any other fill
        // returns false and is drawn as normal.
        if (colour != -16777216 || x2 - x1 != field.m_5711_()) return false;
        UltraUi.pushPalette();
        try {
            UltraUi.Theme t = DmzLook.theme();
            UltraUi.theme(t);
            UltraUi.batch(g, () -> {
                // The inset grows one pixel on every side, covering where the swallowed border
                // would have been.
                UltraUi.inset(g, x1 - 1, y1 - 1, (x2 - x1) + 2, (y2 - y1) + 2);
                if (field.m_93696_()) {
                    // The seam colour is the theme accent mixed 35% toward white, fully opaque.
                    int hi = UltraUi.argb(255, UltraUi.mix(t.accent, 0xFFFFFF, 0.35f));
                    // A seam under the focused box, fading out towards both ends.
                    float mid = (x1 + x2) / 2f;
                    // The left half runs from transparent (same RGB, alpha 0) at x1+2 up to full
                    // at the centre, and the right half runs back down to x2-2. For x1 = 10 and x2
                    // = 210: mid is 110 and each half spans 98, on row y2.
                    UltraUi.horizontal(g, x1 + 2, y2, mid - x1 - 2, 1f, hi & 0x00FFFFFF, hi);
                    UltraUi.horizontal(g, mid, y2, (x2 - 2) - mid, 1f, hi, hi & 0x00FFFFFF);
                }
            });
            DmzLook.hit(DmzLook.Hook.PLAIN_FIELD);
            return true;
        } catch (RuntimeException dented) {
            DmzLook.failed("a text field", dented);
            return false;
        } finally {
            UltraUi.popPalette();
        }
    }

    /** The text field whose frame is being drawn now, or null. */
    public static EditBox field;

    /** dMZ's grey label colour. */
    private static final int LABEL_GREY = 0x404040;

    /** dMZ's grey label colour becomes a light one; every other colour passes. */
    public static int label(int rgb) {
        // Only the RGB bits are compared, so 0x404040 matches with any alpha. The replacement is
        // always opaque, so the input's own alpha is dropped.
        if ((rgb & 0xFFFFFF) == LABEL_GREY) {
            DmzLook.hit(DmzLook.Hook.PLAIN_LABEL);
            return 0xFFD5DCEC;
        }
        return rgb;
    }

    /** Paints a pane, and for the config screens a list inset, behind a plain screen. */
    @SubscribeEvent
    public static void behind(ScreenEvent.BackgroundRendered e) {
        Screen screen = e.getScreen();
        // Only plain-family screens, and only while the look is on; every other screen keeps its
        // usual background.
        if (!DmzLook.on() || DmzLook.familyOf(screen) != DmzLook.Family.PLAIN) return;
        GuiGraphics g = e.getGuiGraphics();
        int sw = screen.f_96543_;
        int sh = screen.f_96544_;
        UltraUi.pushPalette();
        try {
            // Uses the PLAIN family's fixed theme rather than DmzLook.theme().
            UltraUi.Theme t = DmzLook.Family.PLAIN.theme;
            // Matches on the simple class name, so a class with the same simple name in any
            // package takes the same branch.
            switch (screen.getClass().getSimpleName()) {
                case "DMZModConfigScreen" -> {
                    // A pane at most 336 wide, centred and kept 2 px inside each edge. For sw 400
                    // that gives l = 32 and r = 368; for sw 300 it clamps to l = 2 and r = 298.
                    int l = Math.max(2, sw / 2 - 168);
                    int r = Math.min(sw - 2, sw / 2 + 168);
                    pane(g, t, l, 2, r - l, sh - 6, 19);
                    // The list sits at least 3 px inside the pane's sides and runs from y 38 to
                    // sh-39. For sw 400 it spans x 44 to 362.
                    list(g, t, Math.max(l + 3, sw / 2 - 156), 38, Math.min(r - 3, sw / 2 + 162), sh - 39);
                }
                case "DMZConfigEditScreen" -> {
                    // Nearly the full screen, with the same 19 px head as the mod config screen.
                    pane(g, t, 1, 2, sw - 2, sh - 6, 19);
                    list(g, t, 6, 30, sw - 3, sh - 39);
                }
                // Any other plain screen gets a centred pane.
                default -> {
                    // A centred pane at most 344 by 180. For a 427 by 240 screen: l = 213-172 =
                    // 41, top = 120-92 = 28 and b = 208, so the width is min(425, 385) - 41 = 344
                    // and the height is 180.
                    int l = Math.max(2, sw / 2 - 172);
                    int top = Math.max(2, sh / 2 - 92);
                    int b = Math.min(sh - 2, sh / 2 + 88);
                    pane(g, t, l, top, Math.min(sw - 2, sw / 2 + 172) - l, b - top, 20);
                }
            }
            DmzLook.hit(DmzLook.Hook.PLAIN_PANE);
        } catch (RuntimeException broken) {
            // Reported to DmzLook.failed and then swallowed, so the screen itself still renders.
            DmzLook.failed("a plain screen's pane", broken);
        } finally {
            UltraUi.popPalette();
        }
    }

    /**
     * Draws a framed pane, its backdrop and a head light of height head, and skips panes under 40
     * px in either direction. It sets the theme without pushing the palette; behind() calls it
     * inside its own push and pop.
     */
    public static void pane(GuiGraphics g, UltraUi.Theme t,
                            int x, int y, int w, int h, int head) {
        if (w < 40 || h < 40) return;
        UltraUi.theme(t);
        UltraUi.batch(g, () -> {
            UltraUi.pane(g, x, y, w, h);
            // The backdrop goes down after the body and before the head's light.
            UltraUi.backdrop(g, t, x + 2, y + 9, w - 4, h - 18);
            DmzGlass.headLight(g, t, x, y, w, head);
        });
    }

    /** An inset behind a list, skipped when the area is too small. */
    private static void list(GuiGraphics g, UltraUi.Theme t, int x1, int y1, int x2, int y2) {
        // Lists narrower than 30 px or shorter than 16 px get no inset.
        if (x2 - x1 < 30 || y2 - y1 < 16) return;
        UltraUi.theme(t);
        UltraUi.inset(g, x1, y1, x2 - x1, y2 - y1);
    }
}
