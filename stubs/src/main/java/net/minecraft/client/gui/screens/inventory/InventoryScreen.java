/* Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory), which cannot be had here: the player's inventory
 * screen; the doll drawing does nothing. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), net.minecraft.network.chat.Component.m_237115_("container.crafting"));
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {}

    /**
     * These draw nothing here, while the game draws the entity at the given point and scale.
     */
    public static void m_274545_(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {}

    public static void m_280432_(GuiGraphics g, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {}
}
