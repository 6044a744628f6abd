/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.commands), which cannot be had here: the mod's permission levels. */
package com.dragonminez.server.commands;

import net.minecraft.commands.CommandSourceStack;

public class DMZPermissions {
    /** The admin permission: op level 2. */
    public static final int ADMIN = 2;

    public static boolean hasPermission(CommandSourceStack source, int level) { return source != null && source.m_6761_(level); }
}
