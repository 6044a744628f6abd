/* Stand-in for Minecraft (net.minecraft.commands), which cannot be had here: what a command's feedback is sent to. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message);
    boolean acceptsSuccess();
    boolean acceptsFailure();
    boolean shouldInformAdmins();

    CommandSource NULL = new CommandSource() {
        @Override public void m_213846_(Component message) { }
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };
}
