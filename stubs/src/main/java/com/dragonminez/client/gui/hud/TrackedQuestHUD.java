/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.hud), which cannot be had here: the tracked-quest HUD panel (a mixin target). */
package com.dragonminez.client.gui.hud;

public class TrackedQuestHUD {
}
