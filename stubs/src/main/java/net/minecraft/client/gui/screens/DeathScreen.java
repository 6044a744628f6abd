/* Stand-in for Minecraft (net.minecraft.client.gui.screens), which cannot be had here: the death screen (a title and its
   cause) with its Respawn button, which asks the server to bring the player back. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.respawn"), b -> f_96541_.f_91074_.m_7583_())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 30, 0xFFFFFF);
        if (causeOfDeath != null) g.m_280653_(f_96547_, causeOfDeath, f_96543_ / 2, 85, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6913_() { return false; }
}
