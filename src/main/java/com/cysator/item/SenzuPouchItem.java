/*
 * A pouch that holds up to CAPACITY senzu beans as an integer in its tag. Sneak-use first moves
 * loose beans from the inventory into the pouch, and when none move it hands one bean back out.
 * Plain use eats a bean: it fully restores health, energy and stamina, then puts both the bean
 * item and the pouch on the configured cooldown. The stored count is clamped on every read and
 * write, and it drives the tooltip and the item bar.
 */
package com.cysator.item;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.passives.PassiveEventHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class SenzuPouchItem extends Item {

    public static final int CAPACITY = 10;
    private static final String BEANS = "cysator_beans";

    public SenzuPouchItem() {
        super(new Properties().m_41487_(1));
    }

    public static int beansIn(ItemStack pouch) {
        CompoundTag tag = pouch.m_41783_();
        // Clamped to 0..CAPACITY on read, so a tag holding 15 reads as 10 and a negative value
        // reads as 0.
        return tag == null ? 0 : Math.min(CAPACITY, Math.max(0, tag.m_128451_(BEANS)));
    }

    private static void setBeans(ItemStack pouch, int count) {
        pouch.m_41784_().m_128405_(BEANS, Math.min(CAPACITY, Math.max(0, count)));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack pouch = player.m_21120_(hand);
        if (level.f_46443_ || !(player instanceof ServerPlayer sp))
            return InteractionResultHolder.m_19090_(pouch);
        return player.m_6144_() ? transfer(sp, pouch) : eat(sp, pouch);
    }

    private InteractionResultHolder<ItemStack> transfer(ServerPlayer player, ItemStack pouch) {
        // space is how many beans still fit; for example, 7 stored leaves room for 3.
        int space = CAPACITY - beansIn(pouch);
        int moved = 0;
        Inventory inv = player.m_150109_();
        // Stops as soon as the pouch is full, so a stack is only partly drained: with space 3, a
        // stack of 5 loses 3 and keeps 2.
        for (int i = 0; i < inv.m_6643_() && moved < space; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(MainItems.SENZU_BEAN.get())) {
                int n = Math.min(s.m_41613_(), space - moved);
                s.m_41774_(n);
                moved += n;
            }
        }
        // Storing takes priority over withdrawing. A bean is taken out only when nothing moved,
        // either because the inventory had no beans or because the pouch was already full.
        if (moved > 0) {
            setBeans(pouch, beansIn(pouch) + moved);
            say(player, "gui.cysator.senzu_pouch.stored", moved, beansIn(pouch));
            return InteractionResultHolder.m_19090_(pouch);
        }
        if (beansIn(pouch) == 0) {
            say(player, "gui.cysator.senzu_pouch.empty");
            return InteractionResultHolder.m_19100_(pouch);
        }
        setBeans(pouch, beansIn(pouch) - 1);
        player.m_150109_().m_150079_(new ItemStack(MainItems.SENZU_BEAN.get(), 1));
        say(player, "gui.cysator.senzu_pouch.taken", beansIn(pouch));
        return InteractionResultHolder.m_19090_(pouch);
    }

    private InteractionResultHolder<ItemStack> eat(ServerPlayer player, ItemStack pouch) {
        if (beansIn(pouch) == 0) {
            say(player, "gui.cysator.senzu_pouch.empty");
            return InteractionResultHolder.m_19100_(pouch);
        }
        // A bean cooldown or the stun effect blocks eating silently, and no bean is spent.
        if (player.m_36335_().m_41519_(MainItems.SENZU_BEAN.get())
                || player.m_21023_(MainEffects.STUN.get()))
            return InteractionResultHolder.m_19100_(pouch);

        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> {
            // The static flag is raised only around this heal call and lowered right after, so it
            // covers the pouch's heal and nothing else.
            PassiveEventHandler.suppressHealingBonus = true;
            // Heals by exactly the missing amount, which brings health to its maximum.
            player.m_5634_(player.m_21233_() - player.m_21223_());
            PassiveEventHandler.suppressHealingBonus = false;
            d.getResources().setCurrentEnergy(d.getMaxEnergy());
            d.getResources().setCurrentStamina(d.getMaxStamina());
        });
        setBeans(pouch, beansIn(pouch) - 1);
        int cd = ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks();
        player.m_36335_().m_41524_(MainItems.SENZU_BEAN.get(), cd);
        // Putting both items on cooldown means eating from the pouch also blocks loose beans, and
        // the pouch itself, for cd ticks.
        player.m_36335_().m_41524_(this, cd);
        player.m_9236_().m_5594_((Player) null, player.m_20183_(), MainSounds.SENZU_BEAN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return InteractionResultHolder.m_19090_(pouch);
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args), true);
    }

    @Override
    public void m_7373_(ItemStack pouch, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("gui.cysator.senzu_pouch.count", beansIn(pouch), CAPACITY)
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("gui.cysator.senzu_pouch.hint").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean m_142522_(ItemStack pouch) {
        // The bar shows only while the pouch holds at least one bean.
        return beansIn(pouch) > 0;
    }

    @Override
    public int m_142158_(ItemStack pouch) {
        // Scales the count to a 13-wide bar and rounds: 5 beans give 6.5, which rounds to 7, and 1
        // bean gives 1.3, which rounds to 1.
        return Math.round(13f * beansIn(pouch) / (float) CAPACITY);
    }

    @Override
    public int m_142159_(ItemStack pouch) {
        // The bar colour is the same RGB value whatever the count.
        return 0x6EBE3E;
    }
}
