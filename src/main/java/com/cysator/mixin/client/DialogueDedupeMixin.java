/*
 * Runs when the quest dialogue screen's init returns and removes from the screen each widget that
 * DialogueLayout.duplicates finds among the screen's children. Both init and m_7856_ are listed so
 * either name matches, and require = 0 lets the mixin apply to neither without failing.
 */
package com.cysator.mixin.client;

import com.cysator.client.DialogueLayout;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of init(), removes every widget that DialogueLayout reports as a duplicate.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 2000)
public abstract class DialogueDedupeMixin extends ScaledScreen {

    protected DialogueDedupeMixin(net.minecraft.network.chat.Component title) { super(title); }

    @Inject(method = {"init", "m_7856_"}, at = @At("RETURN"), require = 0)
    private void cysator$noSecondCopies(CallbackInfo ci) {
        // Each widget is passed to m_169411_; if duplicates finds none, nothing changes.
        for (AbstractWidget duplicate : DialogueLayout.duplicates(m_6702_())) {
            // Deregister the extra copy.
            this.m_169411_(duplicate);
        }
    }
}
