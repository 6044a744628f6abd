/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.quest), which cannot be had here:
   a quest pop-up with a title, a description and a tone (drawn as plain text). */
package com.dragonminez.client.gui.quest;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

public class StoryToast implements Toast {
    public enum Tone { INFO, PROGRESS, SUCCESS, FAILURE }

    private final Component title, description;
    private final Tone tone;

    public StoryToast(Component title, Component description, Tone tone) {
        this.title = title;
        this.description = description;
        this.tone = tone;
    }

    public Component getTitle() { return title; }
    public Component getDescription() { return description; }
    public Tone getTone() { return tone; }

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long shownMs) {
        return shownMs < 5000L ? Visibility.SHOW : Visibility.HIDE;
    }
}
