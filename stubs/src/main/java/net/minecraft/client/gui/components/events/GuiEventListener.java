/* Stand-in for Minecraft (net.minecraft.client.gui), which cannot be had here: an element that takes mouse and key input. */
package net.minecraft.client.gui.components.events;

/**
 * Every input callback defaults to doing nothing or returning false; implementers must supply only
 * the focus setter and getter.
 */
public interface GuiEventListener {
    default void m_94757_(double mouseX, double mouseY) {}
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }
    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }
    default boolean m_7933_(int key, int scan, int modifiers) { return false; }
    default boolean m_7920_(int key, int scan, int modifiers) { return false; }
    default boolean m_5534_(char c, int modifiers) { return false; }
    default boolean m_5953_(double mouseX, double mouseY) { return false; }
    void m_93692_(boolean focused);
    boolean m_93696_();
}
