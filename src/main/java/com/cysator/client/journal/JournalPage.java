/*
 * Base for one journal chapter; it holds the owning screen and passes its font and body tag
 * through. Subclasses must draw, while init, click and scroll default to doing nothing and report
 * the event as unhandled.
 */
package com.cysator.client.journal;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 修士册中一章的画法。
 */
@OnlyIn(Dist.CLIENT)
abstract class JournalPage {
    /**
     * The screen shared with subclasses, which they use for layout bounds, buttons and hints.
     */
    final JournalScreen s;

    JournalPage(JournalScreen screen) {
        this.s = screen;
    }

    Font font() {
        return s.font();
    }

    CompoundTag body() {
        return s.body();
    }

    /**
     * 以 "@" 开头的文本按翻译键处理（去掉 "@"），否则按原文显示。
     */
    static Component arg(String written) {
        // For example "@regimen.cysator.proving" becomes the translation of
        // regimen.cysator.proving, while a player name passes through as literal text.
        return written.startsWith("@")
            ? Component.m_237115_(written.substring(1)) : Component.m_237113_(written);
    }

    void init() {
    }

    abstract void draw(GuiGraphics g, int mx, int my);

    /** 返回本章是否处理了这次点击。 */
    boolean click(double mx, double my) {
        return false;
    }

    boolean scroll(double mx, double my, double delta) {
        return false;
    }
}
