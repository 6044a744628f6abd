/* Stand-in for Minecraft (net.minecraft.client.gui.screens), which cannot be had here: the chat line; Enter sends what is
 * typed (a line starting with "/" as a command) through the client's connection and closes the screen. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox f_95573_;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        f_95573_ = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237115_("chat.editBox"));
        f_95573_.m_94199_(256);
        f_95573_.m_94144_(initial);
        m_7787_(f_95573_);
        m_7522_(f_95573_);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            m_241797_(f_95573_.m_94155_(), true);
            f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    /** Sends a typed line: "/..." as a command, else as chat. */
    public boolean m_241797_(String line, boolean addToHistory) {
        line = line.trim();
        if (line.isEmpty()) return true;
        if (addToHistory) f_96541_.f_91065_.m_93076_().m_93783_(line);
        var connection = f_96541_.m_91403_();
        if (connection == null) return true;
        if (line.startsWith("/")) connection.m_246623_(line.substring(1));
        else connection.m_246175_(line);
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }
}
