/* Stand-in for Minecraft (net.minecraft.client.gui.screens.controls), which cannot be had here: the key binds screen, with a Done button back. */
package net.minecraft.client.gui.screens.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.m_237115_("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void m_7856_() {
        // Only Done is added here; the game's screen also lists every key bind so it can be
        // changed.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ - 29, 200, 20).m_253136_());
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(lastScreen); }
}
