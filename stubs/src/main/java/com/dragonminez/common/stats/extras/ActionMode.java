/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.extras), which cannot be had here. */
package com.dragonminez.common.stats.extras;

public enum ActionMode {
    FORM, STACK, FUSION, RACIAL
}
