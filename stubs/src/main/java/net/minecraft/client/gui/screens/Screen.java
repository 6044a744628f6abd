/* Stand-in for Minecraft (net.minecraft.client.gui.screens), which cannot be had here: a screen with its widgets;
 * clicks go to the widget under the point, keys and typing to the focused one. Nothing is drawn. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component f_96539_;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    protected final List<Renderable> f_169369_ = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private Component deferredTooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    // ---- host-facing ----

    /** The widgets of this screen (its children that are widgets), in the order they were added. */
    public List<AbstractWidget> hostWidgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener c : children) if (c instanceof AbstractWidget w) out.add(w);
        for (Renderable r : f_169369_) if (r instanceof AbstractWidget w && !out.contains(w)) out.add(w);
        return out;
    }

    /** The visible widgets with their label text, one "label" per widget (empty labels left out). */
    public List<String> hostLabels() {
        List<String> out = new ArrayList<>();
        for (AbstractWidget w : hostWidgets()) if (w.f_93624_ && !w.hostLabel().isEmpty()) out.add(w.hostLabel());
        return out;
    }

    /** The first visible widget whose label is the text (ignoring case), else the first whose label holds it; or null. */
    public AbstractWidget hostFind(String label) {
        String want = label.trim().toLowerCase();
        for (AbstractWidget w : hostWidgets()) if (w.f_93624_ && w.hostLabel().trim().toLowerCase().equals(want)) return w;
        for (AbstractWidget w : hostWidgets()) if (w.f_93624_ && w.hostLabel().toLowerCase().contains(want)) return w;
        return null;
    }

    /** Clicks the middle of the widget with this label (in the widget's own coordinates, so a screen that scales the
     *  mouse does not move the click off it) and focuses it, as the screen's click on it does. False if none took it. */
    public boolean hostClick(String label) {
        AbstractWidget w = hostFind(label);
        if (w == null) return false;
        double x = w.m_252754_() + w.m_5711_() / 2.0, y = w.m_252907_() + w.m_93694_() / 2.0;
        boolean took = w.m_6375_(x, y, 0);
        if (took && children.contains(w)) m_7522_(w);
        w.m_6348_(x, y, 0);
        return took;
    }

    /** Types the text into the screen (into the focused widget), one character at a time. */
    public void hostType(String text) {
        for (char c : text.toCharArray()) m_5534_(c, 0);
    }

    /** Scrolls the mouse wheel at a point, between Forge's MouseScrolled events, as the game's mouse does. */
    public boolean hostScroll(double x, double y, double delta) {
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(this, x, y, delta))) return true;
        boolean took = m_6050_(x, y, delta);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Post(this, x, y, delta));
        return took;
    }

    /** Presses and lets go of a key (a GLFW key code) on this screen. */
    public boolean hostKey(int key) {
        boolean took = m_7933_(key, 0, 0);
        m_7920_(key, 0, 0);
        return took;
    }

    // ---- building ----

    /** Builds the screen for a client at a GUI size. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void m_7856_() {}

    public <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    public <T extends GuiEventListener> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable r) f_169369_.remove(r);
        children.remove(listener);
        if (focused == listener) focused = null;
    }

    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> m_6702_() { return children; }

    // ---- drawing and life ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(f_169369_)) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** A tooltip drawn after this frame's screen: its text is kept in the frame once the screen is drawn. */
    public void m_257404_(Component tooltip) { deferredTooltip = tooltip; }

    /** Host-facing (the frame calls it after drawing the screen): keeps the deferred tooltip's text, then forgets it. */
    public void hostDrawDeferred(GuiGraphics g) {
        if (deferredTooltip != null) g.m_280614_(f_96547_, deferredTooltip, 0, 0, -1, true);
        deferredTooltip = null;
    }

    /** Draws the background: nothing is drawn; Forge's BackgroundRendered event is posted, as the game does. */
    public void m_280273_(GuiGraphics g) {
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(this, g));
    }

    public void m_86600_() {}
    public void m_7861_() {}
    public boolean m_7043_() { return true; }
    public boolean m_6913_() { return true; }

    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    public Component m_96636_() { return f_96539_; }

    public static boolean m_96638_() { return false; }

    // ---- input ----

    public GuiEventListener m_7222_() { return focused; }

    protected void m_264313_(GuiEventListener listener) { m_7522_(listener); }

    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    @Override public void m_93692_(boolean focused) {}
    @Override public boolean m_93696_() { return true; }

    public boolean m_7282_() { return dragging; }
    public void m_7897_(boolean dragging) { this.dragging = dragging; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener c : new ArrayList<>(children)) {
            if (c.m_6375_(mouseX, mouseY, button)) {
                m_7522_(c);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        for (GuiEventListener c : new ArrayList<>(children)) if (c.m_5953_(mouseX, mouseY) && c.m_6348_(mouseX, mouseY, button)) return true;
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener c : new ArrayList<>(children)) if (c.m_5953_(mouseX, mouseY) && c.m_6050_(mouseX, mouseY, delta)) return true;
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        return focused != null && focused.m_7920_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }
}
