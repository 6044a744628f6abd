/* Stand-in for Minecraft Forge (net.minecraftforge.client.gui.overlay), which cannot be had here: the own HUD parts of the game, in drawing order; here they draw nothing. */
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE("vignette"),
    SPYGLASS("spyglass"),
    HELMET("helmet"),
    FROSTBITE("frostbite"),
    PORTAL("portal"),
    HOTBAR("hotbar"),
    CROSSHAIR("crosshair"),
    BOSS_EVENT_PROGRESS("boss_event_progress"),
    PLAYER_HEALTH("player_health"),
    ARMOR_LEVEL("armor_level"),
    FOOD_LEVEL("food_level"),
    AIR_LEVEL("air_level"),
    MOUNT_HEALTH("mount_health"),
    JUMP_BAR("jump_bar"),
    EXPERIENCE_BAR("experience_bar"),
    ITEM_NAME("item_name"),
    SLEEP_FADE("sleep_fade"),
    POTION_ICONS("potion_icons"),
    DEBUG_TEXT("debug_text"),
    FPS_GRAPH("fps_graph"),
    RECORD_OVERLAY("record_overlay"),
    TITLE_TEXT("title_text"),
    SUBTITLES("subtitles"),
    SCOREBOARD("scoreboard"),
    CHAT_PANEL("chat_panel"),
    PLAYER_LIST("player_list");

    private final ResourceLocation id;
    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
        this.type = new NamedGuiOverlay(this.id, (gui, graphics, partialTick, width, height) -> { });
    }

    public ResourceLocation id() {
        return id;
    }

    /** The overlay as it stands in the list (it draws nothing here). */
    public NamedGuiOverlay type() {
        return type;
    }
}
