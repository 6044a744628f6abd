/*
 * Asks the user for one line of text. The edit box copies its contents into value on every edit.
 * The ok button and the Enter key work only while that text is not blank. accept strips the text,
 * goes back to parent and only then passes it to done. Because value is a field rather than widget
 * state, it outlives a rebuild of the widgets, so rebuilding keeps whatever was typed.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraUi;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A small modal with one text field, an optional note, and back/ok buttons. The stripped text is
 * handed to the callback once it is not blank, after returning to the parent screen.
 */
@OnlyIn(Dist.CLIENT)
public class SagaPromptScreen extends SagaScreen {

    private final Component question;
    private final Component note;
    /**
     * Character limit, passed straight to box.m_94199_.
     */
    private final int max;
    private final Consumer<String> done;

    private String value;
    private EditBox box;
    private UltraButton go;

    public SagaPromptScreen(Screen parent, Component title, Component question, Component note,
                            String initial, int max, Consumer<String> done) {
        super(title, parent);
        this.question = question;
        this.note = note;
        // A null initial becomes empty, so value is never null and the isBlank calls below cannot
        // throw.
        this.value = initial == null ? "" : initial;
        this.max = max;
        this.done = done;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // place must run before any widget is laid out, because left, top, w and h come from it.
        place(380, 200);
        int fx = left + 16;
        box = new UltraEditBox(this.f_96547_, fx, top + 70, w - 32, 18, question);
        box.m_94199_(max);
        // Seeding from value rather than initial keeps typed text if this method runs again.
        box.m_94144_(value);
        box.m_94151_(v -> {
            value = v;
            // go is created only after the responder is attached, so it may still be null, or
            // belong to an earlier layout, when the responder runs.
            if (go != null) go.f_93623_ = !v.isBlank();
        });
        m_142416_(box);
        m_264313_(box);

        int y = top + h - 28;
        Component no = Component.m_237115_("gui.cysator.saga_editor.back");
        Component yes = Component.m_237115_("gui.cysator.saga_editor.ok");
        m_142416_(new UltraButton(left + 14, y, buttonWidth(this.f_96547_, no), 18, no, UltraUi.Look.NORMAL, this::m_7379_));
        // Right-aligned: x is the right edge minus the 14 inset and the button's own width,
        // mirroring the back button's 14 inset on the left.
        go = new UltraButton(left + w - 14 - buttonWidth(this.f_96547_, yes), y, buttonWidth(this.f_96547_, yes), 18, yes, UltraUi.Look.ACCENT, this::accept);
        go.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.cysator.saga_editor.name_needed")));
        // Must be set here because the responder runs only on edits; for example, an initial of "
        // " leaves ok disabled.
        go.f_93623_ = !value.isBlank();
        m_142416_(go);
    }

    private void accept() {
        // Text of " a " reaches done as "a". The empty check stops a blank value from reaching
        // done by any route.
        String v = value.strip();
        if (!v.isEmpty()) {
            // The parent is restored before done runs, so a callback that opens another screen is
            // not overwritten by the parent.
            Minecraft.m_91087_().m_91152_(parent);
            done.accept(v);
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter or keypad Enter confirms when there is text
        if ((key == 257 || key == 335) && !value.isBlank()) {
            // Returning true keeps the key from reaching the base class handling.
            accept();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my) {
        // The question sits between top+46 and top+68, just above the box at top+70.
        UltraUi.paragraph(g, this.f_96547_, question, left + 16, top + 46, w - 32, top + 68, -1);
        if (note != null) {
            // The note fills the space from below the box down to top+h-34, just above the buttons
            // at top+h-28.
            UltraUi.paragraph(g, this.f_96547_, note, left + 16, top + 96, w - 32, top + h - 34, -6970952);
        }
    }
}
