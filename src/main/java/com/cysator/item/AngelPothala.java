/*
 * Defines the left and right pothala items, which are worn in a Curios "head_tech" slot and linked
 * by an integer pair number stored in each stack's tag. Static helpers tell whether a stack is the
 * left or right half and whether an entity is wearing one. On the server, each inventory tick
 * pairs an unnumbered stack with the first unnumbered opposite half in the same player's
 * inventory, giving both one freshly minted number. Throughout, 0 means "unpaired", and tooltips
 * show SHARED_PAIR in that case.
 */
package com.cysator.item;

import com.cysator.SparkingItems;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class AngelPothala extends Item {

    /** Shared pair number shown for pothalas that carry no pair number of their own. */
    public static final int SHARED_PAIR = 673505;

    /**
     * A missing key reads back as 0, which every caller treats as unpaired.
     */
    private static final String PAIR_KEY = "PothalaPairId";

    public AngelPothala() {
        super(new Properties().m_41487_(1));
    }

    public static boolean isAngelLeft(ItemStack stack) {
        // The empty check comes first, so an empty stack never matches either half.
        return !stack.m_41619_() && stack.m_150930_(SparkingItems.ANGEL_POTHALA_LEFT.get());
    }

    public static boolean isAngelRight(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(SparkingItems.ANGEL_POTHALA_RIGHT.get());
    }

    public static boolean isAngel(ItemStack stack) {
        return isAngelLeft(stack) || isAngelRight(stack);
    }

    public static boolean isWornAngel(LivingEntity living) {
        if (living == null)
            return false;
        // Any failure while resolving the Curios inventory is caught and reported as "not wearing
        // a pothala" rather than thrown to the caller.
        try {
            return CuriosApi.getCuriosInventory(living).resolve()
                    .map(handler -> handler.findCurios("head_tech").stream()
                            .map(SlotResult::stack)
                            .anyMatch(AngelPothala::isAngel))
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the same slot lookup as isWornAngel, but only a right half counts.
     */
    public static boolean isWornAngelRight(LivingEntity living) {
        if (living == null)
            return false;
        try {
            return CuriosApi.getCuriosInventory(living).resolve()
                    .map(handler -> handler.findCurios("head_tech").stream()
                            .map(SlotResult::stack)
                            .anyMatch(AngelPothala::isAngelRight))
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }


    public static int pairNumber(ItemStack stack) {
        // A null stack and a stack with no tag both give 0.
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(PAIR_KEY);
    }

    public static void setPairNumber(ItemStack stack, int number) {
        stack.m_41784_().m_128405_(PAIR_KEY, number);
    }

    /** A pair number for a fresh pair: random, never 0 or the shared value. */
    public static int mintPairNumber() {
        int n;
        // Draws again on 0 or SHARED_PAIR, so a minted number can never look unpaired or collide
        // with the shared fallback shown on tooltips.
        do {
            n = ThreadLocalRandom.current().nextInt();
        } while (n == 0 || n == SHARED_PAIR);
        return n;
    }

    /** Canonical 8-digit hex form, shown on tooltips. */
    public static String format(int number) {
        // Gives zero-padded uppercase hex: 255 becomes "000000FF", and negative numbers show their
        // two's-complement bits, so -1 becomes "FFFFFFFF".
        return String.format(Locale.ROOT, "%08X", number);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Pairing runs only on the server and only for players.
        if (level.f_46443_ || !(entity instanceof Player player))
            return;
        // Throttled to once every 20 ticks per player (when the tick count mod 20 is 7), and a
        // stack that already has a number is left alone.
        if (player.f_19797_ % 20 != 7 || pairNumber(stack) != 0)
            return;

        boolean wantLeft = isAngelLeft(stack);
        Inventory inv = player.m_150109_();
        // Scans every slot, skipping the stack itself by identity and skipping numbered partners
        // so an existing pair is never split; the first opposite half found gets the same number
        // and the scan ends.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack partner = inv.m_8020_(i);
            if (partner == stack || pairNumber(partner) != 0)
                continue;
            if (wantLeft ? isAngelRight(partner) : isAngelLeft(partner)) {
                int number = mintPairNumber();
                setPairNumber(stack, number);
                setPairNumber(partner, number);
                return;
            }
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("gui.cysator.angel_pothala.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Any stack that is not a right half, left or otherwise, gets the spectate line.
        tooltip.add(Component.m_237115_(isAngelRight(stack)
                        ? "gui.cysator.angel_pothala.lead"
                        : "gui.cysator.angel_pothala.spectate")
                .m_130940_(ChatFormatting.GRAY));
        int number = pairNumber(stack);
        if (number != 0) {
            tooltip.add(Component.m_237110_("gui.cysator.angel_pothala.pair_id", format(number))
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237110_("gui.cysator.angel_pothala.pair_id", format(SHARED_PAIR))
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("gui.cysator.angel_pothala.pair_old")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
