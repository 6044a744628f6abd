/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial.nodes), which cannot be had here: the radial forms node builder (a mixin target). */
package com.dragonminez.client.gui.radial.nodes;

public class RadialForms {
}
