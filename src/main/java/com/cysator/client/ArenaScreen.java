/*
 * Scales a fixed-size pane to the window. Init computes a factor ui, divides the logical width and
 * height by it, and then calls build. Rendering pushes a scale of ui, so subclasses draw in pane
 * units, and every mouse entry point divides coordinates by the same ui before passing them on.
 * Subclasses override draw, clicked and scrolled, because the render, click and scroll entry
 * points are final.
 */
package com.cysator.client;

import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for the arena menus: scales a fixed-size pane to fit the window and hands drawing and mouse
 * input to subclasses in pane coordinates.
 */
public abstract class ArenaScreen extends Screen {
    private final int paneWidth;
    private final int paneHeight;
    /**
     * Recomputed on every init; render and mouse input both rely on its current value.
     */
    private float ui = 1f;

    protected ArenaScreen(Component title, int paneWidth, int paneHeight) {
        super(title);
        this.paneWidth = paneWidth;
        this.paneHeight = paneHeight;
    }

    private static float menuScale() {
        try {
            float chosen = ConfigManager.getUserConfig().getMenuScaleMultiplier();
            // Non-finite values give 1, and other values are clamped to 0.25 to 3. Any runtime or
            // linkage failure while reading the config also gives 1.
            return Float.isFinite(chosen) ? Math.max(0.25f, Math.min(3f, chosen)) : 1f;
        } catch (RuntimeException | LinkageError unavailable) { return 1f; }
    }

    /** Picks the scale: shrinks below 1 only when the pane does not fit, otherwise grows up to what fits. */
    @Override
    protected final void m_7856_() {
        int guiWidth = this.f_96541_ == null ? this.f_96543_ : this.f_96541_.m_91268_().m_85445_();
        int guiHeight = this.f_96541_ == null ? this.f_96544_ : this.f_96541_.m_91268_().m_85446_();
        // The largest scale that leaves 5 units of margin on every side of the pane.
        float fits = Math.min(guiWidth / (this.paneWidth + 10f), guiHeight / (this.paneHeight + 10f));
        // Grows with the square root of how many 320 by 240 areas fit, never below 1, times the
        // user's scale: a 640 by 480 GUI gives about 1.41.
        float wanted = (float) Math.sqrt(Math.max(1f, Math.min(guiWidth / 320f, guiHeight / 240f)))
                * menuScale();
        // fits 0.8 gives 0.8, fits 0.3 is held at 0.4, and fits 2 with wanted 1.41 gives 1.41.
        // While the pane fits, a user scale below 1 cannot shrink it under 1.
        this.ui = fits < 1f ? Math.max(0.4f, fits) : Math.max(1f, Math.min(wanted, fits));
        // Rounded up so the scaled content covers the whole window; build then centres the pane
        // using these sizes.
        this.f_96543_ = Math.max(1, (int) Math.ceil(guiWidth / this.ui));
        this.f_96544_ = Math.max(1, (int) Math.ceil(guiHeight / this.ui));
        this.f_96547_ = ArenaLook.font();
        build();
    }

    protected abstract void build();

    @Override
    public final void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(this.ui, this.ui, 1f);
        // Mouse coordinates are divided by ui and truncated, so they match what the subclass
        // draws.
        draw(g, (int) (mouseX / this.ui), (int) (mouseY / this.ui), partialTick);
        g.m_280168_().m_85849_();
    }

    /** Draws in pane coordinates; by default renders the screen as usual. */
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    protected boolean clicked(double x, double y, int button) {
        return super.m_6375_(x, y, button);
    }

    protected boolean scrolled(double x, double y, double delta) {
        return super.m_6050_(x, y, delta);
    }

    // mouse input is converted into pane coordinates
    @Override public final boolean m_6375_(double mouseX, double mouseY, int button) {
        return clicked(mouseX / this.ui, mouseY / this.ui, button);
    }

    @Override public final boolean m_6050_(double mouseX, double mouseY, double delta) {
        return scrolled(mouseX / this.ui, mouseY / this.ui, delta);
    }

    /**
     * Release, drag and move also receive pane coordinates, and drag distances are scaled the same
     * way.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mouseX / this.ui, mouseY / this.ui, button);
    }

    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.m_7979_(mouseX / this.ui, mouseY / this.ui, button, dragX / this.ui, dragY / this.ui);
    }

    @Override public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(mouseX / this.ui, mouseY / this.ui);
    }
}
