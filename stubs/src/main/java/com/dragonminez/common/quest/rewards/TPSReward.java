/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   a quest reward of training points, scaled by a reward multiplier. */
package com.dragonminez.common.quest.rewards;

import net.minecraft.network.chat.Component;

public class TPSReward {
    private final int amount;

    public TPSReward(int amount) { this.amount = amount; }

    public int getAmount() { return amount; }
    public int scaledAmount(double factor) { return (int) Math.round(amount * factor); }
    public Component getDescription() { return getDescription(1.0D); }
    public Component getDescription(double factor) { return Component.m_237110_("gui.dragonminez.quests.rewards.tps", scaledAmount(factor)); }
}
