/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial), which cannot be had here: the adapter of a utility-menu slot to a radial node (a mixin target). */
package com.dragonminez.client.gui.radial;

public class IUtilityMenuSlotAdapter {
}
