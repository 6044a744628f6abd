/*
 * Shows the staff's keeping menu, with the staff's own slots drawn above the player's inventory.
 * Its height comes from the menu's place count, so a staff with more places gets a taller panel.
 * The background draws the framed panel, the title, the count line, the label over your inventory
 * and a frame behind each slot, all inside a palette push and pop, and the stock labels are
 * switched off. A mod-bus subscriber registers the screen during client setup, but only if the
 * menu type exists.
 */
package com.cysator.client.staff;

import com.cysator.client.ui.UltraUi;
import com.cysator.divine.staff.StaffKeeping;
import com.cysator.divine.staff.StaffPocketMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** The staff's keeping screen: its own slots above your inventory. */
@OnlyIn(Dist.CLIENT)
public class StaffPocketScreen extends AbstractContainerScreen<StaffPocketMenu> {

    public StaffPocketScreen(StaffPocketMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Fixed width, while the height tracks places through the same helper that the menu uses.
        this.f_97726_ = 186;
        this.f_97727_ = StaffPocketMenu.height(menu.places());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop goes first, then the container and its slots, then the hovered-slot pass
        // over everything else.
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The screen's left and top corner, to which every slot position below is relative.
        int x = f_97735_, y = f_97736_;
        UltraUi.pushPalette();
        UltraUi.panel(g, UltraUi.Theme.ANGEL, x, y, f_97726_, f_97727_);
        UltraUi.centered(g, f_96547_, f_96539_, x + f_97726_ / 2, y + 12, 0xFFFFD35A);
        UltraUi.centered(g, f_96547_, Component.m_237110_(
                "gui.cysator.angel_staff.keeping_places", f_97732_.places()),
                x + f_97726_ / 2, y + 24, 0xFF20E0FF);
        // Placed 11 pixels above the inventory's top row, which itself moves with the number of
        // places.
        UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.angel_staff.keeping_yours"),
                x + 12 + 1,
                y + StaffPocketMenu.inventoryTop(f_97732_.places()) - 11, 0xFF95A1B8);
        for (Slot slot : f_97732_.f_38839_) {
            // Each frame starts one pixel up and to the left of the slot and is 18 pixels square,
            // one pixel wider than a 16-pixel item on every side.
            UltraUi.inset(g, x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, 18, 18);
        }
        // Paired with pushPalette above, so any palette change made inside this draw is undone.
        UltraUi.popPalette();
    }

    // No stock title or inventory labels: the background draws its own.
    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {}

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerPocketScreen(FMLClientSetupEvent event) {
            // Runs through the setup event's queued-work hook, and when the menu type is null no
            // screen is registered, so the menu opens with no screen of its own.
            event.enqueueWork(() -> {
                if (StaffKeeping.type() != null) {
                    MenuScreens.m_96206_(StaffKeeping.type(), StaffPocketScreen::new);
                }
            });
        }
    }
}
