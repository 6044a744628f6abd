/*
 * A centred menu that shows one button per Service, plus a back button that returns to the parent
 * screen. m_7856_ sizes the panel to the widest label and stacks the rows, shrinking the row pitch
 * to fit the screen height. The render method draws the panel and a title, in the accent colour
 * when one was given, inside the UI scale.
 */
package com.cysator.client;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A menu listing Whis's services as buttons, with a back button to the parent screen.
 */
@OnlyIn(Dist.CLIENT)
public class WhisServicesScreen extends ScaledScreen {

    /**
     * An inactive service gets a locked button that shows lockedWhy. The action is handed to the
     * button.
     */
    public record Service(Component label, boolean active, Component lockedWhy, Runnable action) {}

    private final Screen parent;
    private final List<Service> services;
    private int left;
    private int top;
    private int w;
    private int h;
    /**
     * Zero means no accent: the first constructor leaves both colours at 0, which keeps the
     * default title colour and palette.
     */
    private int accent;
    private int second;

    public WhisServicesScreen(Screen parent, List<Service> services) {
        super(Component.m_237115_("gui.cysator.whis_services.title"));
        this.parent = parent;
        this.services = services;
    }

    /**
     * Variant with its own title and accent colours, for reuse by other service halls.
     */
    public WhisServicesScreen(Screen parent, List<Service> services,
                              Component title, int accent, int second) {
        super(title);
        this.parent = parent;
        this.services = services;
        // The mask drops any alpha byte. A colour of pure black then counts as no accent.
        this.accent = accent & 0xFFFFFF;
        this.second = second & 0xFFFFFF;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The title's width minus 20 serves as the starting minimum for the widest label.
        int widest = UltraUi.width(f_96547_, f_96539_) - 20;
        for (Service service : services) {
            widest = Math.max(widest, UltraUi.width(f_96547_, service.label()));
        }
        // Wide enough for the longest label plus margins, clamped to the screen.
        w = Math.max(150, Math.min(getUiWidth() - 12, widest + 14 + 36));
        int count = Math.max(1, services.size());
        // The pitch stays between 19 and 24. For example, a UI height of 300 with 5 services gives
        // (300 - 78) / 5 = 44, clamped to 24; a height of 150 gives 14, raised to 19.
        int pitch = Math.max(19, Math.min(24, (getUiHeight() - 8 - 44 - 26) / count));
        // Buttons are at most 20 tall and always leave 2 pixels of gap, so a pitch of 19 gives 17.
        int tall = Math.min(20, pitch - 2);
        // 44 covers the title area and 26 leaves room for the back button below the rows.
        h = 44 + count * pitch + 26;
        left = (getUiWidth() - w) / 2;
        top = Math.max(4, (getUiHeight() - h) / 2);
        int y = top + 34;
        int rowWidth = w - 36;
        for (Service service : services) {
            UltraButton button = new UltraButton(left + 18, y, rowWidth, tall,
                    service.label(), UltraUi.Look.NORMAL, service.action());
            if (!service.active()) {
                button.locked(service.lockedWhy());
            } else if (UltraUi.width(f_96547_, service.label()) > rowWidth - 8) {
                // Labels too wide for the button show in full on hover.
                button.m_257544_(Tooltip.m_257550_(service.label()));
            }
            m_142416_(button);
            y += pitch;
        }
        m_142416_(new UltraButton(left + 18, y + 2, w - 36, 18,
                Component.m_237115_("gui.cysator.angel_staff.back"), UltraUi.Look.NORMAL,
                () -> Minecraft.m_91087_().m_91152_(parent)));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        // The mouse is converted into UI coordinates before super draws the widgets, so they
        // hover-test in the scaled space.
        mx = (int) toUiX(mx);
        my = (int) toUiY(my);
        beginUiScale(g);
        UltraUi.panel(g, UltraUi.Theme.ANGEL, left, top, w, h);
        if (accent != 0) UltraUi.colours(accent, second);
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 14,
                accent != 0 ? 0xFF000000 | UltraUi.mix(accent, 0xFFFFFF, 0.35F) : 0xFFFFD35A);
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
