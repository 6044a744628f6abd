/*
 * The mod's usable items, right-clicked by the player: the Senzu Pouch stores beans, gives one
 * back and is eaten from; the Cell Max wish is kept when the wish cannot be granted; Angel
 * Pothala halves carried together become one pair; another's Angel Staff does not answer.
 */
package com.cysator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Shown;
import com.cysator.SparkingItems;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ItemsTest {

    /**
     * Each call asks StandInHost.shared for the same name and path, and the tests below treat the
     * result as one player whose inventory, cooldowns and race carry over from test to test, which
     * is why they clear or restore that state themselves.
     */
    private static ServerPlayer player() {
        return StandInHost.shared("Dev", Path.of("target", "standin")).player();
    }

    /**
     * Puts the stack in the main hand, applies the sneaking value given and calls the stack's own
     * item use with the player's level, returning the ItemStack held in the result; the finally
     * block sets the value back to false even if the use throws, so a sneaking use never leaks
     * into a later call.
     */
    private static ItemStack use(ItemStack stack, boolean sneaking) {
        ServerPlayer player = player();
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.m_20260_(sneaking);
        try {
            return stack.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19095_();
        } finally {
            player.m_20260_(false);
        }
    }

    @Test
    void senzuPouchStoresGivesBackAndIsEatenFrom() {
        ServerPlayer player = player();
        ItemStack pouch = new ItemStack(SparkingItems.SENZU_POUCH.get());
        // only the three beans given here are carried
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack carried = player.m_150109_().m_8020_(i);
            if (carried.m_150930_(MainItems.SENZU_BEAN.get())) carried.m_41764_(0);
        }
        // Both the bean and the pouch get a zero value here, so a run earlier on the shared player
        // leaves nothing behind and the only wait in force at the last use is the one the first
        // eat starts.
        player.m_36335_().m_41524_(MainItems.SENZU_BEAN.get(), 0);
        player.m_36335_().m_41524_(SparkingItems.SENZU_POUCH.get(), 0);
        player.m_150109_().m_36054_(new ItemStack(MainItems.SENZU_BEAN.get(), 3));
        // A sneaking use stores the carried beans, so all three move into the pouch.
        use(pouch, true);
        assertEquals(3, SenzuPouchItem.beansIn(pouch));
        player.m_21153_(1.0F);
        // A plain use eats from the pouch: the count goes from 3 to 2, and the player is expected
        // back at the maximum read on the next line.
        use(pouch, false);
        assertEquals(2, SenzuPouchItem.beansIn(pouch));
        assertEquals(player.m_21233_(), player.m_21223_());
        // the bean cooldown blocks the next one, and no bean is spent
        use(pouch, false);
        assertEquals(2, SenzuPouchItem.beansIn(pouch));
    }

    @Test
    void cellMaxWishIsKeptWhenNotGranted() {
        StandInHost host = StandInHost.shared("Dev", Path.of("target", "standin"));
        // If the capability is absent, orElse(null) makes the next line fail with a
        // NullPointerException, not with an assertion.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
        // The race is saved first so the finally block can put it back for the other tests sharing
        // this player.
        String race = stats.getCharacter().getRace();
        // a human cannot be granted Cell Max
        stats.getCharacter().setRace("human");
        try {
            ItemStack wish = new ItemStack(SparkingItems.CELL_MAX_WISH.get());
            host.run("tick");
            use(wish, false);
            // The count is still 1, so a refused wish is not consumed.
            assertEquals(1, wish.m_41613_());
            // Only the output of the tick after the use is searched, so the kept message must come
            // from this use.
            assertTrue(Shown.any(host.run("tick"), "message.cysator.cellmax.kept"));
        } finally {
            stats.getCharacter().setRace(race);
        }
    }

    @Test
    void angelPothalaHalvesPairUpInTheInventory() {
        ServerPlayer player = player();
        ItemStack left = new ItemStack(SparkingItems.ANGEL_POTHALA_LEFT.get());
        ItemStack right = new ItemStack(SparkingItems.ANGEL_POTHALA_RIGHT.get());
        // The right half goes into the inventory first, so the left half's inventory tick, called
        // directly with slot 0 and not selected, can find it there.
        player.m_150109_().m_36054_(right);
        player.f_19797_ = 7;
        left.m_41720_().m_6883_(left, player.m_9236_(), player, 0, false);
        assertTrue(AngelPothala.pairNumber(left) != 0);
        // Counts right halves carrying the left half's pair number; exactly one must match, so
        // pairing marks a single partner and no duplicates.
        int paired = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack carried = player.m_150109_().m_8020_(i);
            if (AngelPothala.isAngelRight(carried) && AngelPothala.pairNumber(carried) == AngelPothala.pairNumber(left)) paired++;
        }
        assertEquals(1, paired);
    }

    @Test
    void anotherOnesAngelStaffAnswersNotYours() {
        StandInHost host = StandInHost.shared("Dev", Path.of("target", "standin"));
        host.run("tick");
        ItemStack staff = new ItemStack(SparkingItems.ANGEL_STAFF.get());
        // A random UUID under AngelStaffBond.OWNER cannot match the player, so the staff must
        // refuse this user.
        staff.m_41784_().m_128362_(com.cysator.divine.AngelStaffBond.OWNER, java.util.UUID.randomUUID());
        use(staff, false);
        assertTrue(Shown.any(host.run("tick"), "message.cysator.angel_staff.not_yours"));
    }
}
